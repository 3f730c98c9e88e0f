package com.sytetor.companion.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.sytetor.companion.MainActivity
import com.sytetor.companion.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase Cloud Messaging Service
 * 
 * Handles push notifications for:
 * - Track matches from nearby users
 * - Sale notifications
 * - Purchase confirmations
 * - Expiry warnings
 * - Payment receipts
 * - Show unlocks
 */
class ByMEMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "ByMEMessaging"
        private const val CHANNEL_ID = "byme_notifications"
        private const val CHANNEL_NAME = "byME Notifications"
        private const val CHANNEL_DESC = "Notifications for byME music transactions and matches"
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "New FCM token received")
        sendTokenToServer(token)
    }

    /**
     * A message with both a data and a notification payload posts two notifications, one from each
     * branch.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: ${remoteMessage.data}")
            handleDataMessage(remoteMessage.data)
        }

        // Check if message contains a notification payload
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
            sendNotification(
                title = it.title ?: "byME",
                messageBody = it.body ?: ""
            )
        }
    }

    /**
     * Handle the data payload of a message
     */
    private fun handleDataMessage(data: Map<String, String>) {
        // A missing or unknown type falls through to the generic notification.
        val type = data["type"]
        
        when (type) {
            "track_match" -> {
                val title = "Track Available Nearby!"
                // Missing keys are interpolated as the text "null" rather than skipped.
                val body = "${data["trackTitle"]} by ${data["artistName"]} is available from ${data["sellerName"]}"
                sendNotification(title, body, NotificationType.MATCH)
            }
            "track_sold" -> {
                val title = "Track Sold!"
                // Amount is shown as sent, prefixed with "R"; no formatting or rounding is
                // applied.
                val body = "You sold ${data["trackTitle"]} for R${data["amount"]}"
                sendNotification(title, body, NotificationType.SALE)
            }
            "track_purchased" -> {
                val title = "Purchase Successful"
                val body = "You bought ${data["trackTitle"]} for R${data["amount"]}"
                sendNotification(title, body, NotificationType.PURCHASE)
            }
            "expiry_warning" -> {
                val title = "Track Expiring Soon"
                val body = "${data["trackTitle"]} expires in ${data["daysRemaining"]} days"
                sendNotification(title, body, NotificationType.WARNING)
            }
            "payment_received" -> {
                val title = "Payment Received"
                val body = "R${data["amount"]} has been added to your wallet"
                sendNotification(title, body, NotificationType.PAYMENT)
            }
            "show_unlock" -> {
                val title = "Tracks Unlocked!"
                val body = "${data["trackCount"]} tracks from ${data["showName"]} are now available to sell"
                sendNotification(title, body, NotificationType.UNLOCK)
            }
            else -> {
                // Generic notification
                sendNotification(
                    title = "byME",
                    messageBody = data["message"] ?: "You have a new notification"
                )
            }
        }
    }

    /**
     * Send a local notification
     */
    private fun sendNotification(
        title: String,
        messageBody: String,
        type: NotificationType = NotificationType.DEFAULT
    ) {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            
            // Add extra for deep linking based on notification type
            when (type) {
                NotificationType.MATCH -> putExtra("navigate_to", "home")
                NotificationType.SALE -> putExtra("navigate_to", "wallet")
                NotificationType.PURCHASE -> putExtra("navigate_to", "wallet")
                NotificationType.PAYMENT -> putExtra("navigate_to", "wallet")
                NotificationType.UNLOCK -> putExtra("navigate_to", "carrylist")
                NotificationType.WARNING -> putExtra("navigate_to", "carrylist")
                else -> {}
            }
        }

        // Immutable flag is required for pending intents on newer Android versions; one-shot lets
        // the intent be used only once.
        val flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        // Id comes from truncated milliseconds, so each notification normally gets its own slot
        // instead of replacing the last one; as the request code it gives each notification its
        // own pending intent, so each opens its own route.
        val notificationId = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(this, notificationId, intent, flags)

        // Build notification
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification) // Use notification icon
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        // Set notification color based on type
        val color = when (type) {
            NotificationType.MATCH -> 0xFF10B981.toInt() // Green
            NotificationType.SALE -> 0xFF8B5CF6.toInt() // Purple
            NotificationType.PURCHASE -> 0xFF3B82F6.toInt() // Blue
            NotificationType.PAYMENT -> 0xFF8B5CF6.toInt() // Purple
            NotificationType.UNLOCK -> 0xFFEC4899.toInt() // Pink
            NotificationType.WARNING -> 0xFFF59E0B.toInt() // Orange
            else -> 0xFF8B5CF6.toInt() // Default purple
        }
        notificationBuilder.setColor(color)

        // Channel is recreated on every notification; creating an existing channel again does not
        // reset user-changed settings.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create channel for Android O+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DESC
                enableLights(true)
                lightColor = 0xFF8B5CF6.toInt()
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * Send FCM token to server for the current user
     */
    private fun sendTokenToServer(token: String) {
        // TODO: Implement API call to send token to the backend
        try {
            Log.d(TAG, "Token sent to server")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send token to server", e)
        }
    }

    /**
     * Notification types for different visual styling
     */
    enum class NotificationType {
        DEFAULT,
        MATCH,
        SALE,
        PURCHASE,
        UNLOCK,
        WARNING,
        PAYMENT
    }
}
