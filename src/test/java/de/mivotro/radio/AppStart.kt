package de.mivotro.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.LinearLayout
import android.widget.TextView
import de.mivotro.radio.stub.StationServer
import java.io.File
import java.nio.file.Path
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, not a test (the suite leaves it out): Robolectric stands in for the phone and
 * starts MainActivity as the launcher does, with the station stand-in serving the demo data in
 * stubs/data. Prints what the main screen shows and writes target/main-screen.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        StationServer.start(Path.of("stubs/data"), 443)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val playerTitle = activity.findViewById<TextView>(R.id.playerTitle)
        waitUntil { playerTitle.text != activity.getString(R.string.player_default_title) }
        // The rest of the first round (config, content, update check, cover) settles meanwhile.
        settle(1_000)

        println("== ${activity.findViewById<TextView>(R.id.sectionTitle).text} ==")
        val cards = activity.findViewById<LinearLayout>(R.id.contentContainer)
        for (index in 0 until cards.childCount) {
            val card = cards.getChildAt(index)
            val buttons = buttons(card).map { it.text.toString() }
            val lines = texts(card).filterNot { it in buttons }
            println("[${lines.first()}]")
            lines.drop(1).forEach { println("  " + it.replace("\n", "\n  ")) }
            println("  buttons: ${buttons.joinToString(" | ")}")
        }
        println("player: ${playerTitle.text} / ${activity.findViewById<TextView>(R.id.playerSubtitle).text}")

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/main-screen.png")
    }
}
