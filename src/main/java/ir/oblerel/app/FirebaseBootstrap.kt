/*
 * Initializes Firebase at most once per process. It first reuses an existing default app, then
 * tries setup from resources, then builds options from constants in code. It returns true when an
 * app is ready, and false when the configuration is incomplete or explicit initialization throws.
 * The method is synchronized so that concurrent callers cannot race.
 */
package ir.oblerel.app

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

object FirebaseBootstrap {
    private const val TAG = "OBLEREL_FIREBASE"

    @Volatile
    private var initialized = false

    @Synchronized
    fun initialize(context: Context): Boolean {
        // Short-circuits repeat calls after any successful path.
        if (initialized) return true

        // getInstance throws when no default app exists, and runCatching turns that into null.
        if (runCatching { FirebaseApp.getInstance() }.getOrNull() != null) {
            initialized = true
            return true
        }

        // Prefer the Google Services resources when they exist.
        try {
            // A null result means the resources lacked configuration, so control falls through to
            // the explicit options.
            if (FirebaseApp.initializeApp(context.applicationContext) != null) {
                initialized = true
                return true
            }
        } catch (error: Exception) {
            Log.w(TAG, "Resource Firebase initialization failed; using explicit options", error)
        }

        // Explicit fallback configuration.
        val appId = "YOUR_FIREBASE_APP_ID".trim()
        val apiKey = "YOUR_FIREBASE_API_KEY".trim()

        val projectId = "YOUR_FIREBASE_PROJECT_ID".trim()
        val senderId = "YOUR_FIREBASE_SENDER_ID".trim()
        val bucket = "YOUR_FIREBASE_STORAGE_BUCKET".trim()

        // The storage bucket is optional; the other four values are required.
        if (appId.isBlank() || apiKey.isBlank() || projectId.isBlank() || senderId.isBlank()) {
            Log.e(TAG, "Firebase configuration is incomplete")
            return false
        }

        return try {
            val options = FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(apiKey)
                .setProjectId(projectId)
                .setGcmSenderId(senderId)
                .apply {
                    if (bucket.isNotBlank()) setStorageBucket(bucket)
                }
                .build()

            // Fallback when resource initialization is unavailable or fails.
            FirebaseApp.initializeApp(context.applicationContext, options)
            initialized = true
            true
        } catch (error: Exception) {
            Log.e(TAG, "Explicit Firebase initialization failed", error)
            false
        }
    }
}
