/*
 * Rings and notifies the driver for ride offers. onOffers alerts once for each offer id not seen
 * before, and stays silent when there is none new; stop silences the ringing; marketBuzz is a short
 * vibration for a new Open Market request.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import app.ixverix.k7iii94n8nkzami3r5v69.MainActivity
import app.ixverix.k7iii94n8nkzami3r5v69.R

object RideAlarm {
    private const val RIDES = "ride_alerts"
    private val seen = mutableSetOf<String>()
    private var ringing: Ringtone? = null

    fun ensureChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("online_status", "Online status", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(RIDES, "Ride requests", NotificationManager.IMPORTANCE_HIGH))
    }

    fun onOffers(ctx: Context, offers: List<DriverRide>) {
        val fresh = offers.filter { seen.add(it.id) }
        if (fresh.isEmpty()) return
        ensureChannels(ctx)
        val open = PendingIntent.getActivity(
            ctx, 2, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (ride in fresh) {
            val n = NotificationCompat.Builder(ctx, RIDES)
                .setSmallIcon(R.drawable.ic_stat_ride)
                .setContentTitle("New ride request · ${Fare.money(ride.fare)}")
                .setContentText("${ride.pickup} → ${ride.dropoff}")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build()
            runCatching { nm.notify(ride.id.hashCode(), n) }
        }
        if (ringing?.isPlaying != true) {
            ringing = RingtoneManager.getRingtone(ctx.applicationContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            runCatching { ringing?.play() }
        }
        vibrate(ctx, 1_500)
    }

    fun marketBuzz(ctx: Context) = vibrate(ctx, 300)

    fun stop(ctx: Context) {
        runCatching { ringing?.stop() }
        ringing = null
        runCatching { vibrator(ctx).cancel() }
    }

    private fun vibrator(ctx: Context) = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    private fun vibrate(ctx: Context, ms: Long) {
        runCatching {
            if (Build.VERSION.SDK_INT >= 26) vibrator(ctx).vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") vibrator(ctx).vibrate(ms)
        }
    }
}
