/*
 * Passes the raw body String, plus inherited server-error and status-code failure hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

public interface HttpAuthCallback extends HttpServerErrorCallback {

    public void onAuthorise(String body);
}
