/*
 * Runs on the IntentService worker thread: it asks InstanceID for a token and, if that works,
 * sends it in a PushRegistrationRequest with auth. An IOException from getToken ends the run with
 * nothing sent and no flag set.
 */
package ru.ixdatix.tlum.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpPushRegistrationCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.network.PushRegistrationRequest;

/**
 * Gets this device's push token and sends it to the server. Only a successful reply marks the
 * token as sent; otherwise BaseActivity tries again later.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * The project names no sender id.
     */
    private static final String SENDER_ID = "0";
    /**
     * The value of GoogleCloudMessaging.INSTANCE_ID_SCOPE.
     */
    private static final String INSTANCE_ID_SCOPE = "GCM";

    /**
     * IntentService needs a no-argument constructor here; the name passed to super names its
     * worker thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token;
        try {
            // getToken blocks on the network, which is why it is called inside onHandleIntent and
            // not on the main thread.
            token = InstanceID.getInstance(this).getToken(SENDER_ID, INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The reply arrives on the HTTP thread after this service may have stopped, so only the
        // application context is kept.
        final Context appContext = getApplicationContext();
        DataModel.get(appContext).getApiManager().getHttpRequestManager().executeRequestWithAuth(
                new PushRegistrationRequest(token, new HttpPushRegistrationCallback() {
                    @Override
                    public void onPushRegistrationOk() {
                        // This is the only place the sent flag is set; the server-error and
                        // failure callbacks below do nothing, so the flag stays as it was.
                        SavePreferences.get(appContext).setSentPushTokenToServer(true);
                    }

                    @Override
                    public void onServerError(Error error) {
                    }

                    @Override
                    public void onFailure(int statusCode) {
                    }
                }));
    }
}
