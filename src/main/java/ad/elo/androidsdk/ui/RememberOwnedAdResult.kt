package ad.elo.androidsdk.ui

import ad.elo.androidsdk.AdDisplayPosition
import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.Elo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Loads an ad for the inputs while composed, and again when they change, and owns it: a replaced
 * ad, a result whose load went stale and the ad held when leaving the composition are released.
 */
@Composable
internal fun rememberOwnedAdResult(
    messages: List<ChatMessage>,
    contextObjects: List<ContextObject>,
    displayPosition: AdDisplayPosition?,
    onResult: (AdResult) -> Unit,
): OwnedAdResult {
    val loadGeneration = remember { AtomicInteger() }
    val result = remember { mutableStateOf<AdResult?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    val currentOnResult by rememberUpdatedState(onResult)

    DisposableEffect(Unit) { RememberOwnedAdDisposable(loadGeneration, result) }

    LaunchedEffect(messages, contextObjects, displayPosition) {
        val generation = loadGeneration.incrementAndGet()
        isLoading = true
        // The load is not cancelled when the inputs change or the composable leaves, so its ad is
        // never lost in flight: a result whose generation is outdated is released instead.
        withContext(NonCancellable) {
            val loaded = Elo.loadAd(messages, contextObjects, displayPosition)
            if (generation != loadGeneration.get()) {
                releaseLoadedAd(loaded)
                return@withContext
            }
            val replaced = result.value
            result.value = loaded
            isLoading = false
            releaseLoadedAd(replaced)
            currentOnResult(loaded)
        }
    }

    return OwnedAdResult(result.value, isLoading)
}

/** Releases the ad of a [AdResult.Loaded] result; anything else is ignored. */
internal fun releaseLoadedAd(result: Any?) {
    (result as? AdResult.Loaded)?.ad?.releaseResources()
}
