// Starts parse-server with config.json; the adapters' module paths there are taken relative to this folder.
const path = require('path');
const { ParseServer } = require('parse-server');
const config = require('./config.json');

config.emailAdapter.module = path.resolve(__dirname, config.emailAdapter.module);
for (const provider of Object.keys(config.auth)) {
  config.auth[provider].module = path.resolve(__dirname, config.auth[provider].module);
}
// Hosted Parse answered a password reset for an unknown address with 205 (EMAIL_NOT_FOUND), which the app tells
// apart; parse-server answers 101 there, so that answer is renumbered in front of its route.
config.middleware = (req, res, next) => {
  if (req.method === 'POST' && req.path === config.mountPath + '/requestPasswordReset') {
    const json = res.json.bind(res);
    res.json = body => json(body && body.code === 101 ? Object.assign(body, {code: 205}) : body);
  }
  next();
};
ParseServer.startApp(config);
