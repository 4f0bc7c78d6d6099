/*
 * Exercises local notification scheduling by calling SEASDKManagerJava and VS.Companion directly,
 * then reading what they left in Robolectric's AlarmManager shadow. alarmFor finds a scheduled
 * alarm by the identifier extra in its saved PendingIntent. field, assertTime, assertAt and
 * assertWithin read the trigger time back through a Calendar in the default time zone. Firing an
 * alarm by hand and draining the looper lets the tests see the posted notification, which is keyed
 * by the identifier's hashCode, and follow its content intent through to the result listener.
 */
package vn.garritia.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selvilia.moonlit.SEASDKManagerJava;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import vn.garritia.sdk.VS;
import vn.garritia.sdk.testing.SdkFixture;

/** Local notifications: scheduling rules, cancelling, the notification and its tap (281). */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

    /**
     * Millisecond spans for comparing trigger and interval values; DAY works out to 86,400,000.
     */
    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    @Rule
    public SdkFixture sdk = new SdkFixture();

    private Activity game;
    private AlarmManager alarms;

    @Before
    public void start() {
        // Runs before every test, so the SDK is initialised and sdk.results records callbacks.
        game = sdk.startGame();
        alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void unityCountdownPostsTheNotificationAndItsTapReportsItsId281() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the game's launcher Activity, which a tap on the notification opens
        ComponentName launcher = new ComponentName(app, Activity.class);
        // Registering an Activity with MAIN and LAUNCHER gives the package a launch intent to
        // resolve, which the notification tap is expected to open.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        long before = System.currentTimeMillis();
        // A 90-second countdown; the trigger is bracketed between before + 90,000 and now + 90,000
        // ms because the clock moves during scheduling, and an interval of 0 means it does not
        // repeat.
        new SEASDKManagerJava(game).OnAddLocalPushCountdownOnce("energy", "Energy full", "sub", "Come back and play", 90);
        ScheduledAlarm alarm = alarmFor("energy");
        assertTrue(alarm.getTriggerAtMs() >= before + 90_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 90_000);
        assertEquals(0, alarm.getIntervalMs());

        // a second one shown after it must not take over its tap
        VS.Companion.doAddLocalPushCountdownOnce(game, "reward", "Daily reward", "", "Claim it", 30);
        // Energy is fired first, so reward's notification is the more recent one when energy's is
        // tapped.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(alarms).fireAlarm(alarmFor("reward"));
        sdk.idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under the identifier's hashCode, which is how the test finds
        // energy's.
        Notification shown = shadowOf(nm).getNotification("energy".hashCode());
        assertEquals("Energy full", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", shown.extras.getString(Notification.EXTRA_TEXT));

        // Sending the content intent starts the launcher; building that Activity from the tap
        // intent is what makes the SDK report the identifier.
        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, tap.getComponent());
        Robolectric.buildActivity(Activity.class, tap).setup();
        // The data names energy, showing that reward's later notification did not overwrite the
        // earlier tap target.
        assertEquals("{identifier: energy}", sdk.awaitResult(VS.REQUEST_OPEN_NOTIFY_ONESIGNAL).data);
    }

    @Test
    public void unityTimingCallsScheduleTheTimesTheyName() {
        SEASDKManagerJava unity = new SEASDKManagerJava(game);
        // minute, hour, day, month (1-12), year
        unity.OnAddLocalPushTimingOnce("once", "t", "b", "x", 30, 10, 15, 3, 2035);
        // The call passes month 3 and the trigger lands in Calendar.MARCH, whose value is 2, so
        // the 1-12 month is shifted to Calendar's 0-11.
        assertAt(alarmFor("once"), 2035, Calendar.MARCH, 15, 10, 30);
        assertEquals(0, alarmFor("once").getIntervalMs());

        unity.OnAddLocalPushTimingRepeatDay("day", "t", "b", "x", 1, 8, 45);
        assertTime(alarmFor("day"), 8, 45);
        // The daily alarm repeats every DAY, that is, every 86,400,000 ms.
        assertEquals(DAY, alarmFor("day").getIntervalMs());

        unity.OnAddLocalPushTimingRepeatWeek("week", "t", "b", "x", Calendar.MONDAY, 9, 15, 0);
        assertTime(alarmFor("week"), 9, 15);
        assertEquals(Calendar.MONDAY, field(alarmFor("week"), Calendar.DAY_OF_WEEK));

        unity.OnAddLocalPushTimingRepeatMonth("month", "t", "b", "x", 1, 5, 20, 10, 0, 0);
        assertTime(alarmFor("month"), 20, 10);
        // The trigger lands on day 5 at 20:10, as the asserts show.
        assertEquals(5, field(alarmFor("month"), Calendar.DAY_OF_MONTH));
    }

    @Test
    public void repeatDayComesNextAtThatTimeOfDayAndEveryDayAfter() {
        // Five minutes ago today: that time has passed, so the alarm has to come at the same hour
        // and minute tomorrow, within one DAY of now.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -5);
        VS.Companion.doAddLocalPushTimingRepeatDay(game, "past", "t", "s", "b",
                past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), 0);
        ScheduledAlarm alarm = alarmFor("past");
        assertTime(alarm, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        assertWithin(alarm, DAY);
        assertEquals(DAY, alarm.getIntervalMs());
    }

    @Test
    public void repeatWeekComesOnTheAskedWeekdayWithinAWeek() {
        // Calendar.SUNDAY is 1 and SATURDAY is 7, so all seven weekdays are tried, each under its
        // own identifier so the alarms stay apart.
        for (int weekday = Calendar.SUNDAY; weekday <= Calendar.SATURDAY; weekday++) {
            VS.Companion.doAddLocalPushTimingRepeatWeek(game, "w" + weekday, "t", "s", "b", weekday, 7, 0, 0);
            ScheduledAlarm alarm = alarmFor("w" + weekday);
            assertEquals(weekday, field(alarm, Calendar.DAY_OF_WEEK));
            assertTime(alarm, 7, 0);
            // Whatever today is, the next 7:00 on the asked weekday is at most seven days away,
            // and it repeats every 7 * DAY.
            assertWithin(alarm, 7 * DAY);
            assertEquals(7 * DAY, alarm.getIntervalMs());
        }
    }

    @Test
    public void repeatMonthTakesTheDayOfMonthFirstAndComesWithinAMonth() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Day 1 and today (capped at 28 so the day exists in every month); at 00:01 both have
        // usually passed, so the alarm moves into next month yet stays within 31 days.
        int[] days = {1, Math.min(today, 28)};
        for (int day : days) {
            // week and weekday are given too; the day of month wins
            VS.Companion.doAddLocalPushTimingRepeatMonth(game, "m" + day, "t", "s", "b", day, 2, Calendar.FRIDAY, 0, 1, 0);
            ScheduledAlarm alarm = alarmFor("m" + day);
            assertEquals(day, field(alarm, Calendar.DAY_OF_MONTH));
            assertTime(alarm, 0, 1);
            assertWithin(alarm, 31 * DAY);
            // The repeat interval is a fixed 30 days, not a calendar month.
            assertEquals(30 * DAY, alarm.getIntervalMs());
        }
    }

    @Test
    public void repeatMonthByWeekThatHasPassedKeepsItsWeekdayNextMonth() {
        // this week's weekday of today, at midnight, has passed: the reminder moves to next month
        Calendar today = Calendar.getInstance();
        // No day of month is given, so week and weekday pick the date: today's week and weekday at
        // 00:00:00.
        VS.Companion.doAddLocalPushTimingRepeatMonth(game, "week-form", "t", "s", "b", null,
                today.get(Calendar.WEEK_OF_MONTH), today.get(Calendar.DAY_OF_WEEK), 0, 0, 0);
        ScheduledAlarm alarm = alarmFor("week-form");
        assertEquals(today.get(Calendar.DAY_OF_WEEK), field(alarm, Calendar.DAY_OF_WEEK));
        assertTime(alarm, 0, 0);
        // The trigger must lie in the future even though the named moment this month has passed.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void repeatMonthByWeekFiresAndComesNextOnItsWeekdayNextMonth() throws Exception {
        Calendar at = Calendar.getInstance();
        // One second ahead, so the first trigger is due almost at once and the test can wait for
        // it.
        at.add(Calendar.SECOND, 1);
        VS.Companion.doAddLocalPushTimingRepeatMonth(game, "monthly", "t", "s", "b", null, at.get(Calendar.WEEK_OF_MONTH),
                at.get(Calendar.DAY_OF_WEEK), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND));
        ScheduledAlarm first = alarmFor("monthly");
        // its time comes and it fires
        Thread.sleep(Math.max(0, first.getTriggerAtMs() - System.currentTimeMillis()) + 50);
        shadowOf(alarms).fireAlarm(first);
        sdk.idle();

        ScheduledAlarm alarm = alarmFor("monthly");
        // After the fire the alarm may hold either a new future trigger or the old one with an
        // interval; if the trigger is past, adding intervalMs gives the coming occurrence.
        long next = alarm.getTriggerAtMs() > System.currentTimeMillis() ? alarm.getTriggerAtMs()
                : alarm.getTriggerAtMs() + alarm.getIntervalMs();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(next);
        assertEquals(at.get(Calendar.DAY_OF_WEEK), c.get(Calendar.DAY_OF_WEEK));
        // More than 20 days after the first trigger rules out a weekly or same-month repeat.
        assertTrue("next month", next > first.getTriggerAtMs() + 20 * DAY);
    }

    @Test
    public void onceInThePastMovesToNextYearAndCountdownRepeatKeepsItsSpacing() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -2);
        // Milliseconds are zeroed so the expected instant can be compared exactly; a past one-off
        // moves forward by exactly one year.
        past.set(Calendar.MILLISECOND, 0);
        VS.Companion.doAddLocalPushTimingOnce(game, "date", "t", "s", "b", past.getTime());
        Calendar next = (Calendar) past.clone();
        next.add(Calendar.YEAR, 1);
        assertEquals(next.getTimeInMillis(), alarmFor("date").getTriggerAtMs());

        VS.Companion.doAddLocalPushTimingOnce(game, "fields", "t", "s", "b", past.get(Calendar.YEAR),
                past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH), past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        // The same past moment given as fields; only the year is checked, since the fields carry
        // no seconds.
        assertEquals(past.get(Calendar.YEAR) + 1, field(alarmFor("fields"), Calendar.YEAR));

        long before = System.currentTimeMillis();
        VS.Companion.doAddLocalPushCountdownRepeat(game, "every", "t", "s", "b", 600);
        ScheduledAlarm every = alarmFor("every");
        // 600 seconds become an interval of 600,000 ms, and the first trigger is one interval from
        // now.
        assertEquals(600_000, every.getIntervalMs());
        assertTrue(every.getTriggerAtMs() >= before + 600_000);
    }

    @Test
    public void removeCancelsByIdAndRemoveAllCancelsTheRest() {
        SEASDKManagerJava unity = new SEASDKManagerJava(game);
        unity.OnAddLocalPushCountdownOnce("a", "t", "s", "b", 60);
        unity.OnAddLocalPushCountdownRepeat("b", "t", "s", "b", 60);
        unity.OnAddLocalPushCountdownOnce("c", "t", "s", "b", 60);
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing a first puts its notification on show, so the removal can be checked against both
        // the alarm and the visible notification.
        shadowOf(alarms).fireAlarm(alarmFor("a"));
        sdk.idle();
        assertNotNull(shadowOf(nm).getNotification("a".hashCode()));

        unity.OnRemoveLocalPush("a");
        assertNull(alarmFor("a"));
        assertNull("shown notification withdrawn", shadowOf(nm).getNotification("a".hashCode()));
        // b, the repeating countdown, is still scheduled after a is removed; removeAll then clears
        // b and c.
        assertNotNull(alarmFor("b"));

        unity.OnRemoveAllLocalPush();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void nothingIsScheduledWhileNotificationsAreOff() {
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications disabled in the shadow, neither the countdown nor the daily timing
        // may schedule anything.
        shadowOf(nm).setNotificationsEnabled(false);
        new SEASDKManagerJava(game).OnAddLocalPushCountdownOnce("off", "t", "s", "b", 60);
        VS.Companion.doAddLocalPushTimingRepeatDay(game, "off2", "t", "s", "b", 8, 0, 0);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    private ScheduledAlarm alarmFor(String identifier) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm's PendingIntent keeps the Intent it was made from, and its identifier
            // extra tells the alarms apart; null when none matches, which the removal test relies
            // on.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (identifier.equals(intent.getStringExtra("identifier"))) {
                return alarm;
            }
        }
        return null;
    }

    private static int field(ScheduledAlarm alarm, int field) {
        Calendar c = Calendar.getInstance();
        // Reads the field in the default time zone, the same Calendar the tests use to build
        // expected values.
        c.setTimeInMillis(alarm.getTriggerAtMs());
        return c.get(field);
    }

    private static void assertTime(ScheduledAlarm alarm, int hour, int minute) {
        assertEquals(hour, field(alarm, Calendar.HOUR_OF_DAY));
        assertEquals(minute, field(alarm, Calendar.MINUTE));
        // Expects triggers on a whole minute.
        assertEquals(0, field(alarm, Calendar.SECOND));
    }

    /**
     * Compares to the second: dividing by 1000 and multiplying back drops the milliseconds, so a
     * trigger ending in 123,456 ms is compared as 123,000.
     */
    private static void assertAt(ScheduledAlarm alarm, int year, int month, int day, int hour, int minute) {
        // the trigger keeps the millisecond of the moment it was set
        assertEquals(new Date(new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis()),
                new Date(alarm.getTriggerAtMs() / 1000 * 1000));
    }

    private static void assertWithin(ScheduledAlarm alarm, long span) {
        long now = System.currentTimeMillis();
        // Strictly after now and at most now + span; the tests pass DAY, 7 * DAY or 31 * DAY.
        assertTrue("after now", alarm.getTriggerAtMs() > now);
        assertTrue("within " + span + " ms", alarm.getTriggerAtMs() <= now + span);
    }
}
