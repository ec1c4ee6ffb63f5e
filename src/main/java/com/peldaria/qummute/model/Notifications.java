/*
 * Receives Firebase push callbacks, sets the launcher badge from a "badge" data field, and posts
 * events on the default EventBus so other code can react to new tokens, incoming notifications and
 * device registration results. Static helpers count how often the user was asked about
 * notifications in default shared preferences, check whether notifications are allowed, and send
 * the device token to the server for a logged-in user. registerDeviceForUser is asynchronous: its
 * outcome arrives only as a RegisteredDeviceForUserMessage or FailedToRegisterDeviceForUserMessage
 * post.
 */
package com.peldaria.qummute.model;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.peldaria.qummute.BuildConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

public class Notifications extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // Only an empty marker is posted and the token is not carried, so subscribers must get the
        // token some other way before calling registerDeviceForUser.
        EventBus.getDefault().post(new NewTokenReceivedMessage());
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (!remoteMessage.getData().isEmpty() && remoteMessage.getData().containsKey("badge")) {
            String badge = remoteMessage.getData().get("badge");

            // A non-numeric badge makes parseInt throw; the empty catch swallows it so
            // notificationReceived still runs for that message.
            try {
                if (badge != null) {
                    // For example "3" sets the badge to 3, while "-1" makes
                    // updateAppBadgeMessagesCount fall back to the unread message count.
                    int appBadge = Integer.parseInt(badge);

                    updateAppBadgeMessagesCount(this.getApplicationContext(), appBadge);
                }
            }
            catch (Exception ignore) {

            }
        }

        notificationReceived();
    }

    public void notificationReceived() {
        EventBus.getDefault().post(new NotificationReceivedMessage());
    }

    public static boolean askedToRegisterForNotifications(Context context) {
        if(notificationsEnabled(context)) {
            return true;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Returns true once the stored count passes 4, so after the fifth ask, or at once when
        // notifications are already enabled; a missing key counts as not asked.
        return sharedPref.contains("User Default Key Times Asked About Notifications") && sharedPref.getInt("User Default Key Times Asked About Notifications", 0) > 4;
    }

    public static void incrementNumberOfTimesAskedUser(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing key starts the count at 0, so the first call stores 1.
        int numberOfTimesAsked = 0;

        if (sharedPref.contains("User Default Key Times Asked About Notifications")) {
            numberOfTimesAsked = sharedPref.getInt("User Default Key Times Asked About Notifications", 0);
        }

        numberOfTimesAsked += 1;

        SharedPreferences.Editor editor = sharedPref.edit();

        // Changes are written with apply, which returns before the value reaches disk.
        if (editor != null) {
            editor.putInt("User Default Key Times Asked About Notifications", numberOfTimesAsked);
            editor.apply();
        }
    }

    public static boolean notificationsEnabled(Context context) {
        // On API 33 and later the POST_NOTIFICATIONS runtime permission decides; older versions
        // check whether notifications are turned on for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    public void updateAppBadgeMessagesCount(Context context, int messagesCount) {
        // Any negative count means the server gave no number, so the unread count from Messages is
        // shown instead.
        if(messagesCount <= -1) {
            messagesCount = Messages.get().getUnreadMessages();
        }

        ShortcutBadger.applyCount(context, messagesCount);
    }

    public static void registerDeviceForUser(Context context, String token) {
        User user = User.get(context);

        // When the user is logged out or the token is null or empty, nothing is sent and neither
        // result event is posted, so listeners waiting for one get nothing.
        if (user.isLoggedIn() && token != null && !token.isEmpty()) {
            WebService webService = new WebService(context.getApplicationContext());
            webService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String xml) {
                    register(true);
                }

                @Override
                public void onDownloadFailed(Exception ex) {
                    register(false);
                }

                private void register(boolean registered)
                {
                    if (registered) {
                        EventBus.getDefault().post(new RegisteredDeviceForUserMessage());
                    }
                    else {
                        EventBus.getDefault().post(new FailedToRegisterDeviceForUserMessage());
                    }
                }
            });

            Map<String, String> postData = new HashMap<String, String>();
            postData.put("client", String.valueOf(3));
            postData.put("token", token);
            postData.put("app_name", BuildConfig.APPLICATION_ID);

            webService.callQummuteWebservice("/member/v2/registerdevice", "POST", null, postData, null, false, null);
        }
    }

    /**
     * These marker classes have no fields; EventBus subscribers tell the events apart by type
     * alone.
     */
    public static class NewTokenReceivedMessage { }

    public static class NotificationReceivedMessage { }

    public static class FailedToRegisterDeviceForUserMessage { }

    public static class RegisteredDeviceForUserMessage { }

}
