package com.zallevio.pillbox.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallevio.pillbox.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    private final DbHelper db = Host.db();

    private static List<String> column(SQLiteDatabase sql, String query, int column) {
        List<String> values = new ArrayList<String>();
        Cursor c = sql.rawQuery(query, null);
        while (c.moveToNext()) {
            values.add(c.getString(column));
        }
        c.close();
        return values;
    }

    @Test
    public void upgradeFromVersionOneKeepsRowsAndEndsWithTheCurrentSchema() {
        long first = Host.nowMinute() + 30;
        SQLiteDatabase old = Host.app().openOrCreateDatabase("pillbox", 0, null);
        old.execSQL("CREATE TABLE medication (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, name TEXT, dose INTEGER, dose_unit INTEGER, time INTEGER, lapse INTEGER, lapse_type INTEGER, begin INTEGER, end INTEGER, modified_id INTEGER DEFAULT NULL, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        old.execSQL("CREATE TABLE intake (id INTEGER PRIMARY KEY AUTOINCREMENT, medication_id INTEGER, repetition INTEGER, lapse INTEGER, ack BOOLEAN, postponed INTEGER)");
        old.execSQL("CREATE VIEW next AS SELECT id, 0 AS repetition, 0 AS time, NULL AS postponed FROM medication");
        old.execSQL("INSERT INTO medication (type, name, dose, dose_unit, time, lapse, lapse_type, begin) VALUES (1, 'Old', 2, 1, ?, 1, 2, ?)",
                new Object[] {first % 1440, first / 1440});
        old.execSQL("INSERT INTO intake (medication_id, repetition, lapse, ack) VALUES (1, 0, 3, 1)");
        old.setVersion(1);
        old.close();

        Pill pill = db.getMedications().get(0);
        assertEquals("Old (2mg)", pill.toString());
        assertEquals(Pill.Color.WHITE, pill.getColor());
        assertEquals(1, db.getHistory(pill).size());
        assertEquals(1, db.getNextMedication(pill).repetition);
        db.saveIntake(pill.getId(), 0, 0, true, null);
        assertEquals(1, db.getHistory(pill).size());

        SQLiteDatabase sql = db.getReadableDatabase();
        assertTrue(column(sql, "PRAGMA table_info(medication)", 1).contains("color"));
        assertEquals("REAL", column(sql, "SELECT type FROM pragma_table_info('medication') WHERE name = 'dose'", 0).get(0));
        assertTrue(column(sql, "SELECT name FROM sqlite_master WHERE type = 'index'", 0).containsAll(List.of("intake_index", "intake_medication")));
        sql.close();
    }

    @Test
    public void upkeepClearsRecreatesAndLoadsSamples() {
        assertTrue(db.getMedications().isEmpty());
        assertTrue(db.addSampleMedications());
        assertEquals(3, db.getMedications().size());
        assertEquals(5, db.getHistory(db.getMedication(1)).size());

        assertTrue(db.clear());
        assertTrue(db.getMedications().isEmpty());
        assertTrue(db.getHistory(new Pill(1, null, null, null, 0, null, null, 0, null, null, null, null)).isEmpty());

        assertTrue(db.addSampleMedicationsEutirox100());
        assertTrue(db.recreate());
        assertTrue(db.getMedications().isEmpty());
        assertTrue(db.addSampleMedicationsEutirox125());
        assertEquals(3, db.getMedications().size());
        assertTrue(db.addSampleMedicationsEutirox125_2());
        assertEquals(Host.day((int) (Host.nowMinute() / 1440) - 2), db.getMedications().get(0).getBegin());
        assertEquals(4, db.getMedications().get(0).getId());
    }
}
