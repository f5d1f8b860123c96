package de.mivotro.radio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import de.mivotro.radio.stub.StationServer
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The station stand-in (stubs/), started once for the test JVM, serving what the tests write. */
object Station {
    val folder: Path by lazy {
        System.getProperty("station.folder")?.let { Path.of(it) }
            ?: Files.createTempDirectory("station").also {
                StationServer.start(it, 443)
                System.setProperty("station.folder", it.toString())
            }
    }

    fun reset() {
        folder.toFile().listFiles()?.forEach { it.deleteRecursively() }
    }

    fun put(url: String, body: String) = put(url, body.toByteArray())

    fun put(url: String, body: ByteArray) {
        val address = URL(url)
        val file = folder.resolve(address.host + address.path)
        Files.createDirectories(file.parent)
        Files.write(file, body)
    }

    fun putStream() = put(AppConfig.STREAM_URL, Files.readAllBytes(Path.of("stubs/data/panel.station.example/listen/radio/radio.mp3")))
}

/** Runs the main looper in 20 ms steps of its clock until [condition] holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** Runs the main looper for [ms] of real time, while the app's background work goes on. */
fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    waitUntil { System.currentTimeMillis() >= end }
}

/** Texts of the views below [view], in order: what a person reads on a card. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun buttons(view: View): List<Button> = when (view) {
    is Button -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
    else -> emptyList()
}

/** Resets the stand-in before each test; destroys the activities a test started after it. */
abstract class AppTest {
    private val started = mutableListOf<ActivityController<out Activity>>()

    protected val app get() = RuntimeEnvironment.getApplication()

    /** The activity the app started last, which must be a view of something outside the app. */
    protected fun nextView(): Intent = shadowOf(app).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }

    @Before
    fun resetStation() {
        Station.reset()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun destroyActivities() = started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { started += it }

    fun startMain(intent: Intent? = null): MainActivity = launch(MainActivity::class.java, intent).get()
}

val MainActivity.section: String get() = findViewById<TextView>(R.id.sectionTitle).text.toString()

fun MainActivity.cards(): List<View> = findViewById<ViewGroup>(R.id.contentContainer).let { c -> (0 until c.childCount).map(c::getChildAt) }

/** Clicks the button labelled [label] below [view]. */
fun View.click(label: String) = buttons(this).single { it.text == label }.performClick()
