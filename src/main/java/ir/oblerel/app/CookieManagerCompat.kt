/*
 * Forces the WebView cookie store to write in-memory cookies to persistent storage.
 */
package ir.oblerel.app

import android.webkit.CookieManager

private object CookieManagerCompat {
    fun flush() {
        CookieManager.getInstance().flush()
    }
}
