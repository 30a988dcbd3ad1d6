// Starts parse-server with config.json; the adapters' module paths there are taken relative to this folder.
const path = require('path');
const { ParseServer } = require('parse-server');
const config = require('./config.json');

config.emailAdapter.module = path.resolve(__dirname, config.emailAdapter.module);
for (const provider of Object.keys(config.auth)) {
  config.auth[provider].module = path.resolve(__dirname, config.auth[provider].module);
}
ParseServer.startApp(config);
