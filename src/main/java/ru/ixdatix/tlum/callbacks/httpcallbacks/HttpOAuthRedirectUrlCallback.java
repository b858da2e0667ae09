/*
 * Delivers a redirect URL String alongside inherited onServerError and onFailure hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

public interface HttpOAuthRedirectUrlCallback extends HttpServerErrorCallback {

    public void onRedirectUrl(String redirectUrl);
}
