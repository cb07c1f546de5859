package ad.elo.androidsdk.diagnostics

/** Overall integration health summary. */
sealed interface EloIntegrationStatus {
    /** The SDK is not configured. */
    data object NotConfigured : EloIntegrationStatus

    /** Configured and no errors reported. */
    data object Ok : EloIntegrationStatus

    /** One or more errors were reported; [Errors.count] is their number. */
    data class Errors(val count: Int) : EloIntegrationStatus

    /**
     * No else branch, so a new status needs a label. Errors(3) prints "3 error(s)".
     */
    fun label(): String = when (this) {
        NotConfigured -> "not configured"
        Ok -> "ok"
        is Errors -> "$count error(s)"
    }
}
