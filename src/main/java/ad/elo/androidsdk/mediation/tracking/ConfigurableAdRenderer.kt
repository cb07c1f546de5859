package ad.elo.androidsdk.mediation.tracking

import android.content.Context
import android.view.View

import androidx.annotation.MainThread

/**
 * Opt-in extension to [AdRenderer] that accepts rendering hints.
 * The default implementations ignore [AdRenderOptions] and delegate to the
 * option-less calls, so existing renderers keep working.
 */
@MainThread
interface ConfigurableAdRenderer : AdRenderer {
    /**
     * Options are dropped here; override both methods to honour them, otherwise the option-less
     * calls run.
     */
    fun makeView(context: Context, options: AdRenderOptions): View = makeView(context)
    fun update(view: View, options: AdRenderOptions) { update(view) }
}
