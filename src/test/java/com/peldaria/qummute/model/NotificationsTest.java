/*
 * Robolectric tests for Notifications that judge its behaviour from the events it posts on the
 * default EventBus and from what reaches a local stub server. Each test instance registers itself
 * on the bus in its constructor and queues every event it receives. nextEvent waits up to ten
 * seconds for the next event. logIn stores a session and the stub server's address under the
 * preference keys that User and WebService read. tearDown unregisters from the bus and stops the
 * server.
 */
package com.peldaria.qummute.model;

import static com.peldaria.qummute.model.Notifications.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.peldaria.qummute.stubs.QummuteWebService;

import java.util.*;
import java.util.concurrent.*;

import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * A blocking queue, because events may be posted from WebService's worker thread rather than
     * the test thread.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh queue, service and
     * server.
     */
    private final Notifications notifications = Robolectric.buildService(Notifications.class).create().get();
    private final QummuteWebService server = new QummuteWebService();

    public NotificationsTest() throws Exception {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    private Class<?> nextEvent() throws InterruptedException {
        // If nothing arrives, poll returns null and getClass throws, so the test fails instead of
        // hanging.
        return events.poll(10, TimeUnit.SECONDS).getClass();
    }

    private void logIn(String session) {
        // commit writes synchronously, so the values are visible to the next call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("User Default Key Session", session)
                .putString("User Default Key Webservice URL", server.getAddress()).commit();
    }

    @Test
    public void newTokenPostsNewTokenReceived() throws Exception {
        // This package name comes back later as the app_name field of the registered device.
        assertEquals("com.peldaria.commutepa", app.getPackageName());
        notifications.onNewToken("token-1");
        assertEquals(NewTokenReceivedMessage.class, nextEvent());
    }

    @Test
    public void pushSetsTheBadgeAndPostsNotificationReceived() throws Exception {
        ShadowBuild.setManufacturer("VIVO");
        ComponentName main = new ComponentName(app, "com.peldaria.qummute.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        // Three pushes produce only two badge broadcasts, 3 and then 7. So one invalid badge falls
        // back to this unread count and the other sends none, yet every push posts
        // NotificationReceivedMessage.
        Messages.get().setUnreadMessages(7);
        for (String badge : new String[] {"3", "-1", "many"}) {
            notifications.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").addData("badge", badge).build());
            assertEquals(NotificationReceivedMessage.class, nextEvent());
        }
        assertEquals(List.of(3, 7), shadowOf(app).getBroadcastIntents().stream()
                .map(intent -> intent.getIntExtra("notificationNum", 0)).toList());
    }

    @Test
    public void notificationsEnabledOnceThePermissionIsGranted() {
        // Granting POST_NOTIFICATIONS makes notifications enabled and also counts as having asked.
        assertFalse(notificationsEnabled(app));
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(notificationsEnabled(app));
        assertTrue(askedToRegisterForNotifications(app));
    }

    @Test
    public void askedAfterTheFifthAsk() {
        // Four asks are not enough; the fifth makes askedToRegisterForNotifications true.
        for (int i = 0; i < 4; i++) {
            incrementNumberOfTimesAskedUser(app);
        }
        assertFalse(askedToRegisterForNotifications(app));
        incrementNumberOfTimesAskedUser(app);
        assertTrue(askedToRegisterForNotifications(app));
    }

    @Test
    public void registerDeviceFilesTheTokenUnderTheUserOnly() throws Exception {
        logIn(null);
        registerDeviceForUser(app, "token-1");
        logIn("member-42");
        registerDeviceForUser(app, "");
        registerDeviceForUser(app, null);
        // A missing session, an empty token and a null token each post nothing within one second.
        assertNull(events.poll(1, TimeUnit.SECONDS));

        registerDeviceForUser(app, "token-1");
        assertEquals(RegisteredDeviceForUserMessage.class, nextEvent());
        // The stub files the form under the cookie's session value, with client fixed at 3.
        assertEquals(Map.of("member-42", Map.of("client", "3", "token", "token-1", "app_name", "com.peldaria.commutepa")),
                server.devices);

        // With the server stopped the connection fails, which posts the failure event.
        server.stop();
        registerDeviceForUser(app, "token-1");
        assertEquals(FailedToRegisterDeviceForUserMessage.class, nextEvent());
    }
}
