/*
 * Sends SDK messages to android.util.Log under the tag "Elo", filtered by one level shared across
 * the process. The level starts at Warn.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.LogLevel

import android.util.Log

/** SDK logging to Android's log; messages below the set level are dropped. */
internal object EloLogger {
    private const val TAG = "Elo"

    /**
     * Volatile, so a new level set from any thread is seen by logging on every other thread.
     */
    @Volatile
    private var level: LogLevel = LogLevel.Warn

    fun setLevel(level: LogLevel) {
        this.level = level
    }

    fun debug(message: String) {
        // Levels compare by enum order, Debug < Warn < Error. At Warn, debug messages are dropped
        // while warnings and errors pass.
        if (level <= LogLevel.Debug) Log.d(TAG, message)
    }

    fun warn(message: String) {
        if (level <= LogLevel.Warn) Log.w(TAG, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        if (level <= LogLevel.Error) Log.e(TAG, message, throwable)
    }
}
