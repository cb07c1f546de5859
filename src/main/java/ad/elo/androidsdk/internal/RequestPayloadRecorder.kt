/*
 * Adapts a DiagnosticsRecorder to a two-argument function, so code that takes a (payload,
 * clientRequestId) callback can record request payloads.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.diagnostics.DiagnosticsRecorder

/** Forwards request payloads to [DiagnosticsRecorder.recordRequestPayload]. */
internal class RequestPayloadRecorder(
    private val recorder: DiagnosticsRecorder,
) : Function2<String, String, Unit> {
    override fun invoke(payload: String, clientRequestId: String) =
        recorder.recordRequestPayload(payload, clientRequestId)
}
