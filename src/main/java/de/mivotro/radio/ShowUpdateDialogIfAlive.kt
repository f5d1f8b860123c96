/*
 * Skips the update dialog once the activity is finishing or destroyed, since a dialog needs a live
 * window.
 */
package de.mivotro.radio

internal fun MainActivity.showUpdateDialogIfAlive(updateInfo: MainActivity.AppUpdateInfo) {
    if (!isFinishing && !isDestroyed) showUpdateDialog(updateInfo)
}
