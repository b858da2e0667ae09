/*
 * Root of every Http callback here, reporting failure as an int status code.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

public interface HttpCallback {

    public void onFailure(int statusCode);
}
