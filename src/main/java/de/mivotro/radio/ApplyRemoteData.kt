/*
 * Stores fetched remote config and content, then either blocks the app or redraws a section that
 * shows remote content.
 */
package de.mivotro.radio

internal fun MainActivity.applyRemoteData(config: MainActivity.RemoteConfig, content: MainActivity.RemoteContent) {
    remoteConfig = config
    remoteContent = content
    // A disabled config wins, so no section is redrawn while blocked.
    if (!config.enabled) {
        showBlockedUi(config.disabledMessage)
    } else if (currentSection == R.id.nav_schedule || currentSection == R.id.nav_support) {
        renderSection(currentSection)
    }
}
