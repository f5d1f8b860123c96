/*
 * Holds now-playing and next-track metadata; omitted fields default to empty strings or false.
 */
package de.mivotro.radio

data class NowPlayingInfo(
    val title: String = "",
    val artist: String = "",
    val artUrl: String = "",
    val isLive: Boolean = false,
    val streamerName: String = "",
    val nextTitle: String = "",
    val nextArtist: String = "",
)
