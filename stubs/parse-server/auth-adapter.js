// Stand-in auth adapter for parse-server's "facebook" and "twitter" providers: the real ones ask
// those services, which can't be had here. It accepts the tokens the sign-in stand-ins issue:
// facebook authData {id, access_token} with access_token "standin-facebook-<id>", twitter authData
// {id, auth_token, ...} with auth_token "standin-twitter-<id>". config.json names the provider.
const Parse = require('parse/node').Parse;

// parse-server 9 keeps the built-in twitter adapter's beforeFind (an OAuth code exchange with Twitter)
// even when a module replaces the adapter; drop it so only validateAuthData below judges the token.
delete Object.getPrototypeOf(require('parse-server/lib/Adapters/Auth/twitter').default).beforeFind;

module.exports = {
  validateAuthData(authData, options) {
    const token = options.provider === 'twitter' ? authData.auth_token : authData.access_token;
    if (authData.id && token === 'standin-' + options.provider + '-' + authData.id) {
      return Promise.resolve();
    }
    return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, options.provider + ' auth is invalid for this user.'));
  },
  validateAppId() {
    return Promise.resolve();
  },
  validateOptions() {},
};
