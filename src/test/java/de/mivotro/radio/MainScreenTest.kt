/*
 * Checks what the main screen shows once the local station server answers its requests. The cases
 * are the player and live card from now-playing JSON, the cover, the podcast feed, support texts
 * from content JSON, the blocked screen when the remote config switches the app off, and the
 * update dialog. Each test first writes what a URL should return with Station.put, then starts the
 * activity and polls with waitUntil while the app's network work completes. Cards are read as
 * their texts and clicked by button label. Started activities, services and view intents come from
 * the application shadow.
 */
package de.mivotro.radio

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The main screen fed by the station stand-in: jobs 2, 3, 4, 6, 7 and 8. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    /**
     * The same preferences file the app uses, so values written here are what MainActivity reads
     * on start.
     */
    private fun prefs() = app.getSharedPreferences(AppConfig.PREFS, Context.MODE_PRIVATE)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Setting selectedItemId on the navigation view switches sections the way a tab tap does.
     */
    private fun MainActivity.select(id: Int) {
        findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id
    }

    @Test
    fun nowPlayingFillsThePlayerAndTheLiveCard() {
        // Marks playback as running, so the live card's toggle reads "Radio pausieren" instead of
        // the start label.
        prefs().edit().putBoolean(AppConfig.PREF_IS_PLAYING, true).apply()
        Station.put(AppConfig.NOW_PLAYING_URL, """{"now_playing": {"song": {"title": "Thunder Road", "artist": "The Night Riders"}},
            "playing_next": {"song": {"title": "Iron Sky"}}}""")
        val activity = startMain()
        waitUntil { activity.text(R.id.playerTitle) == "Thunder Road" }
        // The player subtitle joins the artist and the next title with one newline. The live card
        // puts an empty line before the next title.
        assertEquals("The Night Riders\nAls Nächstes: Iron Sky", activity.text(R.id.playerSubtitle))
        val live = activity.cards()[0]
        assertEquals(listOf("Gerade läuft", "Thunder Road\nThe Night Riders\n\nAls Nächstes: Iron Sky", "Stopp", "Radio pausieren"), texts(live))

        // The card buttons only start RadioPlayerService with an action: toggle for the pause
        // button and stop for "Stopp".
        live.click("Radio pausieren")
        assertEquals(RadioPlayerService.ACTION_TOGGLE, shadowOf(app).nextStartedService.action)
        live.click("Stopp")
        assertEquals(RadioPlayerService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        // The second card opens the website through a view intent to AppConfig.LIVE_URL.
        activity.cards()[1].click("Website öffnen")
        assertEquals(AppConfig.LIVE_URL, nextView().dataString)
    }

    @Test
    fun liveShowTurnsTheCardIntoTheShowCard() {
        // With is_live true, the first card becomes the show card naming the streamer, and the
        // player subtitle shows a play prompt instead of an artist.
        Station.put(AppConfig.NOW_PLAYING_URL, """{"now_playing": {"song": {"title": "Thunder Road"}},
            "live": {"is_live": true, "streamer_name": "DJ Kessel"}}""")
        val activity = startMain()
        waitUntil { texts(activity.cards()[0])[0] == "Jetzt live" }
        assertEquals("Live on Air mit DJ Kessel", texts(activity.cards()[0])[1])
        assertEquals("Tippe auf Play und hör rein", activity.text(R.id.playerSubtitle))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun coverComesFromTheArtUrlAndArtThatIsNoImageGivesTheBundledOne() {
        val activity = startMain()
        val cover = activity.findViewById<ImageView>(R.id.playerCover)
        Station.put("https://station.example/art/song.png", Files.readAllBytes(Path.of("stubs/data/station.example/cover.png")))
        activity.renderNowPlaying(NowPlayingInfo(title = "Song", artUrl = "https://station.example/art/song.png"))
        waitUntil { (cover.drawable as? BitmapDrawable)?.bitmap?.width == 64 }

        // A body that does not decode as an image makes the player fall back to the bundled
        // rockhateneu drawable.
        Station.put("https://station.example/art/broken.png", "not an image")
        activity.renderNowPlaying(NowPlayingInfo(title = "Song", artUrl = "https://station.example/art/broken.png"))
        waitUntil { shadowOf(cover.drawable).createdFromResId == R.drawable.rockhateneu }
    }

    @Test
    fun podcastTabListsTheFeedWithoutLeftOutTitles() {
        // The feed has three entries: a relative link, a title marking a live recording, and an
        // absolute link on another host. The second entry is expected to be left out of the list.
        Station.put(AppConfig.PODCAST_FEED_URL, """[
            {"title": "Folge 2", "description": "Neue Bands", "link": "/podcast.php?episode=2"},
            {"title": "Live-Mitschnitt Spezial", "link": "/podcast.php?episode=x"},
            {"title": "Folge 1", "link": "https://other.example/folge1"}]""")
        val activity = startMain()
        activity.select(R.id.nav_podcast)
        // Back and forth before the feed arrives: the episodes are still listed once.
        activity.select(R.id.nav_live)
        activity.select(R.id.nav_podcast)
        // The header card plus two episodes makes three cards. The extra settle gives any late
        // duplicate time to appear before the titles are compared.
        waitUntil { activity.cards().size == 3 }
        settle(500)
        assertEquals(listOf("Unsere Podcasts", "Folge 2", "Folge 1"), activity.cards().map { texts(it)[0] })
        // The third feed entry has no description, so its card shows the default episode text.
        assertEquals("Eine neue Folge aus unserem Podcast.", texts(activity.cards()[2])[1])

        activity.cards()[1].click("Mehr Details")
        // The relative episode link comes back as an absolute link on the station host.
        assertEquals("https://station.example/podcast.php?episode=2", nextView().dataString)
        activity.cards()[2].click("Mehr Details")
        assertEquals("https://other.example/folge1", nextView().dataString)
        // "Anhören" opens the podcast page in PodcastWebActivity, not the episode link.
        activity.cards()[1].click("Anhören")
        val hear = shadowOf(app).nextStartedActivity
        assertEquals(PodcastWebActivity::class.java.name, hear.component?.className)
        assertEquals(AppConfig.PODCAST_URL, hear.getStringExtra("url"))
        activity.cards()[0].click("Alle Podcasts öffnen")
        assertEquals(PodcastWebActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun supportTabShowsTheRemoteIntroAndItems() {
        // The expected intro shows that the empty middle paragraph is dropped and the other two
        // are joined with a blank line.
        Station.put(AppConfig.CONTENT_JSON_URL, """{"support": {"intro_paragraphs": ["Erster Absatz.", "", "Zweiter Absatz."],
            "items": [{"title": "Mitglied werden", "text": "Monatlich", "link": "https://station.example/support.php#mitglied"},
                      {"title": "Merch", "text": "Shirts"}]}}""")
        // The tab is stored as the last navigation item, so the activity starts on Support.
        prefs().edit().putInt(AppConfig.PREF_LAST_NAV, R.id.nav_support).apply()
        val activity = startMain()
        // Three cards: the intro card plus the two items.
        waitUntil { activity.cards().size == 3 }
        assertEquals(listOf("Unterstütze uns", "Erster Absatz.\n\nZweiter Absatz.", "Impressum", "Kontakt"), texts(activity.cards()[0]))
        assertEquals(listOf("Mitglied werden", "Merch"), activity.cards().drop(1).map { texts(it)[0] })

        activity.cards()[1].click("Öffnen")
        assertEquals("https://station.example/support.php#mitglied", nextView().dataString)
        // An item without a link opens the general support URL.
        activity.cards()[2].click("Öffnen")
        assertEquals(AppConfig.SUPPORT_URL, nextView().dataString)
        // "Kontakt" starts a mailto view intent.
        activity.cards()[0].click("Kontakt")
        assertEquals("mailto:contact@station.example", nextView().dataString)
        activity.cards()[0].click("Impressum")
        assertEquals(ImpressumActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun supportTabWithoutRemoteItemsOpensTheSupportPage() {
        // With no content JSON written, the tab shows its built-in intro text, and the item after
        // it opens the support page inside the app through SitePageActivity.
        prefs().edit().putInt(AppConfig.PREF_LAST_NAV, R.id.nav_support).apply()
        val activity = startMain()
        assertEquals(listOf("Unterstütze uns", "Der Sender lebt von seinen Hörern. Hier erfährst du, wie du helfen kannst.", "Impressum", "Kontakt"),
            texts(activity.cards()[0]))
        activity.cards()[1].click("Öffnen")
        val page = shadowOf(app).nextStartedActivity
        assertEquals(SitePageActivity::class.java.name, page.component?.className)
        assertEquals(AppConfig.SUPPORT_URL, page.getStringExtra("url"))
    }

    @Test
    fun switchedOffAppShowsTheBlockedScreenAndRefusesTabs() {
        // With enabled false, the screen switches to the blocked message, the navigation bar is
        // hidden and the player service is stopped.
        Station.put(AppConfig.APP_CONFIG_URL, """{"enabled": false, "disabled_message": "Wir sind bald zurück."}""")
        val activity = startMain()
        waitUntil { activity.section == "App nicht verfügbar" }
        assertEquals(listOf("App nicht verfügbar", "Wir sind bald zurück.", "Website öffnen"), texts(activity.cards().single()))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomNav).visibility)
        assertEquals(RadioPlayerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // Selecting a tab afterwards leaves the blocked screen in place.
        activity.select(R.id.nav_podcast)
        assertEquals("App nicht verfügbar", activity.section)
        activity.cards().single().click("Website öffnen")
        assertEquals(AppConfig.LIVE_URL, nextView().dataString)
    }

    @Test
    fun switchOffWithoutMessageGivesTheDefaultOne() {
        // Without disabled_message, the card shows the app_disabled_default string.
        Station.put(AppConfig.APP_CONFIG_URL, """{"enabled": false}""")
        val activity = startMain()
        waitUntil { activity.section == "App nicht verfügbar" }
        assertEquals(app.getString(R.string.app_disabled_default), texts(activity.cards().single())[1])
    }

    @Test
    fun failingConfigLeavesTheAppEnabled() {
        // No app config is written, so its request fails. The test waits for the now-playing
        // update and then a little longer, giving a late config result time to apply before the
        // section and bar are checked.
        Station.put(AppConfig.NOW_PLAYING_URL, """{"now_playing": {"song": {"title": "Nach dem Check"}}}""")
        val activity = startMain()
        waitUntil { activity.text(R.id.playerTitle) == "Nach dem Check" }
        settle(500)
        assertEquals("Live", activity.section)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomNav).visibility)
    }

    /**
     * Set by updateDialog, so a test can check the activity after clicking a dialog button.
     */
    private lateinit var main: MainActivity

    private fun updateDialog(json: String): AlertDialog? {
        Station.put(AppConfig.APP_UPDATE_URL, json)
        main = startMain()
        // Polls for up to 1.5 s of real time, and each waitUntil { true } runs the main looper for
        // one 20 ms step. When no dialog appears the result is null, which is how the no-offer
        // test checks that nothing is offered.
        val end = System.currentTimeMillis() + 1500
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) waitUntil { true }
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    @Test
    fun newerVersionIsOfferedAndOpensTheDownload() {
        // The message is the version name, a blank line and the changelog. The dialog can be
        // dismissed and shows a negative button.
        val dialog = updateDialog("""{"version_code": 9, "version_name": "0.0.5", "changelog": "Neuer Player", "download_url": "https://station.example/app.apk"}""")!!
        assertEquals("Version 0.0.5 ist verfügbar.\n\nNeuer Player", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(shadowOf(dialog).isCancelable)
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        assertEquals("https://station.example/app.apk", nextView().dataString)
    }

    @Test
    fun forcedUpdateCannotBeDismissedAndClosesTheApp() {
        // A blank version_name makes the message use the version code instead. force_update hides
        // the negative button and makes the dialog non-cancelable.
        val dialog = updateDialog("""{"version_code": 9, "version_name": " ", "force_update": true}""")!!
        assertEquals("Version 9 ist verfügbar.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        // Without a download_url, the button opens the base URL, and the forced update also
        // finishes the activity.
        assertEquals(AppConfig.BASE_URL, nextView().dataString)
        assertTrue(main.isFinishing)
    }

    @Test
    fun noOfferForTheSameVersionOrASwitchedOffUpdate() {
        // No dialog may appear in three cases: version code 8, a feed with enabled false, and
        // version code 9 once the installed package reports 9. Each call starts a fresh activity.
        assertNull(updateDialog("""{"version_code": 8}"""))
        assertNull(updateDialog("""{"enabled": false, "version_code": 12}"""))
        // Sets the installed version code in Robolectric's package manager, so an equal remote
        // code is not offered.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 9
        assertNull(updateDialog("""{"version_code": 9}"""))
    }
}
