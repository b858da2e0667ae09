/*
 * No-argument onApiKeyOk hook, with errors through the inherited onOAuthError(Error).
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

public interface ApiOAuthApiKeyCallback extends ApiOAuthErrorCallback {

    void onApiKeyOk();
}
