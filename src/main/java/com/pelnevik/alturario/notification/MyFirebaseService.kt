/*
 * Handles Firebase Cloud Messaging callbacks. For a message with a data payload, it reads three
 * notification fields and opens NotificationActivity with them, started from the service. A
 * refreshed registration token goes to AlturaRioApplication to be stored.
 */
package com.pelnevik.alturario.notification

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelnevik.alturario.AlturaRioApplication
import com.pelnevik.alturario.NotificationActivity

class MyFirebaseService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The !! throws if the message has no sender.
        var from = remoteMessage.from!!

        Log.d("NOTI", "From: ${from}")

        // Check if message contains a data payload.
         if (remoteMessage.data.isNotEmpty()) {
            Log.d("NOTI", "Message data payload: ${remoteMessage.data}")

            var extraData = remoteMessage.data
            // A missing key yields null, which handleNow passes on unchanged.
            val msg = extraData["Notif.msg"]
            val date = extraData["Notif.date"]
            val type = extraData["Notif.type"]

            handleNow(msg, date, type)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("NOTI", "Refreshed token: ${token}")
        (application as AlturaRioApplication).setNotificationToken(token)
    }

    fun handleNow(msg: String?, date: String?, type: String?) {
        val intent = NotificationActivity.getIntent(this, msg, date, type)
        startActivity(intent)
    }
}
