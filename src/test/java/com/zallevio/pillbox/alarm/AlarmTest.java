package com.zallevio.pillbox.alarm;

import static com.zallevio.pillbox.Host.app;
import static com.zallevio.pillbox.Host.nowMinute;
import static com.zallevio.pillbox.Host.savePill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.zallevio.pillbox.Host;
import com.zallevio.pillbox.base.DbHelper;
import com.zallevio.pillbox.base.Pill;
import com.zallevio.pillbox.base.Pill.LapseType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final DbHelper db = Host.db();
    private Pill pill;
    private PillService service;
    private int told;
    private ActivityController<AndroidFeedback> screen;

    /** The Pebble phone app's state: a watch is connected. */
    public static class ConnectedWatch extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"connected"});
            cursor.addRow(new Object[] {1});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void dueTenMinutesAgo() {
        // The device's notification sound, as a device has it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("content://settings/system/notification_sound")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        pill = savePill("Aspirin", nowMinute() - 10, 1, LapseType.DAY, null);
        service = Host.startPillService();
        ((PillService.LocalBinder) service.onBind(null)).setListener(() -> told++);
    }

    /** The alarm fires: PillAlarm, then AndroidFeedbackService, then the AndroidFeedback screen. */
    private AndroidFeedback ring() {
        shadowOf(app()).clearStartedServices();
        new PillAlarm().onReceive(app(), new Intent(app(), PillAlarm.class));
        Intent wakeful = shadowOf(app()).getNextStartedService();
        assertEquals(AndroidFeedbackService.class.getName(), wakeful.getComponent().getClassName());
        AndroidFeedbackService feedbackService = Robolectric.buildService(AndroidFeedbackService.class, wakeful).create().get();
        feedbackService.onHandleIntent(wakeful);
        screen = Robolectric.buildActivity(AndroidFeedback.class, shadowOf(app()).getNextStartedActivity()).setup();
        Host.idle();
        return screen.get();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private DbHelper.HistoryPill answer(int button) {
        AndroidFeedback feedback = ring();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertTrue(feedback.isFinishing());
        assertEquals(1, told);
        List<DbHelper.HistoryPill> history = db.getHistory(pill);
        return history.isEmpty() ? null : history.get(0);
    }

    @Test
    public void alarmShowsTheNotificationAndTheDialog() {
        ring();
        Notification notification = notification();
        assertEquals("Time for your medication", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Take Aspirin (2 units) now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, notification.defaults);
        assertEquals("Take Aspirin (2 units) now", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void comingBackToThePromptKeepsItsOneDialogForTheAnswer() {
        ring();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        screen.stop().restart().start();
        Host.idle();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notificationFollowsThePreferences() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notifications_new_medication_vibrate", false).commit();
        ring();
        assertEquals(Notification.DEFAULT_LIGHTS, notification().defaults);

        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notifications_new_medication", false).commit();
        ring();
        assertNull(notification());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void acceptSavesTheIntakeAndSetsTheNextAlarm() {
        DbHelper.HistoryPill intake = answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(intake.ack);
        assertEquals(0, intake.repetition);
        assertTrue(intake.lapse >= 10 && intake.lapse <= 11);
        assertNull(intake.postponed);
        assertEquals(1, service.getNextPill().repetition);
        assertNull(notification());
    }

    @Test
    public void declineSavesTheIntakeAsNotTaken() {
        DbHelper.HistoryPill intake = answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(intake.ack);
        assertEquals(1, service.getNextPill().repetition);
        assertNull(notification());
    }

    @Test
    public void postponeRingsAgainInFifteenMinutesAndCountsIt() {
        long before = System.currentTimeMillis();
        assertNull(answer(DialogInterface.BUTTON_NEUTRAL));
        long after = Host.alarms().peekNextScheduledAlarm().getTriggerAtMs() - before;
        assertTrue(after >= 900000 && after < 901000);

        ring();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        told = 0;
        DbHelper.HistoryPill intake = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, (int) intake.postponed);
        assertEquals(0, intake.repetition);
    }

    // The watch, played by the broadcasts that PebbleKit reads and sends.

    private static void fromWatch(String action, int transactionId, Integer command) {
        Intent intent = new Intent(action).putExtra("uuid", new UUID(0, 0)).putExtra("transaction_id", transactionId);
        if (command != null) {
            PebbleDictionary data = new PebbleDictionary();
            data.addUint8(0, command.byteValue());
            intent.putExtra("msg_data", data.toJsonString());
        }
        app().sendBroadcast(intent);
        Host.idle();
    }

    private static List<Intent> toWatch(String action) {
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private static PebbleDictionary reply() throws JSONException {
        List<Intent> sent = toWatch("com.getpebble.action.app.SEND");
        return PebbleDictionary.fromJson(sent.get(sent.size() - 1).getStringExtra("msg_data"));
    }

    @Test
    public void watchGetsTheNextPillAndAnswers() throws JSONException {
        Robolectric.setupContentProvider(ConnectedWatch.class, "com.getpebble.android.provider");
        AndroidFeedback feedback = ring();
        assertEquals(1, toWatch("com.getpebble.action.app.START").size());
        assertNull(notification());

        fromWatch("com.getpebble.action.app.RECEIVE", 7, 1);
        assertEquals(7, toWatch("com.getpebble.action.app.ACK").get(0).getIntExtra("transaction_id", -1));
        PebbleDictionary reply = reply();
        assertEquals(2, (long) reply.getUnsignedIntegerAsLong(0));
        assertEquals("Aspirin", reply.getString(1));
        assertEquals("2 units", reply.getString(2));
        assertTrue(reply.getInteger(3) <= -9 && reply.getInteger(3) >= -10);

        fromWatch("com.getpebble.action.app.RECEIVE", 8, 3);
        assertTrue(db.getHistory(pill).get(0).ack);
        assertTrue(feedback.isFinishing());
        assertEquals(1, told);
    }

    @Test
    public void watchRepliesClampTheMinutesAndSayWhenThePillboxIsEmpty() throws JSONException {
        service.getNextPill().time = service.getNextPill().time.minusMinutes(200);
        fromWatch("com.getpebble.action.app.RECEIVE", 1, 1);
        assertEquals(-128, (long) reply().getInteger(3));
        service.getNextPill().time = service.getNextPill().time.plusMinutes(600);
        fromWatch("com.getpebble.action.app.RECEIVE", 2, 1);
        assertEquals(127, (long) reply().getInteger(3));

        db.clear();
        service.updateNextAlarm();
        fromWatch("com.getpebble.action.app.RECEIVE", 3, 1);
        assertEquals("Empty pillbox", reply().getString(1));
        assertNull(reply().getUnsignedIntegerAsLong(0));
    }

    @Test
    public void nackResendsUpToTheRetryLimitAndAckForgets() {
        fromWatch("com.getpebble.action.app.RECEIVE", 1, 1);
        for (int i = 0; i < 1001; i++) {
            fromWatch("com.getpebble.action.app.RECEIVE_NACK", 0, null);
        }
        assertEquals(1 + 1000, toWatch("com.getpebble.action.app.SEND").size());

        fromWatch("com.getpebble.action.app.RECEIVE", 2, 1);
        fromWatch("com.getpebble.action.app.RECEIVE_ACK", 1, null);
        fromWatch("com.getpebble.action.app.RECEIVE_NACK", 1, null);
        assertEquals(1 + 1000 + 1, toWatch("com.getpebble.action.app.SEND").size());
    }
}
