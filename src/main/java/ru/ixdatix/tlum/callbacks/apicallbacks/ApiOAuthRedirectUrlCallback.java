/*
 * Delivers a redirect URL String, with errors through the inherited onOAuthError(Error).
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

public interface ApiOAuthRedirectUrlCallback extends ApiOAuthErrorCallback {

    void onRedirectUrl(String redirectUrl);
}
