/*
 * Delivers an access token String; unlike the Api OAuth callbacks, errors use onServerError and
 * onFailure.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

public interface HttpOAuthAccessTokenCallback extends HttpServerErrorCallback {

    public void onAccessToken(String accessToken);
}
