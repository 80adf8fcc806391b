/*
 * Stand-in for the push client's FirebaseApp (the SDK can't be had here): it keeps the one default
 * app that FirebaseBootstrap initializes, and its application context, with only the members the
 * app calls.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    /** Throws while no default app exists. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    /** Reads the options from the app's resources; returns null when they carry none. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        int appId = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (appId == 0) {
            return null;
        }
        return initializeApp(context, new FirebaseOptions.Builder().setApplicationId(context.getString(appId)).build());
    }

    /** Makes the default app from explicit options. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) {
            throw new IllegalStateException("Default FirebaseApp already exists");
        }
        defaultApp = new FirebaseApp(context.getApplicationContext(), options);
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
