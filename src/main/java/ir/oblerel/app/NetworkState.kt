/*
 * Reports whether the active network is usable, and watches the default network for changes.
 * isOnline needs the active network to have both the internet and validated capabilities. The
 * watcher turns every default-network callback into a delayed isOnline re-check on the main
 * looper, then calls onOffline or the optional onOnline. Pass the callback from
 * registerOfflineWatcher to unregister to stop it; a null return means registration threw and
 * there is nothing to undo.
 */
package ir.oblerel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

object NetworkState {
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as offline.
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        // INTERNET alone means the network only claims internet access; VALIDATED also needs the
        // system's connectivity check to have passed, so a captive portal reads as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    fun registerOfflineWatcher(
        context: Context,
        onOffline: () -> Unit,
        onOnline: (() -> Unit)? = null,
    ): ConnectivityManager.NetworkCallback? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val handler = Handler(Looper.getMainLooper())
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Re-checks connectivity on the main thread after a short delay
            private fun dispatch() {
                // Each callback posts its own check and earlier posts are not removed, so a burst
                // of events can give repeated onOffline or onOnline calls.
                handler.postDelayed(
                    {
                        if (isOnline(context)) {
                            onOnline?.invoke()
                        } else {
                            onOffline()
                        }
                    },
                    750,
                )
            }

            override fun onAvailable(network: Network) = dispatch()
            override fun onLost(network: Network) = dispatch()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = dispatch()
        }
        // Any exception from registration is swallowed and null is returned, so callers must
        // accept a null callback.
        return runCatching {
            manager.registerDefaultNetworkCallback(callback)
            callback
        }.getOrNull()
    }

    fun unregister(context: Context, callback: ConnectivityManager.NetworkCallback?) {
        if (callback == null) return
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Failures here are swallowed, such as unregistering a callback that is not registered.
        runCatching { manager.unregisterNetworkCallback(callback) }
    }
}
