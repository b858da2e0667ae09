/*
 * Sends one intent whose action is BROADCAST_OFFLINE_STATUS, with the status as a boolean extra
 * under PARAM_IS_OFFLINE.
 */
package ru.ixdatix.tlum.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the offline-status broadcast that BaseActivity listens for. The receiver reads
 * DataModel.isOffline() itself, so the flag goes along only as information.
 */
public class OfflineStatusBroadcastSender {

    public static final String BROADCAST_OFFLINE_STATUS = "broadcast_offline_status";
    public static final String PARAM_IS_OFFLINE = "broadcast_offline_status:param_is_offline";

    /**
     * Each call sends a new broadcast; nothing is kept between calls.
     */
    public static void sendTaskOfflineStatus(Context context, boolean isOffline) {
        Intent intent = new Intent(BROADCAST_OFFLINE_STATUS);
        intent.putExtra(PARAM_IS_OFFLINE, isOffline);
        context.sendBroadcast(intent);
    }
}
