/*
 * Defines the diagnostics record for one tracking call: which ad and event, when, how it ended,
 * and an optional server request id, with failures split into network, HTTP status or cancellation
 * categories.
 */
package ad.elo.androidsdk.diagnostics

/**
 * Immutable row describing one tracking call the SDK attempted or observed.
 */
public data class EloTrackingDiagnosticsEntry(
    val timestampEpochMs: Long,
    val adId: String,
    val event: Event,
    val outcome: Outcome,
    val serverRequestId: String? = null,
) {
    public enum class Event { RENDER, IMPRESSION, CLICK }

    /**
     * Failed is the only outcome carrying data; the other three are singletons, so an exhaustive
     * when covers four cases.
     */
    public sealed interface Outcome {
        public data object Attempting : Outcome

        public data object Delivered : Outcome

        public data object Unobservable : Outcome

        public data class Failed(
            val category: FailureCategory,
        ) : Outcome
    }

    public sealed interface FailureCategory {
        public data object Network : FailureCategory

        public data class HttpStatus(
            val code: Int,
        ) : FailureCategory

        public data object Cancelled : FailureCategory
    }
}
