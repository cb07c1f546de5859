package ad.elo.androidsdk.internal

import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry
import java.util.concurrent.CancellationException

/**
 * Runs the tracking call described by [block] and records its outcome for [token]:
 * Delivered on success, Failed(Cancelled) on cancellation (which is rethrown), and
 * Failed with the mapped failure category on any other error.
 */
internal suspend fun EloState.trackOutcome(token: Long, block: suspend () -> Unit) {
    // The cancellation catch must stay before Throwable. Otherwise cancellation would be recorded
    // with a mapped category and swallowed.
    try {
        block()
        // This call is inside the try, so if it throws, the outcome is recorded again as Failed.
        diagnosticsRecorder.completeTracking(token, EloTrackingDiagnosticsEntry.Outcome.Delivered)
    } catch (ce: CancellationException) {
        diagnosticsRecorder.completeTracking(
            token,
            EloTrackingDiagnosticsEntry.Outcome.Failed(EloTrackingDiagnosticsEntry.FailureCategory.Cancelled)
        )
        throw ce
    } catch (t: Throwable) {
        // Other errors are recorded and not rethrown.
        diagnosticsRecorder.completeTracking(token, EloTrackingDiagnosticsEntry.Outcome.Failed(trackingFailureCategory(t)))
    }
}
