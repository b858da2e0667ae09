/*
 * Stand-in for com.google.android.gms.iid.InstanceID of play-services-iid, which no registry
 * serves. It hands out one random token per install, kept in the app's SharedPreferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCE_NAME = "com.google.android.gms.iid.InstanceID";
    private static final String KEY_TOKEN = "token";

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The same token for every call of this install; authorizedEntity, scope and options are not
     * used.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            // A local UUID; the library obtains tokens over the network and may throw IOException,
            // which this stub never throws.
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
