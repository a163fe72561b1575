/* Test script include (stands in for the instance's token override, run when mid.capi.use_token_override is true): keys named after the service account. */
(function () {
    var account = parameters.service_account_id || "default";
    return {access_key: "key-" + account, secret_key: "secret-" + account, aws_session_token: "token-" + account};
})();
