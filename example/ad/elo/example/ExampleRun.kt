package ad.elo.example

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloNetworkConfiguration
import ad.elo.androidsdk.ui.EloKeyboardBannerAd
import ad.elo.standin.StandInAdServer

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use

import java.io.File

import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner

/**
 * The host app's part, once: configure against the stand-in ad server, show the keyboard banner for
 * a two-message conversation, save a screenshot and print the result and the diagnostics export.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        StandInAdServer().use { server ->
            Elo.configure(
                RuntimeEnvironment.getApplication(),
                EloConfiguration(EloNetworkConfiguration("pub-example", "unit-keyboard"), baseUrl = server.baseUrl),
            )
            val messages = listOf(
                ChatMessage(ChatMessage.Role.User, "I need running shoes for a marathon"),
                ChatMessage(ChatMessage.Role.Assistant, "Here are some options with good cushioning"),
            )
            var result: AdResult? = null
            ImageComposeScene(width = 720, height = 300) {
                EloKeyboardBannerAd(messages = messages, onResult = { result = it })
            }.use { scene ->
                var image = scene.render()
                val deadline = System.currentTimeMillis() + 10_000
                while (result == null && System.currentTimeMillis() < deadline) {
                    Thread.sleep(50)
                    image = scene.render()
                }
                // One more frame, so the banner drawn after the result is in the picture.
                image = scene.render()
                val png = File("target/example-keyboard-banner.png")
                png.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
                println("Load result: $result")
                println("Screenshot: ${png.absolutePath}")
            }
            Thread.sleep(500)
            println(Elo.diagnosticsSnapshot().asExportableText())
            Elo.shutdown()
        }
    }
}
