/*
 * Wraps sendBroadcast. Each public method sends an intent with action BROADCAST_NOTIFICATIONS and
 * the task name in PARAM_TASK, so a single receiver can branch on the task.
 */
package ru.ixdatix.tlum.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the notification tasks that BaseActivity listens for.
 */
public class NotificationsBroadcastSender {

    public static final String BROADCAST_NOTIFICATIONS = "broadcast_notifications";
    public static final String PARAM_TASK = "broadcast_notifications:param_task";
    public static final String TASK_CONFIRM_EMAIL_NEEDED = "broadcast_notifications:task_confirm_email_needed";
    public static final String TASK_MANUAL_AUTH_NEEDED = "broadcast_notifications:task_manual_auth_needed";

    public static void sendTaskConfirmEmail(Context context) {
        sendTask(context, TASK_CONFIRM_EMAIL_NEEDED);
    }

    public static void sendTaskManualAuth(Context context) {
        sendTask(context, TASK_MANUAL_AUTH_NEEDED);
    }

    /**
     * Shared by both senders; only the task string differs between them.
     */
    private static void sendTask(Context context, String task) {
        Intent intent = new Intent(BROADCAST_NOTIFICATIONS);
        intent.putExtra(PARAM_TASK, task);
        context.sendBroadcast(intent);
    }
}
