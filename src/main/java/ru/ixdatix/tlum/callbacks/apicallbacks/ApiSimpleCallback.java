/*
 * Untyped hook taking any Object; it stands outside the ApiCallback hierarchy entirely.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

public interface ApiSimpleCallback  {

    void onObjectApiCallback(Object object);
}
