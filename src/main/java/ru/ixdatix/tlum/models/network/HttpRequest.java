/*
 * Contract that every request object fulfils so HttpRequestManager can build and send the call,
 * match the reply back to it and hand over the result.
 */
package ru.ixdatix.tlum.models.network;

import com.squareup.okhttp.RequestBody;

public interface HttpRequest {

    public String getUrl();

    public int getMethod();

    public RequestBody getBody();

    public boolean isCached();

    public void onSuccess(String response);

    public void onFailure(int errorNetwork);
}
