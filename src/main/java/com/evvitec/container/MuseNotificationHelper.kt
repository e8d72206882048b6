/*
 * Posts two kinds of notification for an account: new messages and pending approvals, each on its
 * own high-importance channel. Both show methods first check the notification permission and
 * create the channels. They then build a notification whose tap opens MainActivity with the
 * account id as an extra. Each is posted under an id hashed from a kind prefix plus the account
 * id, so a newer notification of the same kind for the same account replaces the older one.
 */
package com.evvitec.container

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object MuseNotificationHelper {
    private const val CHANNEL_MESSAGES = "muse_incoming_messages"
    private const val CHANNEL_APPROVALS = "muse_approvals"
    /**
     * The extra key that passes the tapped account's id to MainActivity.
     */
    const val EXTRA_ACCOUNT_ID = "extra_account_id"

    /**
     * Creating a channel that already exists only updates its name and description, so the show
     * methods call this on every post.
     */
    fun ensureChannels(context: Context) {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        val msgChannel =
            NotificationChannel(
                CHANNEL_MESSAGES,
                "Pesan Masuk Muse",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifikasi balasan atau pesan baru dari akun Muse AI"
            }

        val appChannel =
            NotificationChannel(
                CHANNEL_APPROVALS,
                "Persetujuan Muse",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifikasi permintaan persetujuan (Approvals) yang menunggu tindakan"
            }

        manager.createNotificationChannel(msgChannel)
        manager.createNotificationChannel(appChannel)
    }

    fun showIncomingMessage(
        context: Context,
        accountId: String,
        accountLabel: String,
        preview: String
    ) {
        // Without the permission, nothing is built or posted and no error is reported.
        if (!canPostNotifications(context)) return
        ensureChannels(context)

        // A blank preview such as "   " falls back to a generic text naming the account.
        val contentText = preview.trim().ifEmpty { "Ada pesan baru di akun $accountLabel" }
        // Offset 100 keeps this request code apart from the approval one, which uses offset 200
        // for the same account.
        val pendingIntent = buildAccountPendingIntent(context, accountId, 100)

        val notification =
            NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notif_muse)
                .setContentTitle("$accountLabel • Pesan Baru")
                .setContentText(contentText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

        // runCatching drops any exception thrown while posting, so callers never see a failure.
        runCatching {
            NotificationManagerCompat.from(context).notify("msg_$accountId".hashCode(), notification)
        }
    }

    fun showApprovalAlert(context: Context, accountId: String, accountLabel: String, count: Int) {
        // A zero or negative count posts nothing.
        if (count <= 0 || !canPostNotifications(context)) return
        ensureChannels(context)

        val contentText = "$count permintaan persetujuan menunggu di $accountLabel"
        val pendingIntent = buildAccountPendingIntent(context, accountId, 200)

        val notification =
            NotificationCompat.Builder(context, CHANNEL_APPROVALS)
                .setSmallIcon(R.drawable.ic_notif_muse)
                .setContentTitle("$accountLabel • Approval Dibutuhkan")
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

        runCatching {
            NotificationManagerCompat.from(context)
                .notify("appr_$accountId".hashCode(), notification)
        }
    }

    /**
     * The request code is the account id's hash plus the offset. With FLAG_UPDATE_CURRENT, an
     * existing PendingIntent with that code gets the new extras. CLEAR_TOP with SINGLE_TOP
     * delivers the intent to an existing MainActivity at the top of the task instead of stacking a
     * new one.
     */
    private fun buildAccountPendingIntent(
        context: Context,
        accountId: String,
        requestCodeOffset: Int
    ): PendingIntent {
        val openIntent =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_ACCOUNT_ID, accountId)
            }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(
            context,
            accountId.hashCode() + requestCodeOffset,
            openIntent,
            flags
        )
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions count as
     * allowed.
     */
    private fun canPostNotifications(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }
}
