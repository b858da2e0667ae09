/*
 * Delivers an ArrayList of String, with errors through the inherited onOAuthError(Error).
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import java.util.ArrayList;

public interface ApiOAuthProvidersCallback extends ApiOAuthErrorCallback {

    void onOAuthProviders(ArrayList<String> providersList);
}
