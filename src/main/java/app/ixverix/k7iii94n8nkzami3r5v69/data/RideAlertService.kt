/*
 * Runs a foreground service that, while a saved token exists, polls for rides about every six
 * seconds with the driver's current location and passes any offers to RideAlarm. onStartCommand
 * posts an ongoing notification first, then launches the polling loop at most once per instance,
 * guarded by the started flag. The loop stops the service when the token is missing or the server
 * answers 401 or 403. onDestroy cancels the scope and calls RideAlarm.stop.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.ixverix.k7iii94n8nkzami3r5v69.MainActivity
import app.ixverix.k7iii94n8nkzami3r5v69.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RideAlertService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and IO suits the blocking
     * network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api by lazy { Api() }
    /**
     * Set on the first successful start, so repeated onStartCommand calls, such as a sticky
     * restart or another start(), launch no second loop.
     */
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        RideAlarm.ensureChannels(this)

        val openIntent = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, "online_status")
            .setSmallIcon(R.drawable.ic_stat_ride)
            .setContentTitle("You're online")
            .setContentText("Izziii will ring when a ride request arrives.")
            .setOngoing(true)
            .setContentIntent(openIntent)
            .build()

        // The special-use type is passed only on API 34 and above; older versions get 0.
        val type = if (Build.VERSION.SDK_INT >= 34) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        // If startForeground throws, the service stops and asks not to be recreated.
        val foreground = runCatching {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        }
        if (foreground.isFailure) {
            stopSelf()
            return START_NOT_STICKY
        }

        if (!started) {
            started = true
            scope.launch { loop() }
        }
        return START_STICKY
    }

    private suspend fun loop() {
        val prefs = getSharedPreferences("izziii", Context.MODE_PRIVATE)
        while (scope.isActive) {
            // Read again on every pass, so clearing the token ends the loop within one cycle.
            val token = prefs.getString("token", null)
            if (token == null) {
                stopSelf()
                return
            }
            try {
                val fix = DriverLocation.current(this)
                val res = api.rides(token, fix)
                RideAlarm.onOffers(this, res.offers)
            } catch (e: ApiException) {
                // Only auth failures end the loop; any other status falls through to the delay and
                // retries.
                if (e.status == 401 || e.status == 403) {
                    stopSelf()
                    return
                }
            } catch (e: Exception) {
                // transient — keep the service alive and retry
            }
            delay(6_000)
        }
    }

    override fun onDestroy() {
        // Cancelling first stops further polling before the alarm is stopped.
        scope.cancel()
        RideAlarm.stop(this)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 2002

        fun start(ctx: Context) {
            // runCatching drops any exception, so callers get no failure signal.
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, RideAlertService::class.java)) }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, RideAlertService::class.java)) }
        }
    }
}
