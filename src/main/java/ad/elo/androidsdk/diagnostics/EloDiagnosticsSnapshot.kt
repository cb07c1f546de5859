/*
 * Turns a diagnostics snapshot into a plain-text report for sharing. asExportableText writes fixed
 * header fields and skips optional ones that are null. It then writes one indented line per
 * operation entry and per tracking entry, rendering outcomes through the exportLabel extensions
 * and the status through label. Every timestamp goes through one shared formatter.
 */
package ad.elo.androidsdk.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Immutable snapshot of the SDK's diagnostics for report/export.
 *
 * [asExportableText] produces a verbose dump meant for sharing with support.
 */
data class EloDiagnosticsSnapshot(
    val sdkVersion: String,
    val isConfigured: Boolean,
    /** Epoch millis when the SDK was configured; null if unknown. */
    val configuredAtEpochMs: Long? = null,
    val publisherIdPreview: String? = null,
    val adUnitIdPreview: String? = null,
    val adapterCount: Int = 0,
    val integrationStatus: EloIntegrationStatus = EloIntegrationStatus.NotConfigured,
    val entries: List<EloDiagnosticsEntry> = emptyList(),
    /** Recent tracking attempts. See [EloTrackingDiagnosticsEntry]. */
    val trackingEntries: List<EloTrackingDiagnosticsEntry> = emptyList(),
) {

    /** Verbose, multi-line dump suitable for sharing with support. Not for UI display. */
    fun asExportableText(): String = buildString {
        appendLine("Elo SDK diagnostics")
        appendLine("sdkVersion: $sdkVersion")
        appendLine("configured: $isConfigured")
        // The formatter sets no zone, so epoch millis print as wall-clock time in the JVM default
        // time zone; a null value drops the whole line rather than printing null.
        configuredAtEpochMs?.let { appendLine("configuredAt: ${TIMESTAMP_FMT.format(Date(it))}") }
        publisherIdPreview?.let { appendLine("publisher: $it") }
        adUnitIdPreview?.let { appendLine("adUnit: $it") }
        appendLine("adapters: $adapterCount")
        appendLine("status: ${integrationStatus.label()}")
        // Entries print in list order with no sorting, so the newest-first heading depends on the
        // caller's ordering.
        appendLine("operations (${entries.size}, newest first):")
        entries.forEach { entry ->
            val ts = TIMESTAMP_FMT.format(Date(entry.timestampEpochMs))
            // An entry with three messages and 120 ms latency renders as messages=3 • 120ms •
            // followed by its outcome label.
            appendLine("  $ts • messages=${entry.messageCount} • ${entry.latencyMs}ms • ${entry.outcome.exportLabel()}")
        }
        appendLine("tracking (${trackingEntries.size}, newest first):")
        trackingEntries.forEach { entry ->
            val ts = TIMESTAMP_FMT.format(Date(entry.timestampEpochMs))
            // Event names are lowercased with Locale.US so the text does not change with the
            // device locale.
            appendLine("  $ts • ${entry.event.name.lowercase(Locale.US)} • ${entry.outcome.exportLabel()}")
        }
    }

    private companion object {
        /**
         * One formatter instance serves every snapshot; Locale.US fixes the digits regardless of
         * device locale.
         */
        val TIMESTAMP_FMT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    }
}

/**
 * With no else branch, this when must cover every outcome subtype, so adding a subtype fails
 * compilation until it gets a label here.
 */
fun EloDiagnosticsEntry.Outcome.exportLabel(): String = when (this) {
    is EloDiagnosticsEntry.Outcome.Loaded -> "loaded(network=$networkId, eCpm=$eCpm)"
    is EloDiagnosticsEntry.Outcome.NoFill -> "noFill($reason)"
    is EloDiagnosticsEntry.Outcome.Error -> "error($category)"
}

/**
 * The first three outcomes carry no data and match by equality; only Failed adds its category.
 */
fun EloTrackingDiagnosticsEntry.Outcome.exportLabel(): String = when (this) {
    EloTrackingDiagnosticsEntry.Outcome.Attempting -> "attempting"
    EloTrackingDiagnosticsEntry.Outcome.Delivered -> "delivered"
    EloTrackingDiagnosticsEntry.Outcome.Unobservable -> "unobservable"
    is EloTrackingDiagnosticsEntry.Outcome.Failed -> "failed($category)"
}
