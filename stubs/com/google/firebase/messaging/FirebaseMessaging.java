/*
 * Stand-in for the push client's FirebaseMessaging (the SDK can't be had here): it gives the device
 * token, one random token made once per install and kept in the app's preferences. Only the members
 * the app calls.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Context context;
    private String token;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Throws while no default FirebaseApp exists, as the SDK does. */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** A completed task holding the token. */
    public synchronized Task<String> getToken() {
        if (token != null) return Tasks.forResult(token);
        SharedPreferences preferences = context.getSharedPreferences("standin_firebase_messaging", Context.MODE_PRIVATE);
        token = preferences.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder text = new StringBuilder("standin:");
            for (byte b : bytes) text.append(String.format("%02x", b));
            token = text.toString();
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
