/*
 * Delivers an apiKey String alongside inherited onServerError(Error) and onFailure(int) hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

public interface HttpOAuthApiKeyCallback extends HttpServerErrorCallback {

    public void onApiKey(String apiKey);
}
