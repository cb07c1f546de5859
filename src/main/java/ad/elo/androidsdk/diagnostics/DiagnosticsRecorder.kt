/*
 * Keeps SDK diagnostics in memory, guarding every field with one lock: the configuration summary,
 * recent request outcomes and recent tracking attempts. Request payloads and server request ids
 * are stored first under an operation id, then attached to the entry that recordOperation writes
 * for that id. recordTrackingAttempt returns a token that completeTracking uses to update the same
 * entry later. Lists are capped and newest-first, and snapshot returns copies of them.
 */
package ad.elo.androidsdk.diagnostics

/** Bounded diagnostics state. */
internal class DiagnosticsRecorder(
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Every public method synchronizes on this object, so the deque and map updates never
    // interleave.
    private val lock = Any()
    private var configuredAtEpochMs: Long? = null
    private var publisherIdPreview: String? = null
    private var adUnitIdPreview: String? = null
    private var adapterCount = 0
    private var integrationStatus: EloIntegrationStatus = EloIntegrationStatus.NotConfigured
    private val entries = ArrayDeque<EloDiagnosticsEntry>()
    private val trackingEntries = ArrayDeque<TrackingSlot>()
    // Insertion order makes keys.first() the oldest pending id, which is the one evicted when the
    // map is full.
    private val pendingRequestPayloadsById = LinkedHashMap<String, String>()
    private val pendingServerRequestIdsById = LinkedHashMap<String, String>()
    private var nextTrackingToken = 0L

    fun recordConfigured(
        publisherId: String,
        adUnitId: String,
        adapterCount: Int,
        validationIssueCount: Int,
    ) = synchronized(lock) {
        // Reconfiguring wipes earlier entries and pending data, so a snapshot never mixes two
        // configurations.
        clearLocked()
        configuredAtEpochMs = now()
        publisherIdPreview = preview(publisherId)
        adUnitIdPreview = preview(adUnitId)
        this.adapterCount = adapterCount
        // For example, 3 validation issues give Errors(3), and 0 issues give Ok.
        integrationStatus =
            if (validationIssueCount == 0) EloIntegrationStatus.Ok
            else EloIntegrationStatus.Errors(validationIssueCount)
    }

    fun recordRequestPayload(operationId: String, payloadJson: String) = synchronized(lock) {
        // With 8 ids already pending, a ninth call removes the oldest id before inserting the new
        // one.
        if (pendingRequestPayloadsById.size >= MAX_PENDING_PAYLOADS) {
            pendingRequestPayloadsById.remove(pendingRequestPayloadsById.keys.first())
        }
        pendingRequestPayloadsById[operationId] = payloadJson
    }

    // Uses the same oldest-first eviction and the same limit of 8 as the payload map.
    fun recordServerRequestId(operationId: String, serverRequestId: String) = synchronized(lock) {
        if (pendingServerRequestIdsById.size >= MAX_PENDING_PAYLOADS) {
            pendingServerRequestIdsById.remove(pendingServerRequestIdsById.keys.first())
        }
        pendingServerRequestIdsById[operationId] = serverRequestId
    }

    fun recordOperation(
        operationId: String,
        messageCount: Int,
        contextCount: Int,
        latencyMs: Long,
        outcome: EloDiagnosticsEntry.Outcome,
    ) = synchronized(lock) {
        // remove() both attaches the pending values and deletes them. An id that was never
        // recorded, or was already evicted, yields null.
        entries.addFirst(
            EloDiagnosticsEntry(
                timestampEpochMs = now(),
                messageCount = messageCount,
                contextCount = contextCount.coerceAtMost(MAX_CONTEXT_COUNT),
                latencyMs = latencyMs,
                outcome = outcome,
                requestPayloadJson = pendingRequestPayloadsById.remove(operationId),
                serverRequestId = pendingServerRequestIdsById.remove(operationId),
            )
        )
        // Trims from the tail, which holds the oldest entries, so at most 10 remain.
        while (entries.size > MAX_ENTRIES) entries.removeLast()
    }

    fun recordTrackingAttempt(
        adId: String,
        event: EloTrackingDiagnosticsEntry.Event,
        serverRequestId: String? = null,
    ): Long = synchronized(lock) {
        // Pre-increment makes the first token 1. reset does not rewind the counter, so tokens are
        // not reused.
        val token = ++nextTrackingToken
        trackingEntries.addFirst(
            TrackingSlot(
                token,
                EloTrackingDiagnosticsEntry(
                    timestampEpochMs = now(),
                    adId = adId,
                    event = event,
                    outcome = EloTrackingDiagnosticsEntry.Outcome.Attempting,
                    serverRequestId = serverRequestId,
                ),
            )
        )
        while (trackingEntries.size > MAX_TRACKING_ENTRIES) trackingEntries.removeLast()
        token
    }

    fun completeTracking(token: Long, outcome: EloTrackingDiagnosticsEntry.Outcome) = synchronized(lock) {
        val index = trackingEntries.indexOfFirst { it.token == token }
        // The token may point to an entry that was trimmed or cleared, and then the call does
        // nothing.
        if (index < 0) return@synchronized
        val slot = trackingEntries[index]
        // The entry keeps its place in the list, but its timestamp moves to the completion time.
        trackingEntries[index] = slot.copy(
            entry = slot.entry.copy(timestampEpochMs = now(), outcome = outcome),
        )
    }

    fun reset() = synchronized(lock) {
        clearLocked()
        configuredAtEpochMs = null
        publisherIdPreview = null
        adUnitIdPreview = null
        adapterCount = 0
        integrationStatus = EloIntegrationStatus.NotConfigured
    }

    fun snapshot(sdkVersion: String): EloDiagnosticsSnapshot = synchronized(lock) {
        EloDiagnosticsSnapshot(
            sdkVersion = sdkVersion,
            isConfigured = configuredAtEpochMs != null,
            configuredAtEpochMs = configuredAtEpochMs,
            publisherIdPreview = publisherIdPreview,
            adUnitIdPreview = adUnitIdPreview,
            adapterCount = adapterCount,
            integrationStatus = integrationStatus,
            entries = entries.toList(),
            trackingEntries = trackingEntries.map { it.entry },
        )
    }

    private fun clearLocked() {
        entries.clear()
        trackingEntries.clear()
        pendingRequestPayloadsById.clear()
        pendingServerRequestIdsById.clear()
    }

    // Pairs each entry with its token so completeTracking can find the entry again.
    private data class TrackingSlot(val token: Long, val entry: EloTrackingDiagnosticsEntry)

    private companion object {
        const val MAX_ENTRIES = 10
        const val MAX_TRACKING_ENTRIES = 20
        const val MAX_PENDING_PAYLOADS = 8
        const val MAX_CONTEXT_COUNT = 999
    }
}

/** Shortens long ids to their first six and last four characters. */
private fun preview(id: String): String = if (id.length <= 12) id else "${id.take(6)}…${id.takeLast(4)}"
