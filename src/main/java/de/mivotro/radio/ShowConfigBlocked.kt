/*
 * Shows the blocked screen with the config's disabled message, whatever its enabled flag.
 */
package de.mivotro.radio

internal fun MainActivity.showConfigBlocked(config: MainActivity.RemoteConfig) {
    showBlockedUi(config.disabledMessage)
}
