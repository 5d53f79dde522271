/*
 * Runs a foreground service whose ongoing notification keeps the session alive with the screen
 * off. porneste starts it with an id and an optional title as extras, onStartCommand builds the
 * notification and promotes the service on every start, and opreste stops it. Tapping the
 * notification reopens ActivitateSesiune.
 */
package ro.jalberix.clearviewer.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import ro.jalberix.clearviewer.R

/**
 * Mențin sesiunea în viață cu ecranul stins, ca serviciu de prim plan cu notificare permanentă.
 */
class ServiciuSesiune : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra gives an empty id, so the fallback title then ends with
        // no identifier.
        val id = intent?.getStringExtra("id").orEmpty()
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only on the first start and later starts reuse it, so its low
        // importance is set once.
        if (nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CANAL, "Sesiune ClearViewer", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val deschidere = PendingIntent.getActivity(
            this, 0,
            Intent(this, ActivitateSesiune::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notificare = Notification.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notificare)
            .setContentTitle(intent?.getStringExtra("titlu") ?: "ClearViewer – conectat la $id")
            .setContentText("Legătura rămâne deschisă și cu ecranul stins. Atingeți pentru a reveni.")
            .setOngoing(true)
            .setContentIntent(deschidere)
            .build()
        // From API 29 the service declares the data-sync foreground type; earlier versions are
        // promoted without a type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICARE, notificare, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICARE, notificare)
        }
        // If the system kills the process, the service is not recreated, so porneste must be
        // called again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CANAL = "sesiune"
        private const val NOTIFICARE = 1

        fun porneste(context: Context, id: String, titlu: String? = null) {
            // Dacă pornirea serviciului eșuează, eroarea doar se notează în jurnal.
            try {
                // Any exception thrown here is only written to the log, so the caller gets no
                // signal that the notification never appeared.
                context.startForegroundService(
                    Intent(context, ServiciuSesiune::class.java)
                        .putExtra("id", id)
                        .putExtra("titlu", titlu),
                )
            } catch (e: Exception) {
                Jurnal.scrie(context.applicationContext as Application,
                    "serviciu sesiune: ${e.message}")
            }
        }

        fun opreste(context: Context) {
            context.stopService(Intent(context, ServiciuSesiune::class.java))
        }
    }
}
