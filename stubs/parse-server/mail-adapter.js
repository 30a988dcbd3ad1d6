// Stand-in email adapter for parse-server: no mail server can be had here, so each mail
// (verification, password reset; parse-server puts the link in its text) is written as one
// JSON file {to, subject, text} into MAIL_DIR (default: the mail/ folder beside this file),
// where a test can read it.
const fs = require('fs');
const path = require('path');

const dir = process.env.MAIL_DIR || path.join(__dirname, 'mail');
let count = 0;

module.exports = {
  sendMail({ to, subject, text }) {
    fs.mkdirSync(dir, { recursive: true });
    const name = Date.now() + '-' + process.pid + '-' + count++ + '.json';
    const tmp = path.join(dir, '.' + name);
    fs.writeFileSync(tmp, JSON.stringify({ to, subject, text }, null, 2));
    fs.renameSync(tmp, path.join(dir, name));
    return Promise.resolve();
  },
};
