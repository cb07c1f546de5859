package ad.elo.androidsdk

/** Minimum level the SDK logs at; messages below it are dropped. */
enum class LogLevel {
    Debug,

    Warn,

    Error,
}
