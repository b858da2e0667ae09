/*
 * Handles incoming push messages: it copies the title, icon URL and the JSON in "data" into a
 * Push, stores that Push through SavePreferences to get an id, and then shows a notification. The
 * notification is built only after the large icon finishes loading, fails or is cancelled, so each
 * message leads to one build call. The stored id is used for three things: the notification id,
 * the PUSH_ID extra that opens PushAfterTouchActivity, and the PendingIntent request code once
 * PUSH_NOTIFICATION_REQUEST is added.
 */
package ru.ixdatix.tlum.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;

import com.google.android.gms.gcm.GcmListenerService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.activities.PushAfterTouchActivity;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.dataobjects.Push;
import ru.ixdatix.tlum.utils.BitmapUtil;
import ru.ixdatix.tlum.utils.Constants;

public class TlumGcmListenerService extends GcmListenerService {
    private static final String SOUND_FILE_NAME = "tlumru_sound";
    private static final int NOTIFICATION_ICON_SIZE = 128;
    private static final String TAG = "TlumGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A missing key gives an empty string rather than null, so the title always reaches the
        // notification as text.
        Push push = new Push();
        push.setText(data.getString("title", ""));
        push.setLargeIcon(data.getString("largeIcon", ""));

        JSONObject dataJson = null;
        try {
            // A missing or malformed "data" payload throws here and leaves dataJson null; the push is
            // still stored and shown, just without a message type or linked item.
            dataJson = new JSONObject(data.getString("data", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // optString and optJSONObject return defaults instead of throwing, so a "data" object
        // without "message_type" or "linked_item" still produces a usable push.
        if (dataJson != null) {
            push.setMessageType(dataJson.optString("message_type", ""));
            JSONObject linkedItem = dataJson.optJSONObject("linked_item");
            if (linkedItem != null) {
                push.setItemId(linkedItem.optInt("id"));
                push.setItemType(linkedItem.optString("type"));
            }
        }
        // The push must be stored before sendNotification runs, because the returned id keys the
        // notification, its PendingIntent and the extra that PushAfterTouchActivity reads.
        int pushId = SavePreferences.get(this).setPush(push);
        push.setId(pushId);
        sendNotification(push);
    }

    private void sendNotification(final Push push) {
        // Only a successful load passes a bitmap; the failed and cancelled callbacks both fall
        // back to a null picture, so the notification still appears when the icon URL is empty or
        // unreachable.
        ImageLoader.getInstance().loadImage(push.getLargeIcon(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                buildNotification(push, null);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
                buildNotification(push, null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                buildNotification(push, loadedImage);
            }
        });
    }

    private void buildNotification(Push push, Bitmap picture) {
        Bitmap bitmapIcon;
        // With a loaded picture, the large icon is its centre square scaled to 128x128. Without
        // one, the app launcher icon is used and no big-picture style is applied.
        if (picture != null) {
            bitmapIcon = BitmapUtil.squareCenterCropResize(picture, NOTIFICATION_ICON_SIZE);
        } else {
            bitmapIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }


        Intent pushIntent = new Intent(this, PushAfterTouchActivity.class);
        pushIntent.putExtra(Constants.PUSH_ID, push.getId());

        // The parent stack of MainActivity is placed under PushAfterTouchActivity, so pressing
        // Back from the opened push returns to MainActivity and not out of the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntentWithParentStack(pushIntent);

        // The request code differs for each push id (id 5 gives 1005). Without that,
        // FLAG_UPDATE_CURRENT would replace the PUSH_ID extra in the PendingIntents of
        // notifications that are already showing.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(push.getId() + Constants.PUSH_NOTIFICATION_REQUEST, PendingIntent.FLAG_UPDATE_CURRENT);

        // The sound points at a raw resource inside the app's own package, "tlumru_sound" under
        // res/raw.
        Uri sound = Uri.parse("android.resource://ru.ixdatix.tlum/raw/" + SOUND_FILE_NAME);
        // The ticker is cut to the first 100 characters: a 150-character text shows characters 0
        // to 99, and a null text gives an empty ticker. The style receives the full uncropped
        // picture and is null when no image loaded.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ico_tlum_statusbar)
                .setLargeIcon(bitmapIcon)
                .setContentTitle(getString(R.string.app_name))
                .setTicker((push.getText() != null ? (push.getText().length() > 100 ? push.getText().substring(0, 100) : push.getText()) : ""))
                .setContentText(push.getText())
                .setAutoCancel(true)
                .setSound(sound)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent)
                .setStyle((picture == null ? null : new NotificationCompat.BigPictureStyle().bigPicture(picture).setBigContentTitle(getString(R.string.app_name)).setSummaryText(push.getText())));

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        Notification notification = notificationBuilder.build();
        // Using the push id as the notification id means a message stored under an existing id
        // replaces that notification instead of adding a new one.
        notificationManager.notify(push.getId(), notification);
    }
}
