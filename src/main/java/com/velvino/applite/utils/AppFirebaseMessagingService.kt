/*
 * Turns incoming FCM data messages into notifications and uploads refreshed FCM tokens to a
 * registration URL. onMessageReceived reads message, story_image and url from the data map. A url
 * becomes a PendingIntent to DeeplinkActivity. A story_image is first loaded as a Bitmap with
 * Glide, then one of the two image builders posts the notification, and the text builder takes
 * over if the load fails. Each builder posts nothing for a null or empty message, makes sure the
 * default channel exists, and uses one ID both as the notification ID and as the PendingIntent
 * request code. onNewToken hands the token to an asynchronous Retrofit call whose outcome is only
 * logged.
 */
package com.velvino.applite.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velvino.applite.AppliteApplication
import com.velvino.applite.CloudMessaging
import com.velvino.applite.R
import com.velvino.applite.io.RetrofitInstance
import com.velvino.applite.ui.DeeplinkActivity
import com.velvino.applite.ui.SplashActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * The platform calls onMessageReceived for incoming messages and onNewToken when the registration
 * token changes.
 */
class AppFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when FCM Message received
     */

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("From: %s", remoteMessage.from)

        // Handle data payload
        val message = remoteMessage.data["message"]
        // Values are trimmed, so a value made only of spaces counts as empty in the checks below.
        val storyImage = remoteMessage.data["story_image"]?.trim()
        val url = remoteMessage.data["url"]?.trim()

        // This one value names the notification and is the request code of its PendingIntents, so
        // a later message with a different ID adds a new notification rather than replacing this
        // one.
        val notificationID = getRandomNumber(99999, 99)
        // Pending intent for opening the item page
        val pendingDetailIntent: PendingIntent? = url.takeIf { !it.isNullOrEmpty() }?.let {
            // The PendingIntent is built only for a non-empty url. A null or blank url leaves it
            // null, and a tap then opens SplashActivity.
            getDetailIntent(notificationID, it)
        }

        // Without an image, the text notification is posted at once. With an image, nothing is
        // posted until the download ends, and a failed download posts the text alone.
        if (storyImage.isNullOrEmpty()) {
            // Posts synchronously, before onMessageReceived returns.
            sendNotification(notificationID, message, pendingDetailIntent)
        } else {
            // Returns at once. Posting happens later in a Glide callback, so onMessageReceived can
            // finish before any notification exists.
            downloadBitmapForNotification(
                notificationID,
                message,
                storyImage,
                "false",
                pendingDetailIntent
            )
        }
    }

    /**
     * The notification with the image is posted from onResourceReady. If the download fails, the
     * text notification is posted instead.
     */
    private fun downloadBitmapForNotification(
        notificationId: Int,
        message: String?,
        imageUri: String?,
        notPromo: String,
        pendingDetailIntent: PendingIntent?
    ) {
        // Glide is bound to the service context. The no-argument CustomTarget requests the image
        // at its original size.
        GlideApp.with(this)
            .asBitmap()
            .load(imageUri)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Image success path: the bitmap goes into RemoteViews through one of two
                    // builders.
                    Timber.d("Image for notification downloaded")
                    // The match ignores case. It picks the layouts that add a time stamp and leave
                    // out the decorated style.
                    if (Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)) {
                        sendNotificationXiaomi(
                            notificationId,
                            message,
                            resource,
                            pendingDetailIntent
                        )
                    } else {
                        sendNotification(
                            notificationId,
                            message,
                            resource,
                            pendingDetailIntent
                        )
                    }
                }

                // Empty because the bitmap is handed on inside onResourceReady and this target
                // keeps no reference to it.
                override fun onLoadCleared(placeholder: Drawable?) {}
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    Timber.d("Image for notification download failed")
                    // A failed download still yields a text-only notification with the same ID and
                    // tap target, so the message is not lost.
                    sendNotification(notificationId, message, pendingDetailIntent)
                }
            })
    }

    /**
     * Create and show a notification with an image containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(
        id: Int,
        messageBody: String?,
        image: Bitmap,
        pendingDetailIntent: PendingIntent?
    ) {
        // A null or empty message posts nothing, even though an image was downloaded.
        if (messageBody.isNullOrEmpty()) {
            return
        }

        val intent = Intent(this, SplashActivity::class.java)
        // CLEAR_TOP finishes any activities above an existing SplashActivity in the task instead
        // of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this intent fire only once. The request code id keeps it apart from
        // the intents of other notifications.
        val pendingIntent = PendingIntent.getActivity(
            this, id,
            intent, PendingIntent.FLAG_ONE_SHOT
        )

        val channelId = getString(R.string.default_channel_id)
        // The channel must exist before the builder posts to it on Android O and later.
        createChannel(channelId)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // The expanded view shows the text and the image, while the collapsed view below shows
        // only the text.
        val notificationLayoutExpanded = RemoteViews(packageName, R.layout.notification_expanded)
        notificationLayoutExpanded.setTextViewText(R.id.content_text, messageBody)
        notificationLayoutExpanded.setImageViewBitmap(R.id.notification_img, image)

        val notificationLayout = RemoteViews(packageName, R.layout.notification_collapsed)
        notificationLayout.setTextViewText(R.id.content_text, messageBody)

        // The Splash content intent is only a default. DecoratedCustomViewStyle wraps the custom
        // views in the system header and actions.
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_n_small_icon)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setSound(defaultSoundUri)
            .setCustomContentView(notificationLayout)
            .setCustomBigContentView(notificationLayoutExpanded)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))

        if (pendingDetailIntent != null) {
            // Replaces the Splash intent, because the last setContentIntent call wins.
            notificationBuilder.setContentIntent(pendingDetailIntent)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel already exists after createChannel. Registering the same ID again keeps its
        // name, and the importance set earlier is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Default Channel", NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        // Posting again with an ID that is already showing replaces that notification.
        notificationManager.notify(id, notificationBuilder.build())
    }

    /**
     * Follows the same flow as the other image variant, with its own layouts, a posting time in
     * the expanded view and no decorated style.
     */
    private fun sendNotificationXiaomi(
        id: Int,
        messageBody: String?,
        image: Bitmap,
        pendingDetailIntent: PendingIntent?
    ) {
        if (messageBody.isNullOrEmpty()) {
            return
        }

        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this, id,
            intent, PendingIntent.FLAG_ONE_SHOT
        )

        val channelId = getString(R.string.default_channel_id)
        createChannel(channelId)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationLayoutExpanded =
            RemoteViews(packageName, R.layout.notification_expanded_xiaomi)
        notificationLayoutExpanded.setTextViewText(R.id.content_text, messageBody)
        // Uses the posting time in the default locale. For example, 14:05 formats as 2:05 PM in an
        // English locale.
        notificationLayoutExpanded.setTextViewText(
            R.id.notification_date,
            SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
        )
        notificationLayoutExpanded.setImageViewBitmap(R.id.notification_img, image)

        val notificationLayout = RemoteViews(packageName, R.layout.notification_collapsed_xiaomi)
        notificationLayout.setTextViewText(R.id.content_text, messageBody)

        // No setStyle is called here, so the custom views are not wrapped by
        // DecoratedCustomViewStyle.
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_n_small_icon)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setSound(defaultSoundUri)
            .setCustomContentView(notificationLayout)
            .setCustomBigContentView(notificationLayoutExpanded)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))

        if (pendingDetailIntent != null) {
            // The detail intent wins over the Splash intent here as well.
            notificationBuilder.setContentIntent(pendingDetailIntent)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Repeats the channel registration from the other variants, once for every notification
        // posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Default Channel", NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(id, notificationBuilder.build())
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(id: Int, messageBody: String?, pendingDetailIntent: PendingIntent?) {
        // An empty message yields no notification, even when a detail url was sent.
        if (messageBody.isNullOrEmpty()) {
            return
        }

        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this, id,
            intent, PendingIntent.FLAG_ONE_SHOT
        )


        val channelId = getString(R.string.default_channel_id)
        createChannel(channelId)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)


        // BigTextStyle lets a message longer than one line expand in full.
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_n_small_icon)
            .setContentText(messageBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))

        if (pendingDetailIntent != null) {
            // The detail intent, when present, replaces the Splash tap target.
            notificationBuilder.setContentIntent(pendingDetailIntent)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Default Channel", NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(id, notificationBuilder.build())
    }

    /**
     * Returns a one-shot PendingIntent that opens DeeplinkActivity with the extras nid (the
     * notification ID) and url.
     */
    private fun getDetailIntent(id: Int, url: String): PendingIntent {
        // Create an intent opening the url in DeeplinkActivity
        val intent = Intent(this, DeeplinkActivity::class.java)
        // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing DeeplinkActivity
        // through onNewIntent instead of creating another instance.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("nid", id)
        intent.putExtra("url", url)
        // Uses the same request code as the Splash intent but targets a different component, so
        // the two PendingIntents stay distinct.
        return PendingIntent.getActivity(
            this,
            id, intent, PendingIntent.FLAG_ONE_SHOT
        )
    }

    /**
     * Below Android O channels do not exist, so this does nothing there.
     */
    private fun createChannel(channelId: String) {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A channel is created only when none exists with this ID.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                val channel =
                    NotificationChannel(
                        channelId,
                        "Default Channel", NotificationManager.IMPORTANCE_HIGH
                    )
                // The no-badge setting applies only when the channel is first created, because an
                // existing channel skips this branch.
                channel.setShowBadge(false)
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Called when the FCM registration token is refreshed.
     *
     * token The new token.
     */
    override fun onNewToken(token: String) {
        // Runs whenever FCM issues a new token, including the first one.
        Timber.d("Refreshed token: %s", token)

        // Send the new token to the server.
        try {
            // Any Exception here is recorded in Crashlytics and not rethrown, so a failed upload
            // does not stop the service. Both catch branches do the same thing.
            sendRegistrationToServer(token)
        } catch (e: UninitializedPropertyAccessException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Persist token to server.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String) {
        val app = AppliteApplication.instance
        val tokenUrl = app.config.getTokenRegisterUrl()
        // An empty registration URL from config means no token is uploaded.
        if (tokenUrl.isEmpty()) {
            return
        }

        // The package name and version are fixed strings sent with every registration, not read
        // from the build.
        val pn = "com.velvino.gadgets"

        val service = RetrofitInstance.getRetrofitInstance()
        // Sends the URL, the fixed package name, the token, the production environment, the
        // register value and the app version.
        val call = service.sendFCMRegistration(
            tokenUrl,
            pn,
            token,
            CloudMessaging.ENVIRONMENT_PROD,
            CloudMessaging.REGISTER_VALUE,
            "3.1.6" // App version
        )
        // enqueue runs the request off the calling thread and returns at once. Neither callback
        // retries.
        call.enqueue(object : Callback<Unit> {
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                // Retrofit calls onResponse for any HTTP reply, whatever its status code.
                Timber.d("FCM: sent registration successfully %s", token)
            }

            override fun onFailure(call: Call<Unit>, t: Throwable) {
                // Reached on network or conversion errors. The throwable is logged first, then the
                // token.
                Timber.d(t)
                Timber.d("FCM: send registration failed %s", token)
            }
        })
    }
}
