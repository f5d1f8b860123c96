/*
 * Plays one fixed live audio stream in a foreground service with ExoPlayer and mirrors its state
 * into a MediaSessionCompat, a media notification, a shared-preferences flag and package-scoped
 * broadcasts. Callers use the companion helpers, which send an action intent that onStartCommand
 * routes to play, pause, toggle or stop. The player listener fans each isPlaying change out to
 * preferences, session state, metadata, broadcast and notification. Two main-dispatcher coroutines
 * run alongside: one refreshes title, artist and cover every 15 seconds, and the other polls a
 * remote config every 10 seconds and shuts everything down once it reports the app disabled. Both
 * shutdown paths end in stopSelf, and onDestroy then releases the player and session.
 */
package de.mivotro.radio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class RadioPlayerService : Service() {

    /**
     * Every helper goes through startForegroundService, so even stop creates the service if it is
     * not running: onCreate posts the foreground notification, then ACTION_STOP tears it down
     * again.
     */
    companion object {
        const val ACTION_PLAY = "de.mivotro.radio.action.PLAY"
        const val ACTION_PAUSE = "de.mivotro.radio.action.PAUSE"
        const val ACTION_STOP = "de.mivotro.radio.action.STOP"
        const val ACTION_TOGGLE = "de.mivotro.radio.action.TOGGLE"
        /**
         * STATE_CHANGED broadcasts carry EXTRA_IS_PLAYING, and APP_DISABLED broadcasts carry
         * EXTRA_DISABLED_MESSAGE.
         */
        const val ACTION_STATE_CHANGED = "de.mivotro.radio.action.STATE_CHANGED"
        const val ACTION_APP_DISABLED = "de.mivotro.radio.action.APP_DISABLED"

        const val EXTRA_IS_PLAYING = "extra_is_playing"
        const val EXTRA_DISABLED_MESSAGE = "extra_disabled_message"

        fun play(context: Context) {
            val intent = Intent(context, RadioPlayerService::class.java).setAction(ACTION_PLAY)
            ContextCompat.startForegroundService(context, intent)
        }

        fun pause(context: Context) {
            val intent = Intent(context, RadioPlayerService::class.java).setAction(ACTION_PAUSE)
            ContextCompat.startForegroundService(context, intent)
        }

        fun startOrToggle(context: Context) {
            val intent = Intent(context, RadioPlayerService::class.java).setAction(ACTION_TOGGLE)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, RadioPlayerService::class.java).setAction(ACTION_STOP)
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * SupervisorJob keeps a failure in one polling loop from cancelling the other.
     * Dispatchers.Main keeps player, session and the current* fields on the thread that created
     * the player, and network work switches to IO through withContext.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var player: ExoPlayer
    private lateinit var mediaSession: MediaSessionCompat
    private val prefs by lazy { getSharedPreferences(AppConfig.PREFS, Context.MODE_PRIVATE) }

    /**
     * These defaults show until the first successful now-playing fetch. The fetch code also uses
     * them as fallbacks for missing JSON fields.
     */
    private var currentTitle = "Rock Hate Radio"
    private var currentArtist = "Livestream"
    private var currentCover: Bitmap? = null
    private var nowPlayingJob: Job? = null
    private var configWatchJob: Job? = null

    /**
     * buildNotification reads player.isPlaying itself, so the notification does not depend on the
     * argument passed here.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            prefs.edit().putBoolean(AppConfig.PREF_IS_PLAYING, isPlaying).apply()
            updatePlaybackState(isPlaying)
            updateMetadata()
            broadcastState(isPlaying)
            refreshNotification()
        }
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()

        // onPause and onPlay only drive the player, and the resulting isPlaying change reaches the
        // session through playerListener.
        mediaSession = MediaSessionCompat(this, "MivoTroSession").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    playStream()
                }

                override fun onPause() {
                    player.pause()
                }

                override fun onStop() {
                    shutdownAndRemoveNotification()
                }
            })
            isActive = true
        }

        // The true flag lets ExoPlayer handle audio focus, noisy handling pauses when the audio
        // output is unplugged, and WAKE_MODE_NETWORK holds wake and Wi-Fi locks during playback.
        // The player is prepared here, so the first play only has to start it.
        player = ExoPlayer.Builder(this).build().apply {
            setWakeMode(C.WAKE_MODE_NETWORK)
            setHandleAudioBecomingNoisy(true)
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            setMediaItem(MediaItem.fromUri(AppConfig.STREAM_URL))
            prepare()
            addListener(playerListener)
        }

        // Session and player must exist before buildNotification, which reads the session token
        // and player.isPlaying. startForeground must come early because the helpers start the
        // service with startForegroundService.
        updatePlaybackState(false)
        updateMetadata()
        startForeground(AppConfig.NOTIFICATION_ID, buildNotification())
        startNowPlayingUpdates()
        startConfigWatch()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, which falls through to the else branch and
        // resumes playback if the player is not already playing.
        when (intent?.action) {
            // While buffering isPlaying is still false, so toggle asks whether playback is wanted.
            ACTION_TOGGLE -> if (player.playWhenReady && player.playbackState != Player.STATE_IDLE) player.pause() else playStream()
            ACTION_PAUSE -> player.pause()
            ACTION_PLAY -> playStream()
            ACTION_STOP -> shutdownAndRemoveNotification()
            else -> if (!player.isPlaying) playStream()
        }

        return START_STICKY
    }

    /** A stream error leaves the player idle, so it is prepared again before it plays. */
    private fun playStream() {
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    /**
     * Removing the app's task stops playback and the service instead of leaving the stream
     * running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        shutdownAndRemoveNotification()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * The loops are cancelled first so no coroutine refreshes the notification after it is
     * cleared. The listener is removed before release so the release does not fan out state again.
     */
    override fun onDestroy() {
        nowPlayingJob?.cancel()
        configWatchJob?.cancel()
        prefs.edit().putBoolean(AppConfig.PREF_IS_PLAYING, false).apply()
        broadcastState(false)
        clearSessionAndNotification()
        player.removeListener(playerListener)
        player.release()
        mediaSession.release()
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A blank title or artist keeps the previous value. A failed fetch skips the update and
     * retries after the delay. The cover is reassigned on every successful fetch, so a failed
     * image load clears it to null.
     */
    private fun startNowPlayingUpdates() {
        nowPlayingJob?.cancel()
        nowPlayingJob = serviceScope.launch {
            while (isActive) {
                runCatching {
                    val data = fetchNowPlaying()
                    currentTitle = data.title.ifBlank { currentTitle }
                    currentArtist = data.artist.ifBlank { currentArtist }
                    currentCover = fetchCoverBitmap(data.artUrl)
                }.onSuccess {
                    updateMetadata()
                    refreshNotification()
                }

                // The 15000 ms wait runs after both success and failure, so a failing endpoint is
                // retried every 15 seconds.
                delay(15000)
            }
        }
    }

    /**
     * Reads now_playing.song.{title, artist, art}, and missing objects become empty ones so the
     * defaults apply. optString returns its default only for a missing key: for
     * {"now_playing":{"song":{"title":"X","artist":""}}} this yields title X, artist "" (the loop
     * then keeps the old artist) and the fallback cover. An HTTP error or bad JSON throws and is
     * caught by the caller.
     */
    private suspend fun fetchNowPlaying(): NowPlayingInfo = withContext(Dispatchers.IO) {
        val connection = (URL(AppConfig.NOW_PLAYING_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
        }

        connection.inputStream.bufferedReader().use { reader ->
            val json = JSONObject(reader.readText())
            val nowPlaying = json.optJSONObject("now_playing") ?: JSONObject()
            val song = nowPlaying.optJSONObject("song") ?: JSONObject()

            val songTitle = song.optString("title", currentTitle)
            val artist = song.optString("artist", currentArtist)
            val artUrl = song.optString("art", AppConfig.FALLBACK_COVER)
                .ifBlank { AppConfig.FALLBACK_COVER }

            NowPlayingInfo(songTitle, artist, artUrl)
        }
    }

    /**
     * Any exception from CoverLoader becomes null, so the metadata and notification then carry no
     * artwork.
     */
    private suspend fun fetchCoverBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            CoverLoader.loadBitmap(url)
        }.getOrNull()
    }

    // Polls the remote config and shuts the service down once the app is disabled.
    private fun startConfigWatch() {
        configWatchJob?.cancel()
        configWatchJob = serviceScope.launch {
            while (isActive) {
                // A network or parse failure falls back to RemoteConfig(), whose enabled is true,
                // so only an explicit "enabled": false stops the app. A missing key also counts as
                // enabled.
                val config = runCatching { fetchRemoteConfig() }.getOrNull() ?: RemoteConfig()
                if (!config.enabled) {
                    shutdownBecauseDisabled(config.disabledMessage)
                    break
                }
                delay(10000)
            }
        }
    }

    /**
     * A missing disabled_message falls back to the built-in German text.
     */
    private suspend fun fetchRemoteConfig(): RemoteConfig = withContext(Dispatchers.IO) {
        val connection = (URL(AppConfig.APP_CONFIG_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
        }

        connection.inputStream.bufferedReader().use { reader ->
            val json = JSONObject(reader.readText())
            RemoteConfig(
                enabled = json.optBoolean("enabled", true),
                disabledMessage = json.optString(
                    "disabled_message",
                    "Die App wurde deaktiviert."
                )
            )
        }
    }

    /**
     * The break after this call ends the config loop, and stopSelf later leads onDestroy to cancel
     * the now-playing loop.
     */
    private fun shutdownBecauseDisabled(message: String) {
        prefs.edit().putBoolean(AppConfig.PREF_IS_PLAYING, false).apply()
        runCatching { player.pause() }
        runCatching { player.stop() }
        runCatching { player.clearMediaItems() }
        broadcastState(false)
        // The disabled broadcast goes out before shutdownAndRemoveNotification calls stopSelf.
        // setPackage limits delivery to this app's receivers.
        sendBroadcast(Intent(ACTION_APP_DISABLED).setPackage(packageName).putExtra(EXTRA_DISABLED_MESSAGE, message))
        shutdownAndRemoveNotification()
    }

    /**
     * Each player call is wrapped separately, so a throwing pause or stop does not skip clearing
     * the media items, broadcasting or stopping. onDestroy repeats the preference write and
     * broadcast, so receivers may see false twice.
     */
    private fun shutdownAndRemoveNotification() {
        prefs.edit().putBoolean(AppConfig.PREF_IS_PLAYING, false).apply()
        runCatching { player.pause() }
        runCatching { player.stop() }
        runCatching { player.clearMediaItems() }
        broadcastState(false)
        clearSessionAndNotification()
        stopSelf()
    }

    /**
     * The stopped state advertises no actions and the metadata is emptied, so media controllers
     * show nothing to resume. The explicit cancel also removes a copy that refreshNotification
     * posted under the same ID.
     */
    private fun clearSessionAndNotification() {
        runCatching {
            mediaSession.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setActions(0)
                    .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
                    .build()
            )
        }
        runCatching {
            mediaSession.setMetadata(MediaMetadataCompat.Builder().build())
        }
        mediaSession.isActive = false
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        runCatching { NotificationManagerCompat.from(this).cancel(AppConfig.NOTIFICATION_ID) }
    }

    /**
     * Reposting under the foreground notification's ID replaces it in place, and setOnlyAlertOnce
     * keeps these updates silent.
     */
    private fun refreshNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(AppConfig.NOTIFICATION_ID, buildNotification())
    }

    /**
     * Each PendingIntent has its own request code and action, so FLAG_UPDATE_CURRENT updates each
     * one instead of merging them.
     */
    private fun buildNotification(): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            100,
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            pendingFlags()
        )

        val playIntent = PendingIntent.getService(
            this,
            101,
            Intent(this, RadioPlayerService::class.java).setAction(ACTION_PLAY),
            pendingFlags()
        )
        val pauseIntent = PendingIntent.getService(
            this,
            102,
            Intent(this, RadioPlayerService::class.java).setAction(ACTION_PAUSE),
            pendingFlags()
        )
        val stopIntent = PendingIntent.getService(
            this,
            103,
            Intent(this, RadioPlayerService::class.java).setAction(ACTION_STOP),
            pendingFlags()
        )

        // While buffering, isPlaying is false, so the notification shows paused with a play action
        // until audio actually starts.
        val isPlaying = player.isPlaying

        // Action index 0 is play or pause and index 1 is stop, matching
        // setShowActionsInCompactView(0, 1). setOngoing follows isPlaying, so the notification is
        // marked ongoing only while playing.
        return NotificationCompat.Builder(this, AppConfig.NOTIFICATION_CHANNEL_ID)
            .setContentTitle(currentTitle)
            .setContentText(currentArtist)
            .setSubText(if (isPlaying) getString(R.string.notification_playing) else getString(R.string.notification_paused))
            .setSmallIcon(if (isPlaying) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .setLargeIcon(currentCover)
            .setContentIntent(openIntent)
            .setOngoing(isPlaying)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                getString(if (isPlaying) R.string.pause else R.string.play),
                if (isPlaying) pauseIntent else playIntent
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.stop),
                stopIntent
            )
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0, 1)
            )
            .build()
    }

    /**
     * The channel must exist before startForeground posts to it. Low importance keeps the
     * notification silent.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            AppConfig.NOTIFICATION_CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_description)
            setShowBadge(false)
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /**
     * setPackage limits delivery to this app's own receivers.
     */
    private fun broadcastState(isPlaying: Boolean) {
        sendBroadcast(
            Intent(ACTION_STATE_CHANGED)
                .setPackage(packageName)
                .putExtra(EXTRA_IS_PLAYING, isPlaying)
        )
    }

    /**
     * The same four actions are always advertised, whether playing or paused. The position is
     * unknown because the source is a live stream.
     */
    private fun updatePlaybackState(isPlaying: Boolean) {
        val state = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                )
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build()
        )
    }

    private fun updateMetadata() {
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)

        // Artwork keys are set only when a cover exists, so a null cover leaves the session
        // metadata without art.
        currentCover?.let {
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it)
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, it)
        }

        mediaSession.setMetadata(metadata.build())
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. FLAG_UPDATE_CURRENT
     * refreshes an existing PendingIntent instead of creating a new one.
     */
    private fun pendingFlags(): Int {
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    /**
     * The default instance counts as enabled, which the config loop relies on when a fetch fails.
     */
    data class RemoteConfig(
        val enabled: Boolean = true,
        val disabledMessage: String = ""
    )
}
