/*
 * Draws podcast items only while the app is unblocked and the podcast section is showing.
 */
package de.mivotro.radio

internal fun MainActivity.renderPodcastSectionIfCurrent(items: List<MainActivity.PodcastItem>) {
    if (!appBlocked && currentSection == R.id.nav_podcast) {
        renderPodcastItems(items)
    }
}
