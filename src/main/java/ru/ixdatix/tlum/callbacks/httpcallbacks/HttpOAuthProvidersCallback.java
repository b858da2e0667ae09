/*
 * Delivers an ArrayList of String alongside inherited onServerError(Error) and onFailure(int)
 * hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import java.util.ArrayList;

public interface HttpOAuthProvidersCallback extends HttpServerErrorCallback {

    public void onOAuthProviders(ArrayList<String> providersList);
}
