package ad.elo.androidsdk.diagnostics

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Coroutine context element carrying a diagnostics operation id. */
internal class DiagnosticsOperation(
    val operationId: String,
) : AbstractCoroutineContextElement(Key) {
    /**
     * Naming the companion Key lets callers read it as coroutineContext[DiagnosticsOperation].
     */
    companion object Key : CoroutineContext.Key<DiagnosticsOperation>
}
