/*
 * Error hook for the OAuth callbacks, kept separate from ApiErrorCallback's onError.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import ru.ixdatix.tlum.models.dataobjects.Error;

public interface ApiOAuthErrorCallback extends ApiCallback {

    void onOAuthError(Error error);
}
