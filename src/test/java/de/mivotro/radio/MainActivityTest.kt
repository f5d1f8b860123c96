/*
 * Drives MainActivity under Robolectric through what opens it and what it starts. It checks which
 * bottom-navigation section the activity shows on a fresh start, after a configuration change, and
 * for a deeplink passed in the intent or stored in preferences. It also checks which activities
 * the cards and links start, the notification channel and the permission request. Most tests start
 * the activity through the shared base class, which runs it fully and destroys it afterwards.
 * Started activities are read back from the application's shadow, and sections are compared by
 * their on-screen titles.
 */
package de.mivotro.radio

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    /**
     * Intent aimed at MainActivity that carries link in the extra MainActivity reads as a push
     * deeplink.
     */
    private fun deeplink(link: String) = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PUSH_DEEPLINK, link)

    @Test
    fun opensOnLiveWithItsCardsAndReopensTheLastTab() {
        val first = startMain()
        assertEquals("Live", first.section)
        assertEquals(listOf("Gerade läuft", "Unser Manifest", "Unsere Geschichte"), first.cards().map { texts(it)[0] })
        // Selecting a tab records it, so the second, fresh start opens on Support instead of Live.
        first.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_support
        first.finish()

        val second = startMain()
        assertEquals("Support", second.section)
        assertEquals(R.id.nav_support, second.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId)
    }

    @Test
    fun savedSectionWinsOverTheLastTabAfterAConfigurationChange() {
        // Preferences point at Podcast while the saved state names the schedule. The activity must
        // show Sendeplan, so the restored state takes precedence.
        app.getSharedPreferences(AppConfig.PREFS, Context.MODE_PRIVATE).edit().putInt(AppConfig.PREF_LAST_NAV, R.id.nav_podcast).apply()
        val saved = Bundle().apply { putInt("section", R.id.nav_schedule) }
        // The lifecycle is built step by step instead of through setup(), so that the same bundle
        // reaches both create and postCreate, as on a recreation.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create(saved).start().postCreate(saved).resume().visible().get()
        assertEquals("Sendeplan", activity.section)
        activity.finish()
    }

    @Test
    fun scheduleCardOpensTheSchedulePage() {
        val activity = startMain()
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_schedule
        activity.cards().single().click("Sendeplan öffnen")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SitePageActivity::class.java.name, started.component?.className)
        assertEquals(AppConfig.SCHEDULE_URL, started.getStringExtra("url"))
        assertEquals("Sendeplan", started.getStringExtra("title"))
    }

    @Test
    fun deeplinksSelectTheirSection() {
        // A full schedule URL, bare words and an unknown word each map to a section, and "nothing"
        // falls back to Live. The link is the assertion message, so a failure names its case.
        for ((link, section) in listOf("https://station.example/sendeplan/" to "Sendeplan", "podcast" to "Podcast", "support" to "Support", "nothing" to "Live")) {
            assertEquals(link, section, startMain(deeplink(link)).section)
        }
    }

    @Test
    fun impressumAndWebDeeplinksOpenTheirPages() {
        // An impressum link lands on Support and also starts ImpressumActivity.
        assertEquals("Support", startMain(deeplink("https://station.example/impressum.php")).section)
        assertEquals(ImpressumActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // The controller is kept, not the activity, so later deeplinks reach the running instance
        // through newIntent.
        val open = launch(MainActivity::class.java)
        open.newIntent(deeplink("https://station.example/news.php"))
        val page = shadowOf(app).nextStartedActivity
        assertEquals(SitePageActivity::class.java.name, page.component?.className)
        assertEquals("https://station.example/news.php", page.getStringExtra("url"))
        open.newIntent(deeplink("sendeplan"))
        assertEquals("Sendeplan", open.get().section)
    }

    @Test
    fun storedDeeplinkIsTakenOnce() {
        // Uses the key under which PushConfigHelper stores the link. Consuming it removes it, so
        // the second start sees no link and opens on Live, the tab selected last.
        app.getSharedPreferences(AppConfig.PREFS, Context.MODE_PRIVATE).edit().putString("last_deeplink", "podcast").apply()
        val first = startMain()
        assertEquals("Podcast", first.section)
        first.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_live
        assertEquals("Live", startMain().section)
    }

    @Test
    fun pushChannelIsCreatedAtStart() {
        startMain()
        val manager = app.getSystemService(NotificationManager::class.java)
        // Polled with waitUntil, so the check also passes if the channel is created on a later
        // turn of the main looper.
        waitUntil { manager.getNotificationChannel("mivotro_push") != null }
        val channel = manager.getNotificationChannel("mivotro_push")
        assertEquals("Neuigkeiten", channel.name)
        assertEquals("Nachrichten und Hinweise vom Sender", channel.description)
    }

    @Test
    fun asksForTheNotificationPermissionOnlyWithoutIt() {
        // With the permission denied, the start requests exactly that one permission. Once it is
        // granted, a new start requests nothing and lastRequestedPermission stays null.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val asked = shadowOf(startMain()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(startMain()).lastRequestedPermission)
    }
}
