/*
 * Tests AppNotification and NotificationService together. The game asks for a service start, and
 * deliverStartedService() plays the host's part by passing each recorded intent to one
 * Robolectric-built service. EngineShadows.sFireTime supplies the fire time for the notifications
 * added next. The service checks its entries in passes: waitUntilSeen() reads the service's
 * private map to find the pass that first saw an entry, and due entries are posted to the
 * NotificationManager after that. The last test calls getNotifyCalendar directly with chosen
 * current and last-pass times.
 */
package com.norvera.kworld.androiddrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elsavex.indonesiamyth.GameActivity;
import com.elsavex.indonesiamyth.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class NotificationTest extends EngineTestBase {
    private ServiceController<NotificationService> mService;
    private int mStartId;

    @After
    public void stopService() {
        // Only tests that built the service have one to destroy.
        if (mService != null) {
            mService.destroy();
        }
    }

    /** The host's part: the service the game started gets the intent. */
    private void deliverStartedService() {
        // Polls until the app has asked to start a service, then takes that intent off the queue,
        // so the next call waits for a new request.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (mService == null) {
            // The service is built once and reused, so its entries persist across intents.
            mService = Robolectric.buildService(NotificationService.class).create();
        }
        // Each start gets a fresh id, counting up from 1.
        mService.withIntent(intent).startCommand(0, ++mStartId);
    }

    /** Waits for the service's pass that first sees the entry; a due entry fires on a later pass. */
    @SuppressWarnings("unchecked")
    private void waitUntilSeen(int id) throws Exception {
        // Reflection fetches the private entry map once, and later changes to it are seen through
        // that same instance.
        Field field = NotificationService.class.getDeclaredField("mNotificationInfos");
        field.setAccessible(true);
        Map<Integer, NotificationInfo> infos = (Map<Integer, NotificationInfo>) field.get(mService.get());
        waitUntil(() -> infos.get(id) != null && infos.get(id).mIsTicked);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aNotificationDueNowIsPostedOnTheNextPassAndCanBeRemoved() throws Exception {
        AppNotification appNotification = mActivity.mAppNotification;
        appNotification.setEnable(true);
        deliverStartedService();
        // With this fire time the entry is due at once, yet it is posted only on a pass after the
        // one that first sees it.
        EngineShadows.sFireTime = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        int id = appNotification.addNotification(true, "Your energy is full", 1);
        deliverStartedService();
        waitUntilSeen(id);

        waitUntil(() -> shadowOf(notificationManager()).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notificationManager()).getNotification(id);
        assertNotNull(notification);
        // The posted notification carries the app name as title, the given text and the launcher
        // icon, and its content intent opens GameActivity.
        assertEquals(mActivity.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals("Your energy is full", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());

        // Removal also goes through a service start, and once that start is handled the
        // notification is gone.
        appNotification.removeNotification(id);
        deliverStartedService();
        assertNull(shadowOf(notificationManager()).getNotification(id));
    }

    @Test
    public void anExactTimeAlreadyPastFiresAndClearRemovesEverything() {
        AppNotification appNotification = mActivity.mAppNotification;
        appNotification.setEnable(true);
        deliverStartedService();
        // A fixed time in the past with no repeat still fires, because it is already due when
        // first handled.
        EngineShadows.sFireTime = new int[]{2020, 1, 2, 3, 4, 5, -1, NotificationInfo.FireRepeatType.FRT_NO.ordinal()};
        int id = appNotification.addNotification(true, "Happy new year", 0);
        deliverStartedService();
        waitUntil(() -> shadowOf(notificationManager()).getNotification(id) != null);

        // removeNotifications clears every posted notification once the service handles the
        // intent. After notifications are disabled, addNotification refuses with -1.
        appNotification.removeNotifications();
        deliverStartedService();
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        appNotification.setEnable(false);
        assertEquals(-1, appNotification.addNotification(true, "off", 0));
    }

    @Test
    public void aPerSecondNotificationFiresOnEveryPassAfterTheFirst() throws Exception {
        AppNotification appNotification = mActivity.mAppNotification;
        appNotification.setEnable(true);
        deliverStartedService();
        EngineShadows.sFireTime = new int[]{0, 0, 0, 0, 0, 0, -1, NotificationInfo.FireRepeatType.FRT_SECOND.ordinal()};
        int id = appNotification.addNotification(true, "Tick", 0);
        deliverStartedService();
        waitUntilSeen(id);
        waitUntil(() -> shadowOf(notificationManager()).getNotification(id) != null);
        // The cancelled notification is posted again on a later pass, since it repeats every
        // second.
        notificationManager().cancel(id);
        waitUntil(() -> shadowOf(notificationManager()).getNotification(id) != null);
    }

    private static Calendar at(int year, int month, int day, int hour, int minute, int second) {
        // GregorianCalendar counts months from 0, so at() takes months 1 to 12 and subtracts one.
        return new GregorianCalendar(year, month - 1, day, hour, minute, second);
    }

    @Test
    public void repeatingNotificationsFireAtTheirTimeOncePerPeriodAndNeverOnTheFirstPassOnceItPassed()
            throws Exception {
        mService = Robolectric.buildService(NotificationService.class).create();
        NotificationService service = mService.get();
        Field lastCalendar = NotificationService.class.getDeclaredField("mLastCalendar");
        lastCalendar.setAccessible(true);
        // ahead is 20 s before the 10:20:30 target and passed is 20 s after it, both on the target
        // day.
        Calendar ahead = at(2026, 6, 15, 10, 20, 10);
        Calendar target = at(2026, 6, 15, 10, 20, 30);
        Calendar passed = at(2026, 6, 15, 10, 20, 50);
        // Each row pairs a repeat type with a last-pass time 5 s before the start of the current
        // period: the minute, hour, day, month or year that contains the target.
        Object[][] periods = {
                {NotificationInfo.FireRepeatType.FRT_MINIUTE, at(2026, 6, 15, 10, 19, 55)},
                {NotificationInfo.FireRepeatType.FRT_HOUR, at(2026, 6, 15, 9, 59, 55)},
                {NotificationInfo.FireRepeatType.FRT_DAY, at(2026, 6, 14, 23, 59, 55)},
                {NotificationInfo.FireRepeatType.FRT_MONTH, at(2026, 5, 31, 23, 59, 55)},
                {NotificationInfo.FireRepeatType.FRT_YEAR, at(2025, 12, 31, 23, 59, 55)},
        };
        for (Object[] period : periods) {
            String type = period[0].toString();
            NotificationInfo ni = new NotificationInfo();
            ni.mFireRepeatType = ((NotificationInfo.FireRepeatType) period[0]).ordinal();
            ni.mFireMonth = 6;
            ni.mFireDay = 15;
            ni.mFireHour = 10;
            ni.mFireMinute = 20;
            ni.mFireSecond = 30;

            // Before the target, every repeat type returns the target itself as the next fire
            // time.
            assertEquals(type, target.getTimeInMillis(), service.getNotifyCalendar(ahead, ni).getTimeInMillis());
            // Once the target has passed and the entry is not yet ticked, the call returns null,
            // so an entry first seen after its time does not fire.
            assertNull(type, service.getNotifyCalendar(passed, ni));

            ni.mIsTicked = true;
            // The last pass at 10:20:45 was already after the target, so this period's firing is
            // over and nothing is returned.
            lastCalendar.set(service, at(2026, 6, 15, 10, 20, 45));
            assertNull(type, service.getNotifyCalendar(passed, ni));
            lastCalendar.set(service, period[1]);
            // With the last pass before the period began, the target fell between the two passes.
            // The call therefore fires now and returns the current time.
            assertEquals(type, passed.getTimeInMillis(), service.getNotifyCalendar(passed, ni).getTimeInMillis());
        }
    }
}
