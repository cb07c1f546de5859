package ad.elo.androidsdk.mediation.tracking

import android.content.Context
import android.view.View

import androidx.annotation.MainThread

/**
 * Renderer abstraction so the mediation adapter can plug in a host-app custom view
 * (or anything else). The SDK does not dictate the view's implementation — it only
 * requires that it produces a [View] that can be inserted into the publisher's
 * mediation host.
 */
@MainThread
interface AdRenderer {
    /** Inflates the view, on the main thread. */
    fun makeView(context: Context): View

    /** Optional update path for reused surfaces. */
    fun update(view: View) {}

    /** Optional cleanup hook. */
    fun release(view: View) {}

    /**
     * Minimum display height in dp this renderer requires.
     * Defaults to 0 (= no minimum).
     */
    val minimumDisplayHeightDp: Int get() = 0
}
