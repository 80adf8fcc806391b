/*
 * Loads the bundled font asynchronously and, once it arrives on the main thread, recursively sets
 * it on every TextView under the given root; a failed load leaves all views unchanged.
 */
package ir.oblerel.app

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat

object AppFonts {
    fun apply(root: View) {
        ResourcesCompat.getFont(
            root.context,
            R.font.vazirmatn,
            object : ResourcesCompat.FontCallback() {
                override fun onFontRetrieved(typeface: Typeface) {
                    applyTypeface(root, typeface)
                }

                override fun onFontRetrievalFailed(reason: Int) = Unit
            },
            Handler(Looper.getMainLooper())
        )
    }

    private fun applyTypeface(view: View, typeface: Typeface) {
        if (view is TextView) {
            // Keeps each view's existing bold or italic style, falling back to NORMAL when the
            // view has no typeface yet.
            view.setTypeface(typeface, view.typeface?.style ?: Typeface.NORMAL)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyTypeface(view.getChildAt(i), typeface)
            }
        }
    }
}
