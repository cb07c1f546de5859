/*
 * Adapts a DiagnosticsRecorder to a two-argument function; the client id comes first, and since
 * both arguments are Strings, swapping them would not be caught.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.diagnostics.DiagnosticsRecorder

/** Forwards server request ids to [DiagnosticsRecorder.recordServerRequestId]. */
internal class ServerRequestIdRecorder(
    private val recorder: DiagnosticsRecorder,
) : Function2<String, String, Unit> {
    override fun invoke(clientRequestId: String, serverRequestId: String) =
        recorder.recordServerRequestId(clientRequestId, serverRequestId)
}
