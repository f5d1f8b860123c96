/*
 * Holds the app's network addresses, notification identity and shared-preference keys, plus one
 * helper that resolves relative paths. Most page URLs are built from BASE_URL by compile-time
 * string templates, so changing it moves them all. The stream, now-playing and panel addresses
 * stand on their own.
 */
package de.mivotro.radio

object AppConfig {
    const val BASE_URL = "https://station.example"
    const val APP_CONFIG_URL = "$BASE_URL/api/app_config.php"
    const val APP_UPDATE_URL = "$BASE_URL/api/app_update.php"
    const val STREAM_URL = "https://panel.station.example/listen/radio/radio.mp3"
    const val NOW_PLAYING_URL = "https://panel.station.example/api/nowplaying/radio"
    const val CONTENT_JSON_URL = "$BASE_URL/data/content.json"

    const val SCHEDULE_URL = "$BASE_URL/sendeplan/index.php"
    const val PODCAST_URL = "$BASE_URL/podcast.php?no_mobile_shell=1"
    const val PODCAST_FEED_URL = "$BASE_URL/podcasts/feed.json"
    const val IMPRESSUM_URL = "$BASE_URL/impressum.php"
    const val SUPPORT_URL = "$BASE_URL/support.php"
    const val LIVE_URL = "$BASE_URL/index.php"
    const val PANEL_URL = "https://panel.station.example"
    const val FALLBACK_COVER = "$BASE_URL/cover.png"

    const val NOTIFICATION_CHANNEL_ID = "rock_hate_radio_playback"
    const val NOTIFICATION_ID = 1024

    const val PREFS = "mivotro_prefs"
    const val PREF_LAST_NAV = "last_nav"
    const val PREF_IS_PLAYING = "is_playing"

    /**
     * Absolute http, https and mailto values come back unchanged. Otherwise leading slashes are
     * stripped, so "/a/b" and "a/b" both become BASE_URL + "/a/b".
     */
    fun absoluteUrl(path: String): String {
        return if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("mailto:")) {
            path
        } else {
            "$BASE_URL/${path.trimStart('/')}"
        }
    }
}
