package ad.elo.androidsdk.internal

/**
 * This file keeps its own private tag, separate from other files.
 */
private const val TAG = "EloClient"

private const val STATE_HEADER = "X-Elo-State"
