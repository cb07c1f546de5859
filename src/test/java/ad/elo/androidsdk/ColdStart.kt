package ad.elo.androidsdk

import ad.elo.standin.StandInAdServer
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * In a fresh Robolectric JVM the first ad request loads and instruments the HTTP stack, which can
 * outlast the 3 s auction on a busy machine. One throwaway load per JVM keeps that out of the tests.
 */
object ColdStart {
    private var warm = false

    fun warmUp() {
        if (warm) return
        StandInAdServer().use { server ->
            Elo.configure(
                RuntimeEnvironment.getApplication(),
                EloConfiguration(EloNetworkConfiguration("warm", "up"), baseUrl = server.baseUrl),
            )
            warm = (1..3).any { runBlocking { Elo.loadAd(listOf(ChatMessage(ChatMessage.Role.User, "hi"))) } is AdResult.Loaded }
            Elo.shutdown()
        }
    }
}
