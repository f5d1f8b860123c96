/*
 * Runs RadioPlayerService against the MP3 served by the local station server and checks playback,
 * its notification and media session, and the ways playback ends. The app's helpers only start the
 * service with an intent, and Robolectric does not run started services by itself. serviceFor
 * therefore takes that intent from the application shadow and delivers it to a new or existing
 * service controller. Playback state is read from the is-playing preference and, by reflection,
 * from the service's private player and media session fields.
 */
package de.mivotro.radio

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.material.button.MaterialButton
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** RadioPlayerService with the stand-in's MP3 stream: jobs 11, 13, 14 and 15. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTest() {
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    /**
     * Playback state as recorded in the app preferences, or false when it was never set.
     */
    private fun isPlaying() = app.getSharedPreferences(AppConfig.PREFS, Context.MODE_PRIVATE).getBoolean(AppConfig.PREF_IS_PLAYING, false)

    /** Runs the service for the intent the app last started it with, as Android would. */
    private fun serviceFor(controller: ServiceController<RadioPlayerService>? = null): ServiceController<RadioPlayerService> {
        // Takes the most recent started-service intent. With a controller, the intent goes to the
        // running service; otherwise a new service is created for it.
        val intent = shadowOf(app).nextStartedService
        return (controller?.withIntent(intent) ?: Robolectric.buildService(RadioPlayerService::class.java, intent).create()).startCommand(0, 1)
    }

    private fun started(): ServiceController<RadioPlayerService> {
        Station.putStream()
        RadioPlayerService.play(app)
        return serviceFor()
    }

    /**
     * Waits until the playing flag is set.
     */
    private fun playing() = started().also { waitUntil { isPlaying() } }

    /** A private field: Robolectric's media controllers don't read a session's metadata. */
    private fun Any.field(name: String): Any = generateSequence<Class<*>>(javaClass) { it.superclass }
        .first { type -> type.declaredFields.any { it.name == name } }.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun playPauseButtonPlaysAndPausesTheStream() {
        Station.putStream()
        val activity = startMain()
        val button = activity.findViewById<MaterialButton>(R.id.playPauseButton)
        // The button only starts the service, so serviceFor must run it before any state can
        // change.
        button.performClick()
        val service = serviceFor()
        waitUntil { isPlaying() && button.contentDescription == "Pause" }
        // Reads the private player field to confirm that ExoPlayer itself is playing, not only the
        // preference.
        assertTrue((service.get().field("player") as ExoPlayer).isPlaying)
        assertEquals("Radio pausieren", buttons(activity.cards()[0]).last().text)

        buttons(activity.cards()[0]).last().performClick()
        // The card's toggle sent a second intent. It is delivered to the same controller, so the
        // existing service pauses.
        serviceFor(service)
        waitUntil { !isPlaying() && button.contentDescription == "Abspielen" }
        assertEquals("Radio starten", buttons(activity.cards()[0]).last().text)
    }

    @Test
    fun playAfterAStreamErrorLoadsTheStreamAgain() {
        // A body that is not MP3 makes the player fail. After valid audio is written,
        // startOrToggle has to load the stream again and reach playing.
        Station.put(AppConfig.STREAM_URL, "kein MP3")
        RadioPlayerService.play(app)
        val service = serviceFor()
        val player = service.get().field("player") as ExoPlayer
        waitUntil { player.playerError != null }
        Station.putStream()
        RadioPlayerService.startOrToggle(app)
        serviceFor(service)
        waitUntil { isPlaying() }
    }

    @Test
    fun notificationIsAMediaStyleOneWhoseStopActionEndsPlayback() {
        val service = playing()
        // The playing service posts its notification under AppConfig.NOTIFICATION_ID.
        val notification = shadowOf(notifications).getNotification(AppConfig.NOTIFICATION_ID)
        assertEquals(Notification.MediaStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(listOf("Pause", "Stopp"), notification.actions.map { it.title.toString() })

        // The stop action's PendingIntent wraps the intent it sends. Delivering that intent as
        // start id 2 stops the service, clears the playing flag and removes the notification.
        val stop = shadowOf(notification.actions[1].actionIntent).savedIntent
        assertEquals(RadioPlayerService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(isPlaying())
        assertNull(shadowOf(notifications).getNotification(AppConfig.NOTIFICATION_ID))
    }

    @Test
    fun stopHelperAndRemovingTheTaskEndPlayback() {
        val first = playing()
        // The stop helper only sends an intent, which serviceFor then delivers to the first
        // service.
        RadioPlayerService.stop(app)
        serviceFor(first)
        assertTrue(shadowOf(first.get()).isStoppedBySelf)
        // Destroyed before the second run, so the next playing() builds a fresh service.
        first.destroy()

        val second = playing()
        // onTaskRemoved, called when the app's task is removed, ends playback the same way the
        // stop action does.
        second.get().onTaskRemoved(null)
        assertTrue(shadowOf(second.get()).isStoppedBySelf)
        assertFalse(isPlaying())
        assertNull(shadowOf(notifications).getNotification(AppConfig.NOTIFICATION_ID))
    }

    @Test
    fun nowPlayingGoesIntoTheNotificationAndTheMediaSession() {
        // The art URL serves the 64-pixel-wide cover PNG. It should become the notification's
        // large icon and the session's album art.
        Station.put(AppConfig.NOW_PLAYING_URL, """{"now_playing": {"song": {"title": "Thunder Road", "artist": "The Night Riders", "art": "https://station.example/art/1.png"}}}""")
        Station.put("https://station.example/art/1.png", Files.readAllBytes(Path.of("stubs/data/station.example/cover.png")))
        val service = playing()
        // Waiting on the large icon makes sure the downloaded cover has been applied before
        // anything is checked.
        waitUntil { shadowOf(notifications).getNotification(AppConfig.NOTIFICATION_ID)?.getLargeIcon() != null }
        val notification = shadowOf(notifications).getNotification(AppConfig.NOTIFICATION_ID)
        assertEquals("Thunder Road", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("The Night Riders", notification.extras.getString(Notification.EXTRA_TEXT))

        // Walks mediaSession, then mImpl, then mMetadata by reflection. These private names must
        // match the media compat library in use.
        val metadata = service.get().field("mediaSession").field("mImpl").field("mMetadata") as MediaMetadataCompat
        assertEquals("Thunder Road", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("The Night Riders", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals(64, metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).width)
    }

    @Test
    fun switchOffStopsPlaybackAndBlocksTheOpenMainScreen() {
        val activity = startMain()
        // Lets the activity finish its first requests while the app is still enabled, before the
        // config is switched off.
        settle(500)
        Station.put(AppConfig.APP_CONFIG_URL, """{"enabled": false, "disabled_message": "Wartung"}""")
        // The service starts only after the config says disabled. The test expects an
        // ACTION_APP_DISABLED broadcast, the blocked card on the open activity, and the service to
        // stop itself.
        val service = started()
        waitUntil { activity.section == "App nicht verfügbar" }
        assertEquals("Wartung", texts(activity.cards().single())[1])
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == RadioPlayerService.ACTION_APP_DISABLED })
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(isPlaying())
    }
}
