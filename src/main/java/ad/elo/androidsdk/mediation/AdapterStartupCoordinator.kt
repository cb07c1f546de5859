package ad.elo.androidsdk.mediation

import android.content.Context

import java.util.IdentityHashMap

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Starts each adapter once for the mediator's life. Callers racing on the first start wait for it;
 * a start that throws is not remembered, so the next caller tries again.
 */
internal class AdapterStartupCoordinator {
    private val lock = Any()
    private val mutexes = IdentityHashMap<AdNetworkAdapter, Mutex>()
    private val started = IdentityHashMap<AdNetworkAdapter, Unit>()

    suspend fun start(adapter: AdNetworkAdapter, context: Context, consent: AdConsent) {
        val mutex = synchronized(lock) {
            if (adapter in started) return
            mutexes.getOrPut(adapter) { Mutex() }
        }
        mutex.withLock {
            if (synchronized(lock) { adapter in started }) return
            adapter.start(context, consent)
            synchronized(lock) { started[adapter] = Unit }
        }
    }
}
