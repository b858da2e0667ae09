/*
 * Delivers an access token String, with errors through the inherited onOAuthError(Error).
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

public interface ApiOAuthAccessTokenCallback extends ApiOAuthErrorCallback {

    void onAccessToken(String accessToken);
}
