/*
 * Holds one diagnostic record of a request: when it happened, how many messages and contexts it
 * carried, its latency and its outcome, plus optional request JSON and server request id that
 * default to null.
 */
package ad.elo.androidsdk.diagnostics

import ad.elo.androidsdk.NoFillReason

data class EloDiagnosticsEntry(
    val timestampEpochMs: Long,
    val messageCount: Int,
    val contextCount: Int,
    val latencyMs: Long,
    val outcome: Outcome,
    val requestPayloadJson: String? = null,
    val serverRequestId: String? = null,
) {

    /**
     * Being sealed, an exhaustive when must cover Loaded, NoFill and Error.
     */
    sealed interface Outcome {
        data class Loaded(
            val networkId: String,
            val eCpm: Double,
        ) : Outcome

        data class NoFill(
            val reason: NoFillReason,
        ) : Outcome

        data class Error(
            val category: ErrorCategory,
        ) : Outcome
    }

    sealed interface ErrorCategory {
        data object Network : ErrorCategory

        data object Decoding : ErrorCategory

        data class Adapter(
            val networkId: String,
        ) : ErrorCategory

        data object InternalState : ErrorCategory
    }
}
