package de.mivotro.radio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.content.edit

/**
 * What a push hands the app: the deeplink it stored for the app, and the channel it posts to.
 */
object PushConfigHelper {
    private const val PUSH_CHANNEL_ID = "mivotro_push"
    private const val PREF_LAST_DEEPLINK = "last_deeplink"

    /** Returns the stored deeplink and removes it, so it is taken once; "" when there is none. */
    fun consumeLastDeeplink(context: Context): String {
        val prefs = context.getSharedPreferences(AppConfig.PREFS, Context.MODE_PRIVATE)
        val deeplink = prefs.getString(PREF_LAST_DEEPLINK, "").orEmpty()
        prefs.edit { remove(PREF_LAST_DEEPLINK) }
        return deeplink
    }

    /** Creates the channel that push notifications post to. */
    fun syncPushSettings(context: Context) {
        val channel = NotificationChannel(
            PUSH_CHANNEL_ID,
            context.getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.push_channel_description)
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
