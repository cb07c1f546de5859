/*
 * Adapter failures, each a RuntimeException with a short label and a message. The two data objects
 * carry fixed messages; the four data classes take a message from the caller.
 */
package ad.elo.androidsdk.mediation

/** Adapter failures; [label] names the case in debug snapshots and logs. */
sealed class AdAdapterError(
    val label: String,
    message: String,
) : RuntimeException(message) {
    data object NotStarted : AdAdapterError("not_started", "Adapter bid before start.")

    data object Timeout : AdAdapterError("timeout", "Adapter timed out.")

    data class Network(override val message: String) : AdAdapterError("network", message)

    /**
     * The message is prefixed with "Invalid creative: ", while detail keeps the bare text.
     */
    data class InvalidCreative(val detail: String) : AdAdapterError("invalid_creative", "Invalid creative: $detail")

    data class InvalidConfiguration(override val message: String) : AdAdapterError("invalid_configuration", message)

    data class Underlying(override val message: String) : AdAdapterError("underlying", message)
}
