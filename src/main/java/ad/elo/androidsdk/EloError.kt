package ad.elo.androidsdk

/** Typed errors thrown by the Elo SDK. */
sealed class EloError(
    val errorCode: Int,
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {

    /** Elo.configure() was not called first. */
    data object NotConfigured : EloError(1001, "Elo is not configured. Call Elo.configure() first.")

    /** Transport or connectivity failure. */
    data class NetworkError(val throwable: Throwable) : EloError(
        errorCode = 1002,
        message = "Network error: ${throwable.message ?: throwable::class.simpleName}",
        cause = throwable,
    )

    /** Server answered with an error status. */
    data class ServerError(val statusCode: Int, val description: String?) : EloError(
        errorCode = 1003,
        message = "Server error (HTTP $statusCode): ${description ?: "Unknown"}",
    )

    /** Response could not be decoded. */
    data class DecodingError(val detail: String) : EloError(
        errorCode = 1004,
        message = "Decoding error: $detail",
    )

    /** Request timed out. */
    data object Timeout : EloError(1005, "Request timed out.")

    /** Request was cancelled. */
    data object Cancelled : EloError(1006, "Request was cancelled.")
}
