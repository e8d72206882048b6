/*
 * Runs a foreground service whose only job is to keep an ongoing, low-importance notification up
 * so the process stays alive in the background. setEnabled starts or stops it. Each start
 * recreates the channel and posts the notification through startForeground.
 */
package com.evvitec.container

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground Service ringan untuk menjaga proses Multix tetap hidup di background.
 */
class KeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java) ?: return START_NOT_STICKY
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Multix Aktif", NotificationManager.IMPORTANCE_LOW),
        )
        val notification =
            NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Multix menjaga Muse tetap aktif")
                .setContentText("Mode jaga aktif nyala. Matikan di Pengaturan Multix.")
                .setOngoing(true)
                .build()
        // The startForeground overload that takes a service type exists only from API 29, so older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(77, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(77, notification)
        }
        // With START_STICKY the system recreates the service after killing it, and onStartCommand
        // posts the notification again.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL = "multix_keepalive"

        fun setEnabled(context: Context, enabled: Boolean) {
            val intent = Intent(context, KeepAliveService::class.java)
            if (enabled) {
                // startForegroundService requires the service to call startForeground soon after
                // starting, and onStartCommand does that on every start.
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.stopService(intent)
            }
        }
    }
}
