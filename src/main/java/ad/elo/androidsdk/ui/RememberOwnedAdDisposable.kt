/*
 * When its effect leaves composition, bumps the shared load generation counter and releases the ad
 * held in state.
 */
package ad.elo.androidsdk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicInteger

internal class RememberOwnedAdDisposable<T>(
    private val loadGeneration: AtomicInteger,
    private val result: MutableState<T?>,
) : DisposableEffectResult {
    override fun dispose() {
        loadGeneration.incrementAndGet()
        // Passes the current value even when it is null.
        releaseLoadedAd(result.value)
    }
}
