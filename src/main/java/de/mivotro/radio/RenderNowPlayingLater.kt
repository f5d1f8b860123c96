/*
 * Passes now-playing info straight to renderNowPlaying, with no delay or check.
 */
package de.mivotro.radio

internal fun MainActivity.renderNowPlayingLater(info: NowPlayingInfo) {
    renderNowPlaying(info)
}
