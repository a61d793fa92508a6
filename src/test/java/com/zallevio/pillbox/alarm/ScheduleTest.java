package com.zallevio.pillbox.alarm;

import static com.zallevio.pillbox.Host.nowMinute;
import static com.zallevio.pillbox.Host.savePill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;

import com.zallevio.pillbox.Host;
import com.zallevio.pillbox.base.DbHelper;
import com.zallevio.pillbox.base.NextPill;
import com.zallevio.pillbox.base.Pill;
import com.zallevio.pillbox.base.Pill.LapseType;

import java.util.TimeZone;

import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private final DbHelper db = Host.db();
    private final long now = nowMinute();

    private void assertNext(Pill pill, int repetition, long minute) {
        NextPill next = db.getNextMedication(pill);
        assertEquals(pill.getName(), repetition, next.repetition);
        assertEquals(pill.getName(), minute * 60000, next.time.getMillis());
    }

    @Test
    public void nextViewGivesTheRepetitionStillToAnswer() {
        assertNext(savePill("first", now + 30, 1, LapseType.DAY, null), 0, now + 30);
        Pill answered = savePill("answered", now + 30, 1, LapseType.DAY, null);
        db.saveIntake(answered.getId(), 0, -5, true, null);
        assertNext(answered, 1, now + 30 + 1440);
        assertNext(savePill("missed over an hour ago", now - 90, 1, LapseType.DAY, null), 1, now - 90 + 1440);
        assertNext(savePill("due within the hour", now - 30, 1, LapseType.DAY, null), 0, now - 30);
        assertNext(savePill("ends on its day", now - 30, 1, LapseType.DAY, (int) ((now - 30) / 1440)), 0, now - 30);
        assertNull(db.getNextMedication(savePill("ended", now - 90, 1, LapseType.DAY, (int) ((now - 90) / 1440))));
    }

    @Test
    public void nextViewCountsEachLapseUnit() {
        assertNext(savePill("minutes", now - 1000, 45, LapseType.MINUTE, null), 21, now - 1000 + 21 * 45);
        assertNext(savePill("hours", now - 1000, 2, LapseType.HOUR, null), 8, now - 1000 + 8 * 120);
        assertNext(savePill("weeks", now - 3 * 10080 + 30, 1, LapseType.WEEK, null), 3, now + 30);
    }

    @Test
    public void alarmRingsAtTheEarliestPillAndIsCancelledWithoutOne() {
        PillAlarm alarm = new PillAlarm();
        savePill("later", now + 20, 1, LapseType.DAY, null);
        Pill sooner = savePill("sooner", now + 10, 1, LapseType.DAY, null);
        alarm.setNextAlarm(Host.app());

        assertEquals(sooner.getId(), db.getNextPillInTime().pill);
        ScheduledAlarm scheduled = Host.alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
        long wallClock = (now + 10) * 60000;
        assertEquals(wallClock - TimeZone.getDefault().getOffset(wallClock), scheduled.getTriggerAtMs());
        assertEquals(DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").print(wallClock), alarm.getAlarmTime());

        db.clear();
        alarm.setNextAlarm(Host.app());
        assertNull(Host.alarms().peekNextScheduledAlarm());
        assertNull(alarm.getAlarmTime());
    }

    @Test
    public void forcedAndPostponedAlarms() {
        PillAlarm alarm = new PillAlarm();
        savePill("pill", now + 10, 1, LapseType.DAY, null);
        long before = System.currentTimeMillis();
        alarm.setNextAlarmNow(Host.app());
        assertTrue(Host.alarms().peekNextScheduledAlarm().getTriggerAtMs() - before < 1000);

        alarm.setNextPostponedAlarm(Host.app());
        long postponed = Host.alarms().peekNextScheduledAlarm().getTriggerAtMs() - before;
        assertTrue(postponed >= 900000 && postponed < 901000);
    }
}
