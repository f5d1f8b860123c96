/*
 * Hosts the app's main screen: a hero header, a mini player card and a bottom navigation whose
 * four sections are rebuilt as stacks of cards in one content container. onCreate wires the views
 * and restores the section. It then starts coroutines that poll the now-playing feed every 15
 * seconds and the remote config every 10 seconds, and fetch support content and update info once.
 * Network work runs on Dispatchers.IO and hands results to the main thread, where renderSection
 * redraws from shared fields such as latestNowPlaying, remoteContent and currentSection. A
 * broadcast receiver, registered between onStart and onStop, carries playback state and disable
 * notices from RadioPlayerService. Once appBlocked is set, rendering and navigation are refused,
 * so the blocked card stays.
 */
package de.mivotro.radio

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.setPadding
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import de.mivotro.radio.databinding.ActivityMainBinding
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores the selected bottom-nav item id, read
         * back in onCreate.
         */
        private const val KEY_SECTION = "section"
        const val EXTRA_FROM_PUSH = "from_push"
        const val EXTRA_PUSH_DEEPLINK = "push_deeplink"
    }

    /**
     * One podcast feed entry as parsed by fetchPodcastItems; audio and link have already been
     * passed through AppConfig.absoluteUrl.
     */
    data class PodcastItem(
        val title: String,
        val description: String,
        val audio: String,
        val link: String
    )

    /**
     * Kill-switch settings. The defaults (enabled, empty message) are also what every failed
     * config fetch produces, so an unreachable server never disables the app.
     */
    data class RemoteConfig(
        val enabled: Boolean = true,
        val disabledMessage: String = ""
    )

    /**
     * One support card from the remote content feed; a blank url makes the card's button fall back
     * to AppConfig.SUPPORT_URL.
     */
    data class SupportItem(
        val title: String,
        val body: String,
        val url: String
    )

    /**
     * Support section content. With an empty supportIntro the intro card uses the bundled string,
     * and with no supportItems a single link card to the support page is shown instead.
     */
    data class RemoteContent(
        val supportIntro: String = "",
        val supportItems: List<SupportItem> = emptyList()
    )

    /**
     * Parsed update manifest; forceUpdate turns the update dialog into a non-dismissable prompt
     * that closes the app after the download link is opened.
     */
    internal data class AppUpdateInfo(
        val enabled: Boolean = true,
        val versionCode: Int = 0,
        val versionName: String = "",
        val forceUpdate: Boolean = false,
        val downloadUrl: String = "",
        val changelog: String = ""
    )

    internal lateinit var binding: ActivityMainBinding
    /**
     * Shared preferences hold the last selected section and the playing flag; the playing flag is
     * read on every render to choose button labels and subtitles.
     */
    private val prefs by lazy { getSharedPreferences(AppConfig.PREFS, MODE_PRIVATE) }
    /**
     * Set only by showBlockedUi and never cleared here; renderSection and the bottom-nav listener
     * both check it, so once set, only the disabled card can be shown.
     */
    internal var appBlocked = false
    /**
     * Holds a bottom-nav menu item id; renderSection dispatches on it and the live-data callbacks
     * redraw only when it equals R.id.nav_live.
     */
    internal var currentSection = R.id.nav_live
    /**
     * Handles to the polling loops and the podcast fetch, kept so a restart or re-render can
     * cancel the previous coroutine before launching a new one.
     */
    private var nowPlayingJob: Job? = null
    private var configWatchJob: Job? = null
    private var podcastJob: Job? = null
    internal var remoteConfig = RemoteConfig()
    internal var remoteContent = RemoteContent()
    /**
     * Last successful now-playing result; renderLiveSection reads it, so renderNowPlaying must
     * assign it before redrawing.
     */
    private var latestNowPlaying = NowPlayingInfo()

    /**
     * Receives broadcasts only while the activity is started (registered in onStart, unregistered
     * in onStop), so changes sent in between are missed until the next broadcast.
     */
    private val playerStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                RadioPlayerService.ACTION_STATE_CHANGED -> {
                    val isPlaying = intent!!.getBooleanExtra(RadioPlayerService.EXTRA_IS_PLAYING, false)
                    // The live section is redrawn as well, because its main card's button label
                    // switches between start and pause based on the stored playing flag.
                    updatePlayPauseUi(isPlaying)

                    if (!appBlocked && currentSection == R.id.nav_live) {
                        renderSection(currentSection)
                    }
                }

                RadioPlayerService.ACTION_APP_DISABLED -> {
                    // A missing message becomes empty here; showBlockedUi then substitutes the
                    // default disabled text.
                    val message = intent!!.getStringExtra(RadioPlayerService.EXTRA_DISABLED_MESSAGE).orEmpty()
                    showBlockedUi(message)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A saved instance state (after rotation or process recreation) wins over the persisted
        // last section; a fresh launch falls back to the preference, then to the live section.
        currentSection = savedInstanceState?.getInt(KEY_SECTION) ?: prefs.getInt(AppConfig.PREF_LAST_NAV, R.id.nav_live)

        // The permission request is not awaited; setup continues whatever the user answers.
        requestNotificationPermissionIfNeeded()
        setupWindowInsets()
        setupHero()
        setupPlayer()
        setupBottomNav()
        startEntranceAnimations()
        // Initial icon comes from the persisted flag, since the receiver is not yet registered and
        // no broadcast has been seen.
        updatePlayPauseUi(prefs.getBoolean(AppConfig.PREF_IS_PLAYING, false))
        binding.bottomNav.selectedItemId = currentSection
        renderSection(currentSection)
        // Runs after the first render so a push deeplink can switch to another section over the
        // restored one.
        handleLaunchIntent(intent)
        // The background jobs start last, once binding and currentSection are ready for the
        // redraws they post back.
        startNowPlayingLoop()
        loadRemoteData()
        startConfigWatch()
        syncPushSettings()
        checkForUpdate()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in step with the newest intent before the deeplink in it is
        // handled.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction(RadioPlayerService.ACTION_STATE_CHANGED)
            addAction(RadioPlayerService.ACTION_APP_DISABLED)
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which is what
        // RadioPlayerService sends.
        ContextCompat.registerReceiver(
            this,
            playerStateReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        unregisterReceiver(playerStateReceiver)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_SECTION, currentSection)
    }

    override fun onDestroy() {
        nowPlayingJob?.cancel()
        configWatchJob?.cancel()
        // The service is stopped only when the activity is really finishing and nothing is
        // playing, so playback survives rotation and leaving the screen while the stream runs.
        if (isFinishing && !prefs.getBoolean(AppConfig.PREF_IS_PLAYING, false)) {
            stopService(Intent(this, RadioPlayerService::class.java))
        }
        super.onDestroy()
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Only on Android 13 and later, where posting notifications needs this runtime
            // permission.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 10)
        }
    }

    private fun setupWindowInsets() {
        // The top system-bar inset goes to the toolbar and the bottom one to the navigation bar,
        // which keeps at least 8dp of bottom padding even with no gesture bar.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.setPadding(
                binding.toolbar.paddingLeft,
                systemBars.top,
                binding.toolbar.paddingRight,
                binding.toolbar.paddingBottom
            )
            binding.bottomNav.setPadding(
                binding.bottomNav.paddingLeft,
                binding.bottomNav.paddingTop,
                binding.bottomNav.paddingRight,
                maxOf(systemBars.bottom, dp(8))
            )
            // Returning CONSUMED stops the insets from reaching child views, so no other view pads
            // for the system bars again.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setupHero() {
        binding.heroTitle.text = getString(R.string.hero_title)
        binding.heroSubtitle.text = getString(R.string.hero_subtitle)
        binding.badgeText.text = getString(R.string.hero_badge)
        binding.heroImage.setImageResource(R.drawable.hero_mivotro)
        binding.heroCard.backgroundTintList = ColorStateList.valueOf(getColor(R.color.rh_graphite))
    }

    private fun setupPlayer() {
        // The player card starts hidden; nothing in this class makes it visible.
        binding.playerCard.isVisible = false
        binding.playPauseButton.setOnClickListener {
            // The service decides whether this starts or pauses; the UI follows through the state
            // broadcast.
            RadioPlayerService.startOrToggle(this)
        }

        binding.playerCover.setImageResource(R.drawable.rockhateneu)
        binding.playerCard.backgroundTintList = ColorStateList.valueOf(getColor(R.color.rh_graphite))
        binding.playerTitle.text = getString(R.string.player_default_title)
        binding.playerSubtitle.text = getString(R.string.player_default_subtitle)
    }

    private fun setupBottomNav() {
        binding.bottomNav.setOnItemSelectedListener { item ->
            if (appBlocked) {
                // Returning false rejects the selection, so the nav item does not become
                // highlighted while blocked.
                return@setOnItemSelectedListener false
            }
            currentSection = item.itemId
            // Persisting the choice lets the next fresh launch reopen the same section.
            prefs.edit { putInt(AppConfig.PREF_LAST_NAV, currentSection) }
            renderSection(item.itemId)
            true
        }
    }

    private fun startEntranceAnimations() {
        // The hero card fades in over 700 ms while sliding up 28 px; the badge fades in after a
        // 260 ms delay.
        binding.heroCard.alpha = 0f
        binding.heroCard.translationY = 28f
        binding.heroCard.animate().alpha(1f).translationY(0f).setDuration(700).start()
        binding.badgeText.alpha = 0f
        binding.badgeText.animate().alpha(1f).setStartDelay(260).setDuration(500).start()
    }

    private fun syncPushSettings() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Push sync errors are swallowed; the screen does not depend on the result.
            runCatching { PushConfigHelper.syncPushSettings(this@MainActivity) }
        }
    }

    private fun checkForUpdate() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Any network or parse error yields null and silently skips the update check.
            val updateInfo = runCatching { fetchAppUpdateInfo() }.getOrNull() ?: return@launch
            if (!updateInfo.enabled) {
                return@launch
            }

            // An update is offered only when the server's version_code is above the installed
            // one. A response without version_code parses as this build's, so it never prompts.
            val currentVersionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
            if (updateInfo.versionCode <= currentVersionCode) {
                return@launch
            }

            // The dialog must be built on the main thread; the call goes through
            // showUpdateDialogIfAlive rather than straight to showUpdateDialog.
            launch(Dispatchers.Main) {
                showUpdateDialogIfAlive(updateInfo)
            }
        }
    }

    private fun fetchAppUpdateInfo(): AppUpdateInfo {
        val connection = (URL(AppConfig.APP_UPDATE_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
        }

        // An HTTP error status makes inputStream throw, which the caller's runCatching turns into
        // no update.
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)

        // Missing fields fall back to the installed build's version and to an optional, link-less
        // update, so a partial manifest can't force an update.
        return AppUpdateInfo(
            enabled = json.optBoolean("enabled", true),
            versionCode = json.optInt("version_code", BuildConfig.VERSION_CODE),
            versionName = json.optString("version_name", BuildConfig.VERSION_NAME),
            forceUpdate = json.optBoolean("force_update", false),
            downloadUrl = json.optString("download_url", ""),
            changelog = json.optString("changelog", "")
        )
    }

    internal fun showUpdateDialog(updateInfo: AppUpdateInfo) {
        val message = buildString {
            // A blank version_name shows the numeric code instead, e.g. versionCode 42 with no
            // name gives the message built from "42".
            append(getString(R.string.update_available_message, updateInfo.versionName.ifBlank { updateInfo.versionCode.toString() }))
            if (updateInfo.changelog.isNotBlank()) {
                append("\n\n")
                append(updateInfo.changelog)
            }
        }

        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.update_available_title))
            .setMessage(message)
            .setPositiveButton(getString(R.string.update_now)) { _, _ ->
                openExternal(updateInfo.downloadUrl.ifBlank { AppConfig.BASE_URL })
                // For a forced update the dialog has no cancel path, and after opening the
                // download link every activity in the task is closed.
                if (updateInfo.forceUpdate) {
                    finishAffinity()
                }
            }

        // Only optional updates get the later button; a forced one can be left only through the
        // positive button.
        if (!updateInfo.forceUpdate) {
            builder.setNegativeButton(getString(R.string.later), null)
        }

        builder.create().apply {
            setCancelable(!updateInfo.forceUpdate)
            setCanceledOnTouchOutside(!updateInfo.forceUpdate)
            show()
        }
    }

    private fun handleLaunchIntent(intent: Intent?) {
        // The intent extra is preferred; a missing or blank extra falls back to the deeplink
        // stored by PushConfigHelper, and with neither the method does nothing.
        val deeplink = intent?.getStringExtra(EXTRA_PUSH_DEEPLINK)
            ?.takeIf { it.isNotBlank() }
            ?: PushConfigHelper.consumeLastDeeplink(this).takeIf { it.isNotBlank() }
            ?: return

        // The checks are substring matches in this order, so the first match wins: a link
        // containing both a schedule and a podcast keyword opens the schedule, and an https link
        // containing "podcast" opens the podcast section rather than the page itself.
        when {
            deeplink.contains("sendeplan", ignoreCase = true) -> {
                currentSection = R.id.nav_schedule
                binding.bottomNav.selectedItemId = R.id.nav_schedule
                renderSection(currentSection)
            }
            deeplink.contains("support", ignoreCase = true) ||
                deeplink.contains("impressum", ignoreCase = true) -> {
                currentSection = R.id.nav_support
                binding.bottomNav.selectedItemId = R.id.nav_support
                renderSection(currentSection)
                // The support section is rendered first so it is underneath when the legal-notice
                // screen is closed.
                if (deeplink.contains("impressum", ignoreCase = true)) {
                    openImpressumPage()
                }
            }
            deeplink.contains("podcast", ignoreCase = true) -> {
                currentSection = R.id.nav_podcast
                binding.bottomNav.selectedItemId = R.id.nav_podcast
                renderSection(currentSection)
            }
            // Only absolute web links without any of the section keywords open in the in-app page
            // viewer.
            deeplink.startsWith("http://") || deeplink.startsWith("https://") -> {
                openSitePage(deeplink, getString(R.string.app_name))
            }
            else -> {
                // Any other non-blank deeplink returns to the live section.
                currentSection = R.id.nav_live
                binding.bottomNav.selectedItemId = R.id.nav_live
                renderSection(currentSection)
            }
        }
    }

    private fun startConfigWatch() {
        // Cancelling first keeps a single watch loop running if this is called again.
        configWatchJob?.cancel()
        configWatchJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                // A failed fetch counts as enabled, so only an explicit enabled=false from the
                // server blocks the app.
                val config = runCatching { fetchRemoteConfig() }.getOrElse { RemoteConfig() }
                if (!config.enabled) {
                    launch(Dispatchers.Main) { showConfigBlocked(config) }
                    // The loop ends after the first disabled response; there is no polling for
                    // re-enabling.
                    break
                }
                delay(10000)
            }
        }
    }

    private fun loadRemoteData() {
        // The live section is drawn at once with whatever is cached, without waiting for the
        // network.
        if (!appBlocked && currentSection == R.id.nav_live) {
            renderSection(R.id.nav_live)
        }

        lifecycleScope.launch(Dispatchers.IO) {
            // The two fetches run one after the other; each failure falls back to its own
            // defaults, so content can still apply when the config call fails.
            val config = runCatching { fetchRemoteConfig() }.getOrElse { RemoteConfig() }
            val content = runCatching { fetchRemoteContent() }.getOrElse { RemoteContent() }
            launch(Dispatchers.Main) {
                // The fields are written on the main thread only, the same thread that reads them
                // while rendering; the sections drawn from them are redrawn.
                applyRemoteData(config, content)
            }
        }
    }

    internal fun showBlockedUi(message: String) {
        // Guarded so repeated disable notices from the receiver and the config watch build the
        // blocked card only once.
        if (appBlocked) {
            return
        }
        appBlocked = true
        // Playback is stopped as part of blocking, whether or not the stream was running.
        stopService(Intent(this, RadioPlayerService::class.java))

        binding.bottomNav.isVisible = false
        binding.heroSubtitle.text = getString(R.string.app_disabled_badge)
        binding.sectionTitle.text = getString(R.string.app_disabled_title)
        // Cleared by hand because renderSection refuses to run once appBlocked is true.
        binding.contentContainer.removeAllViews()

        addCard(
            title = getString(R.string.app_disabled_title),
            body = message.ifBlank { getString(R.string.app_disabled_default) },
            primaryLabel = getString(R.string.open_website),
            onPrimary = { openExternal(AppConfig.LIVE_URL) },
        )
    }

    internal fun renderSection(sectionId: Int) {
        // While blocked, the disabled card must stay, so every redraw request is ignored.
        if (appBlocked) {
            return
        }
        // Every section is rebuilt from scratch; cards are never updated in place.
        binding.contentContainer.removeAllViews()

        // An unknown id leaves the container empty and the previous section title in place.
        when (sectionId) {
            R.id.nav_live -> renderLiveSection()
            R.id.nav_podcast -> renderPodcastSection()
            R.id.nav_schedule -> renderScheduleSection()
            R.id.nav_support -> renderSupportSection()
        }

        // Posted so the scroll runs after the new cards are laid out.
        binding.scrollView.post {
            binding.scrollView.smoothScrollTo(0, 0)
        }
    }

    private fun renderLiveSection() {
        binding.sectionTitle.text = getString(R.string.nav_live)

        val isPlaying = prefs.getBoolean(AppConfig.PREF_IS_PLAYING, false)
        // The show heading is used only when the station is live and a streamer name is known;
        // e.g. isLive true with a blank streamer name still uses the song heading.
        val cardTitle = if (latestNowPlaying.isLive && latestNowPlaying.streamerName.isNotBlank()) {
            getString(R.string.live_now_show_title)
        } else {
            getString(R.string.live_now_song_title)
        }

        val detailText = buildString {
            if (latestNowPlaying.isLive && latestNowPlaying.streamerName.isNotBlank()) {
                append(getString(R.string.live_now_show_prefix, latestNowPlaying.streamerName))
            } else {
                // Blank title and artist give the fallback text alone; an upcoming title is
                // appended after a blank line in either case.
                append(latestNowPlaying.title.ifBlank { getString(R.string.live_now_fallback_title) })
                if (latestNowPlaying.artist.isNotBlank()) {
                    append('\n')
                    append(latestNowPlaying.artist)
                }
            }
            if (latestNowPlaying.nextTitle.isNotBlank()) {
                append("\n\n")
                append(getString(R.string.live_next_prefix, latestNowPlaying.nextTitle))
            }
        }

        // The button label reflects the stored playing flag at render time; the receiver redraws
        // this section when the flag changes.
        addCard(
            title = cardTitle,
            body = detailText,
            primaryLabel = getString(if (isPlaying) R.string.pause_radio else R.string.start_radio),
            onPrimary = { RadioPlayerService.startOrToggle(this) },
            secondaryLabel = getString(R.string.stop),
            onSecondary = { RadioPlayerService.stop(this) },
        )

        addCard(
            title = getString(R.string.live_manifesto_title),
            body = getString(R.string.live_manifesto_text),
            primaryLabel = getString(R.string.open_website),
            onPrimary = { openExternal(AppConfig.LIVE_URL) },
        )

        addCard(
            title = getString(R.string.live_history_title),
            body = getString(R.string.live_history_text),
            primaryLabel = getString(R.string.open_website),
            onPrimary = { openExternal(AppConfig.LIVE_URL) },
        )
    }

    private fun renderPodcastSection() {
        binding.sectionTitle.text = getString(R.string.nav_podcast)

        addCard(
            title = getString(R.string.podcast_intro_title),
            body = getString(R.string.podcast_intro_text),
            primaryLabel = getString(R.string.open_all_podcasts),
            onPrimary = {
                startActivity(
                    Intent(this, PodcastWebActivity::class.java).apply {
                        putExtra(PodcastWebActivity.EXTRA_URL, AppConfig.PODCAST_URL)
                    }
                )
            },
        )

        // Episodes are appended after the intro card once they arrive. On failure, only the intro
        // card remains. A fetch from an earlier render is cancelled, so its episodes don't add up.
        podcastJob?.cancel()
        // The fetch runs on every visit to the podcast section; results go through
        // renderPodcastSectionIfCurrent rather than straight to renderPodcastItems.
        podcastJob = lifecycleScope.launch(Dispatchers.IO) {
            val result = runCatching { fetchPodcastItems() }
            // Failures are dropped without a message, leaving only the intro card.
            if (result.isSuccess) {
                val items = result.getOrThrow()
                launch(Dispatchers.Main) {
                    renderPodcastSectionIfCurrent(items)
                }
            }
        }
    }

    internal fun renderPodcastItems(items: List<PodcastItem>) {
        // Episodes with these titles are not listed in the app
        val visibleItems = items.filterNot {
            val title = it.title.lowercase()
            title.contains("rockhateradio talk \u2013 der start") ||
                title.contains("rockhateradio talk - der start") ||
                title.contains("live-mitschnitt spezial") ||
                title.contains("live mitschnitt spezial")
        }

        // Cards are appended after whatever the container already holds; nothing is cleared here.
        visibleItems.forEach { item ->
            addCard(
                title = item.title,
                body = item.description.ifBlank { getString(R.string.podcast_default_description) },
                primaryLabel = getString(R.string.podcast_hear),
                onPrimary = {
                    startActivity(
                        Intent(this, PodcastWebActivity::class.java).apply {
                            // The listen button opens the general podcast page for every episode;
                            // only the details button uses the episode's own link.
                            putExtra(PodcastWebActivity.EXTRA_URL, AppConfig.PODCAST_URL)
                        }
                    )
                },
                secondaryLabel = getString(R.string.more_details),
                onSecondary = { openExternal(item.link) },
            )
        }
    }

    private fun renderScheduleSection() {
        binding.sectionTitle.text = getString(R.string.nav_schedule)

        addCard(
            title = getString(R.string.schedule_title),
            body = getString(R.string.schedule_dynamic_text),
            primaryLabel = getString(R.string.open_schedule),
            onPrimary = {
                openSitePage(AppConfig.SCHEDULE_URL, getString(R.string.nav_schedule))
            },
        )
    }

    private fun renderSupportSection() {
        binding.sectionTitle.text = getString(R.string.nav_support)

        // Remote intro text replaces the bundled text only when it is non-blank.
        addCard(
            title = getString(R.string.support_intro_title),
            body = remoteContent.supportIntro.ifBlank { getString(R.string.support_intro_text) },
            primaryLabel = getString(R.string.contact_us),
            onPrimary = { openExternal("mailto:contact@station.example") },
            secondaryLabel = getString(R.string.impressum),
            onSecondary = { openImpressumPage() },
        )

        if (remoteContent.supportItems.isEmpty()) {
            // Fallback card when no remote items arrived; its empty body makes addCard omit the
            // text view.
            addCard(
                title = getString(R.string.support_dynamic_title),
                body = "",
                primaryLabel = getString(R.string.open_partner),
                onPrimary = {
                    openSitePage(AppConfig.SUPPORT_URL, getString(R.string.nav_support))
                },
            )
            return
        }

        remoteContent.supportItems.forEach { item ->
            addCard(
                title = item.title,
                body = item.body,
                primaryLabel = getString(R.string.open_partner),
                onPrimary = { openExternal(item.url.ifBlank { AppConfig.SUPPORT_URL }) },
            )
        }
    }

    /**
     * Appends one card to the content container; a button appears only when its label and its
     * action are both given.
     */
    private fun addCard(
        title: String,
        body: String,
        primaryLabel: String? = null,
        onPrimary: (() -> Unit)? = null,
        secondaryLabel: String? = null,
        onSecondary: (() -> Unit)? = null,
    ) {
        // The card's position in the container staggers the entrance: delay is min(220, index*55)
        // ms, e.g. index 0 → 0 ms, 3 → 165 ms, 5 → capped at 220 ms.
        val cardIndex = binding.contentContainer.childCount

        val card = MaterialCardView(this).apply {
            radius = dp(22).toFloat()
            strokeWidth = dp(2)
            setStrokeColor(ContextCompat.getColor(this@MainActivity, R.color.rh_stroke_bright))
            cardElevation = dp(10).toFloat()
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this@MainActivity, R.color.rh_graphite))
            setCardBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.rh_graphite))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(14)
            }
            // Cards start transparent and shifted down by 18dp; the animation at the end brings
            // them to full opacity and their place.
            alpha = 0f
            translationY = dp(18).toFloat()
        }

        val inner = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(this@MainActivity, R.drawable.neon_card_background)
            setPadding(dp(16))
        }

        // Short decorative accent bar above the title, 72dp by 5dp.
        inner.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(72), dp(5)).apply { bottomMargin = dp(12) }
            background = ContextCompat.getDrawable(this@MainActivity, R.drawable.neon_accent_bar)
        })

        val titleView = MaterialTextView(this).apply {
            text = title
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium)
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.rh_white))
        }
        inner.addView(titleView)

        // A blank body adds no text view, so title-only cards have no empty gap.
        if (body.isNotBlank()) {
            inner.addView(MaterialTextView(this).apply {
                text = body
                setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.rh_muted))
                setLineSpacing(0f, 1.12f)
                setPadding(0, dp(8), 0, 0)
            })
        }

        // The row is added when either label is set, even if no action is given and no button ends
        // up in it.
        if (primaryLabel != null || secondaryLabel != null) {
            val buttonsRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                setPadding(0, dp(14), 0, 0)
            }

            // Secondary is added first; with END gravity the primary button ends up at the right.
            if (secondaryLabel != null && onSecondary != null) {
                buttonsRow.addView(makeNeonButton(secondaryLabel, filled = false, onClick = onSecondary))
            }

            if (primaryLabel != null && onPrimary != null) {
                val primaryButton = makeNeonButton(primaryLabel, filled = true, onClick = onPrimary)
                // The 8dp gap is set only when a secondary button precedes the primary one.
                if (buttonsRow.childCount > 0) {
                    primaryButton.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginStart = dp(8) }
                }
                buttonsRow.addView(primaryButton)
            }
            inner.addView(buttonsRow)
        }

        card.addView(inner)
        binding.contentContainer.addView(card)

        card.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(minOf(220L, cardIndex * 55L))
            .setDuration(420)
            .start()
    }

    /**
     * Filled buttons get the accent background; outlined ones get a translucent background and a
     * 1dp stroke.
     */
    private fun makeNeonButton(label: String, filled: Boolean, onClick: () -> Unit): MaterialButton {
        return MaterialButton(this).apply {
            text = label
            cornerRadius = dp(14)
            strokeWidth = if (filled) 0 else dp(1)
            insetTop = 0
            insetBottom = 0
            setPadding(dp(10), dp(10), dp(10), dp(10))

            if (filled) {
                backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this@MainActivity, R.color.rh_red_glow))
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.rh_white))
            } else {
                backgroundTintList = ColorStateList.valueOf(0x26FFFFFF)
                strokeColor = ColorStateList.valueOf(ContextCompat.getColor(this@MainActivity, R.color.rh_stroke_bright))
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.rh_white))
            }

            setOnClickListener {
                // The action runs immediately; it does not wait for the press-scale animation,
                // which shrinks to 97% in 70 ms and springs back in 120 ms.
                animate().scaleX(0.97f).scaleY(0.97f).setDuration(70).withEndAction {
                    animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                }.start()
                onClick()
            }
        }
    }

    private fun startNowPlayingLoop() {
        // Cancelling first keeps a single polling loop.
        nowPlayingJob?.cancel()
        nowPlayingJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                val result = runCatching { fetchNowPlaying() }
                // A failed poll is skipped; the last shown info stays until a later poll succeeds.
                if (result.isSuccess) {
                    val info = result.getOrThrow()
                    launch(Dispatchers.Main) {
                        renderNowPlayingLater(info)
                    }
                }
                // Fixed 15-second interval, counted from the end of each fetch, so slow responses
                // stretch the period.
                delay(15_000)
            }
        }
    }

    private fun fetchNowPlaying(): NowPlayingInfo {
        val connection = (URL(AppConfig.NOW_PLAYING_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
        }
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        var json = JSONObject(response)
        // Without a "now_playing" block the whole response is replaced by an empty one
        if (!json.has("now_playing")) {
            json = JSONObject().put("now_playing", JSONObject())
        }
        // Each level falls back to an empty object, so a missing song, live or next block gives
        // the defaults below instead of an error.
        val song = (json.optJSONObject("now_playing") ?: JSONObject()).optJSONObject("song") ?: JSONObject()
        val live = json.optJSONObject("live") ?: JSONObject()
        val playingNext = (json.optJSONObject("playing_next") ?: JSONObject()).optJSONObject("song") ?: JSONObject()

        return NowPlayingInfo(
            title = song.optString("title", getString(R.string.player_default_title)),
            artist = song.optString("artist", getString(R.string.player_default_subtitle)),
            artUrl = song.optString("art", AppConfig.FALLBACK_COVER).ifBlank { AppConfig.FALLBACK_COVER },
            isLive = live.optBoolean("is_live", false),
            streamerName = live.optString("streamer_name", ""),
            nextTitle = playingNext.optString("title", ""),
        )
    }

    internal fun renderNowPlaying(info: NowPlayingInfo) {
        // Stored first because the live-section redraw below reads latestNowPlaying.
        latestNowPlaying = info
        val isPlaying = prefs.getBoolean(AppConfig.PREF_IS_PLAYING, false)

        binding.playerTitle.text = info.title.ifBlank { getString(R.string.player_default_title) }
        // The artist line appears only while playing; otherwise the default subtitle is shown,
        // based on the stored flag at render time.
        binding.playerSubtitle.text = if (isPlaying) {
            buildString {
                append(info.artist.ifBlank { getString(R.string.stream_running) })
                if (info.nextTitle.isNotBlank()) {
                    append('\n')
                    append(getString(R.string.live_next_prefix, info.nextTitle))
                }
            }
        } else {
            getString(R.string.player_default_subtitle)
        }

        // Each successful poll rebuilds the whole live section, which restarts its card entrance
        // animations.
        if (!appBlocked && currentSection == R.id.nav_live) {
            renderSection(R.id.nav_live)
        }

        // The cover loads separately. If the load fails, the previous cover stays; an undecodable
        // image gives the bundled one.
        lifecycleScope.launch(Dispatchers.IO) {
            loadCoverAndApply(this@MainActivity, info)
        }
    }

    private fun fetchPodcastItems(): List<PodcastItem> {
        val connection = (URL(AppConfig.PODCAST_FEED_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
        }
        val jsonText = connection.inputStream.bufferedReader().use { it.readText() }
        // The feed must be a top-level JSON array; any other shape throws and the podcast fetch
        // fails.
        val items = JSONArray(jsonText)
        val result = mutableListOf<PodcastItem>()
        for (index in 0 until items.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val item = items.optJSONObject(index) ?: continue
            result += PodcastItem(
                title = item.optString("title", "Podcast"),
                description = item.optString("description", ""),
                audio = AppConfig.absoluteUrl(item.optString("audio")),
                link = AppConfig.absoluteUrl(item.optString("link")),
            )
        }
        return result
    }

    private fun fetchRemoteConfig(): RemoteConfig {
        val connection = (URL(AppConfig.APP_CONFIG_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
        }
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        return RemoteConfig(
            enabled = json.optBoolean("enabled", true),
            disabledMessage = json.optString("disabled_message", getString(R.string.app_disabled_default)),
        )
    }

    private fun fetchRemoteContent(): RemoteContent {
        val connection = (URL(AppConfig.CONTENT_JSON_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
        }

        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        // Missing support, intro or item arrays become empty, giving empty remote content rather
        // than an error.
        val support = json.optJSONObject("support") ?: JSONObject()
        val introArray = support.optJSONArray("intro_paragraphs") ?: JSONArray()
        val introParts = buildList {
            for (index in 0 until introArray.length()) {
                add(introArray.optString(index))
            }
        }

        val itemsArray = support.optJSONArray("items") ?: JSONArray()
        val items = mutableListOf<SupportItem>()
        for (index in 0 until itemsArray.length()) {
            val item = itemsArray.optJSONObject(index) ?: continue
            items += SupportItem(
                title = item.optString("title", getString(R.string.nav_support)),
                body = item.optString("text", ""),
                url = item.optString("link", ""),
            )
        }

        return RemoteContent(
            supportIntro = introParts.filter { it.isNotBlank() }.joinToString("\n\n"),
            supportItems = items,
        )
    }

    private fun openSitePage(url: String, title: String) {
        startActivity(
            Intent(this, SitePageActivity::class.java).apply {
                putExtra(SitePageActivity.EXTRA_URL, url)
                putExtra(SitePageActivity.EXTRA_TITLE, title)
            }
        )
    }

    private fun openImpressumPage() {
        startActivity(Intent(this, ImpressumActivity::class.java))
    }

    /**
     * Hands the URL to any app that can view it; when none can, the URL is shown in a toast
     * instead of crashing.
     */
    private fun openExternal(url: String) {
        val uri = Uri.parse(url)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, url, Toast.LENGTH_SHORT).show()
        }
    }

    private fun updatePlayPauseUi(isPlaying: Boolean) {
        binding.playPauseButton.setIconResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        binding.playPauseButton.contentDescription = getString(if (isPlaying) R.string.pause else R.string.play)
    }

    /**
     * Converts dp to pixels and truncates, e.g. density 2.75 turns dp(8) into 22 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
