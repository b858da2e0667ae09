/*
 * Empty marker supertype from which every Api callback here except ApiSimpleCallback descends.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

public interface ApiCallback {
}
