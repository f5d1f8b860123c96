/*
 * Robolectric tests drive the podcast, site-page and impressum WebView screens through the intents
 * that start them. Each test reaches the screen's WebView through `webView`, and reads what it did
 * through the `RecordingWebView` shadow: the last loaded URL, the JavaScript bridge and the
 * injected scripts. `follow` feeds a synthetic tap to the WebView client, and the redirected
 * intents are then popped from the Robolectric application shadow. The impressum tests put content
 * JSON under `CONTENT_JSON_URL` and wait for the HTML that the screen builds from it.
 */
package de.mivotro.radio

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView, recording every script the app evaluates, not just the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Keeps every script in call order, and nothing here clears it. Its size therefore counts all
     * evaluations since the WebView was made.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Delegating keeps `ShadowWebView`'s own handling of the script and its callback.
        super.evaluateJavascript(script, callback)
    }
}

/** The three WebView screens, started with the intents the app sends: jobs 16, 17 and 18. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebScreensTest : AppTest() {
    /**
     * A null argument is still put as a key holding null, and `getStringExtra` returns null for it
     * just as for an absent extra.
     */
    private fun <T : AppCompatActivity> open(type: Class<T>, url: String? = null, title: String? = null) =
        launch(type, Intent(app, type).putExtra("url", url).putExtra("title", title))

    /**
     * Only works while the activity's content view is the WebView itself; any other first child
     * makes the cast throw.
     */
    private val AppCompatActivity.webView get() = window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /**
     * `Shadow.extract` yields a `RecordingWebView` only because that class is registered as the
     * WebView shadow.
     */
    private fun WebView.shadow(): RecordingWebView = Shadow.extract(this)

    /** Plain-HTTP content is blocked, and a page's intent link naming the app's own screens starts only a browsable view. */
    private fun WebView.followsIntentLinksOutOnly() {
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        // The link names one of the app's activities as its component and another as its selector,
        // so honouring either would open an internal screen.
        assertTrue(follow("intent://x/#Intent;scheme=app;component=de.mivotro.radio/.ImpressumActivity;SEL;component=de.mivotro.radio/.SitePageActivity;end"))
        val started = shadowOf(app).nextStartedActivity
        // Both component and selector come back stripped and the browsable category is added, so
        // the intent can only reach apps that accept browsable links.
        assertNull(started.component)
        assertNull(started.selector)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    /** What the WebView asks its client when a page follows [url]: true means the app took it. */
    private fun WebView.follow(url: String) = shadow().webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
        // The fixed answers model a plain user tap: main frame, not a redirect, with a gesture, a
        // GET and no headers.
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun podcastPageLoadsWithoutTheMobileShellAndItsBridgeStopsTheRadio() {
        val activity = open(PodcastWebActivity::class.java, "https://station.example/podcast.php").get()
        val web = activity.webView
        // The URL passed as an extra is not loaded as given; the screen loads `PODCAST_URL`.
        assertEquals(AppConfig.PODCAST_URL, web.shadow().lastLoadedUrl)

        // `getJavascriptInterface` returns an untyped object, so the bridge method is called by
        // reflection, as page script would call it.
        web.shadow().getJavascriptInterface("MivoTroApp").let { it.javaClass.getMethod("onPodcastPlaybackStart").invoke(it) }
        waitUntil { true }
        assertEquals(RadioPlayerService.ACTION_STOP, shadowOf(app).nextStartedService.action)

        web.shadow().webViewClient.onPageFinished(web, AppConfig.PODCAST_URL)
        // A single `onPageFinished` call evaluates exactly three scripts, and the first one hooks
        // the page's playback start to the bridge.
        assertEquals(3, web.shadow().scripts.size)
        assertTrue(web.shadow().scripts[0].contains("window.MivoTroApp.onPodcastPlaybackStart()"))
    }

    @Test
    fun podcastPageHandsMailIntentAndDownloadLinksToOtherAppsAndGoesBack() {
        val activity = open(PodcastWebActivity::class.java).get()
        val web = activity.webView
        assertEquals(AppConfig.PODCAST_URL, web.shadow().lastLoadedUrl)
        // A page link on the same site returns false, so the WebView loads it itself instead of
        // handing it out.
        assertFalse(web.follow("https://station.example/podcast.php?episode=3"))
        assertTrue(web.follow("mailto:contact@station.example"))
        assertEquals("mailto:contact@station.example", nextView().dataString)
        assertTrue(web.follow("intent://open/#Intent;scheme=player;package=org.example.player;end"))
        assertEquals("org.example.player", shadowOf(app).nextStartedActivity.`package`)
        web.followsIntentLinksOutOnly()
        // The arguments are URL, user agent, content disposition, MIME type and a length of 0; the
        // download is handed to a view intent for the URL.
        web.shadow().downloadListener.onDownloadStart("https://station.example/podcasts/folge12.mp3", "", "", "audio/mpeg", 0)
        assertEquals("https://station.example/podcasts/folge12.mp3", nextView().dataString)

        // With history available, back steps the WebView back instead of finishing the activity.
        web.shadow().setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.shadow().goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun sitePageShowsItsTitleAndHidesTheSitePlayer() {
        val activity = open(SitePageActivity::class.java, AppConfig.SCHEDULE_URL, "Sendeplan").get()
        val web = activity.webView
        assertEquals(AppConfig.SCHEDULE_URL, web.shadow().lastLoadedUrl)
        assertEquals("Sendeplan", activity.supportActionBar!!.title)
        // `DISPLAY_HOME_AS_UP` is a bit in `displayOptions`, so it is tested by masking.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertTrue(web.shadow().getJavascriptInterface("MivoTroApp") != null)

        web.shadow().webViewClient.onPageFinished(web, AppConfig.SCHEDULE_URL)
        // The page-finished scripts include one that adds the style that hides the site's own
        // player.
        assertTrue(web.shadow().scripts.any { it.contains("mivotro-hide-mobile-player-style") })
        assertTrue(web.follow("tel:+49301234"))
        assertEquals("tel:+49301234", nextView().dataString)
        web.followsIntentLinksOutOnly()

        web.shadow().setCanGoBack(true)
        // Up mirrors back: it goes back while the WebView has history, and finishes the activity
        // once it has none.
        activity.onSupportNavigateUp()
        assertEquals(1, web.shadow().goBackInvocations)
        web.shadow().setCanGoBack(false)
        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
        // Given the podcast page's address, the site screen ends up at `PODCAST_URL` instead.
        assertEquals(AppConfig.PODCAST_URL, open(SitePageActivity::class.java, "https://station.example/podcast.php").get().webView.shadow().lastLoadedUrl)
    }

    /**
     * The impressum page is built asynchronously, so this waits until `loadDataWithBaseURL` has
     * been recorded, then returns the activity and the HTML it passed.
     */
    private fun impressumPage(): Pair<ImpressumActivity, String> {
        val activity = launch(ImpressumActivity::class.java).get()
        waitUntil { activity.webView.shadow().lastLoadDataWithBaseURL != null }
        return activity to activity.webView.shadow().lastLoadDataWithBaseURL.data
    }

    @Test
    fun impressumBuildsItsPageFromContentJson() {
        Station.put(AppConfig.CONTENT_JSON_URL, """{"impressum": {"page_title": "Rechtliches", "cards": [
            {"title": "Anbieter", "text": "Mehr unter https://station.example/team und contact@station.example, <b>fett</b>"},
            {"title": "Haftung", "html": "Keine Gewähr."}]}}""")
        val (activity, page) = impressumPage()
        assertTrue(page.contains("<h1>Rechtliches</h1>"))
        assertTrue(page.contains("<h2>Anbieter</h2>") && page.contains("<h2>Haftung</h2>") && page.contains("Keine Gewähr."))
        // Addresses and mail addresses inside a card's `text` become links, while any markup in
        // `text` is escaped.
        assertTrue(page.contains("<a href=\"https://station.example/team\">https://station.example/team</a>"))
        assertTrue(page.contains("<a href=\"mailto:contact@station.example\">contact@station.example</a>"))
        assertTrue(page.contains("&lt;b&gt;fett&lt;/b&gt;"))

        assertTrue(activity.webView.follow("https://station.example/team"))
        assertEquals("https://station.example/team", nextView().dataString)
        assertTrue(activity.webView.follow("app://back"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun impressumFallsBackWhenTheFetchFailsOrGivesNoCard() {
        // No content JSON is put first, so the fetch fails and the fallback message is shown.
        val (activity, page) = impressumPage()
        assertTrue(page.contains("Das Impressum konnte gerade nicht geladen werden."))
        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
        // A card that is not an object also leads to the fallback message instead of an empty
        // page.
        Station.put(AppConfig.CONTENT_JSON_URL, """{"impressum": {"cards": ["kein Objekt"]}}""")
        assertTrue(impressumPage().second.contains("Das Impressum konnte gerade nicht geladen werden."))
    }
}
