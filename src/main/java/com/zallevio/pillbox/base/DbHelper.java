/*
 * Keeps the app's SQLite store of medications and their recorded intakes: it builds the schema on
 * first use, migrates older schemas step by step, and maps rows to Pill objects and back. Edits
 * are versioned: modifyMedication inserts a new row and points the old row's modified_id at it,
 * getMedications returns only rows whose modified_id is null, and removeMedication walks that
 * chain back to delete every version with its intakes. Due doses are read from a view named next
 * whose SQL the constructor loads from a raw resource, so that text must be in place before
 * onCreate, onUpgrade or recreate run. Each data method opens a database handle and closes it in
 * finally, turning SQLite errors into null, false or no effect, and logs a warning only when
 * Global.inDebugApk() is true.
 */
package com.zallevio.pillbox.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zallevio.pillbox.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Period;

public class DbHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as before;
	 * every migration there is gated by before < n, so a new schema change needs a new block and a
	 * higher value here.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "pillbox";
	
	/**
	 * Stored units: time holds minutes of the day (read back with Period.minutes), begin and end
	 * hold whole days counted from new DateTime(0), and type, color, dose_unit and lapse_type hold
	 * enum ordinals, so reordering those Pill enums changes the meaning of rows already saved. A
	 * null modified_id marks the current version of a medication.
	 */
	private static final String sqlCreateMedication =
		"CREATE TABLE medication ("+
			"id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"type INTEGER, "+
			"color INTEGER DEFAULT 0, "+
			"name TEXT, "+
			"dose REAL, "+
			"dose_unit INTEGER, "+
			"time INTEGER, "+
			"lapse INTEGER, "+
			"lapse_type INTEGER, "+
			"begin INTEGER, "+
			"end INTEGER, "+
			"modified_id INTEGER DEFAULT NULL, "+
			"created TIMESTAMP DEFAULT CURRENT_TIMESTAMP"+
		");";

	/**
	 * One row per recorded repetition of a medication; getHistory reads these columns by position,
	 * so their order here is relied upon.
	 */
	private static final String sqlCreateIntake =
		"CREATE TABLE intake ("+
			"id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"medication_id INTEGER, "+
			"repetition INTEGER, "+
		    "lapse INTEGER, "+
			"ack BOOLEAN, "+
			"postponed INTEGER, "+
			"FOREIGN KEY(medication_id) REFERENCES medication(id)"
		+ ");";

	private static final String sqlCreateIntakeIndex1 =
		"CREATE INDEX intake_medication ON intake(medication_id);";
	
	/**
	 * Makes a second intake for the same medication and repetition fail, which saveIntake reports
	 * as false.
	 */
	private static final String sqlCreateIntakeIndex2 =
		"CREATE UNIQUE INDEX intake_index ON intake(medication_id, repetition);";
	
	/**
	 * Not final because the constructor fills it from the next_view resource; it keeps its initial
	 * value if that read throws.
	 */
	private String sqlCreateNext = "";
		
	private static final String sqlRemoveMedication = "DROP TABLE medication;";
	
	private static final String sqlRemoveIntake = "DROP TABLE intake;";
	
	private static final String sqlRemoveNext = "DROP VIEW next;";
		
	/**
	 * Same statement as sqlCreateIntakeIndex1, kept separately for the version 3 migration.
	 */
	private static final String sqlAddIndexOnIntake = "CREATE INDEX intake_medication ON intake(medication_id);";
		
	private static final String sqlAddColorField = "ALTER TABLE medication ADD COLUMN color INTEGER DEFAULT 0;";
	
	/**
	 * Steps 1 to 4 rebuild the medication table, because SQLite's ALTER TABLE cannot change a
	 * column's type: rename, create with dose REAL, copy every row casting dose, then drop the
	 * copy.
	 */
	private static final String sqlChangeDoseToFloat1 = "ALTER TABLE medication RENAME TO medication_old;";
	private static final String sqlChangeDoseToFloat2 = "CREATE TABLE medication (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, color INTEGER DEFAULT 0, name TEXT, dose REAL, dose_unit INTEGER, time INTEGER, lapse INTEGER, lapse_type INTEGER, begin INTEGER, end INTEGER, modified_id INTEGER DEFAULT NULL, created TIMESTAMP DEFAULT CURRENT_TIMESTAMP);";
	/**
	 * Ids are copied explicitly so intake.medication_id and modified_id links keep pointing at the
	 * same medications after the rebuild.
	 */
	private static final String sqlChangeDoseToFloat3 = "INSERT INTO medication(id,type,color,name,dose,dose_unit,time,lapse,lapse_type,begin,end,modified_id,created) SELECT id,type,color,name,CAST(dose AS REAL),dose_unit,time,lapse,lapse_type,begin,end,modified_id,created FROM medication_old;";
	private static final String sqlChangeDoseToFloat4 = "DROP TABLE medication_old;";
		
	public DbHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		// read sqlCreateNext from file next_view
		try
		{
			InputStream is = context.getResources().openRawResource(R.raw.next_view);
			// available() is taken as the whole resource size and a single read fills the buffer;
			// bytes_read then bounds the string so only bytes actually read are decoded, using the
			// platform default charset.
			byte b[] = new byte[is.available()];
			int bytes_read = is.read(b);
		
			is.close();
			sqlCreateNext = new String(b,0,bytes_read);
		}
		catch (Exception e)
		{
			// Any failure here is only logged, leaving sqlCreateNext unchanged, so construction
			// itself never throws for a missing or unreadable resource.
			if (Global.inDebugApk())
				Log.w("DbHelper", e.getMessage());
		}
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try
		{
			// The statement sequence here is repeated in recreate, and the medication definition
			// again in sqlChangeDoseToFloat2, so a schema change must be made in all three places.
			// Because one try wraps every statement, a failure stops the remaining ones and is
			// only logged.
			if (db.isOpen() == true)
			{
				db.execSQL(sqlCreateMedication);
				db.execSQL(sqlCreateIntake);
				       
				db.execSQL(sqlCreateIntakeIndex1);
				db.execSQL(sqlCreateIntakeIndex2);
						
				db.execSQL(sqlCreateNext);
            }
		}
		catch(Exception e)
		{
			if (Global.inDebugApk())
				Log.w("onCreateDB", e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int before, int now) {
		// Migrations are cumulative and run in ascending order: a database at version 4 runs the
		// blocks for 5, 6 and 7, one at version 1 runs all six. Each block has its own try, so a
		// failing step is logged and the next block still runs; the view is rebuilt both here and
		// at version 7, so an upgrade from 1 rebuilds it twice.
		if (before < 2)
		{
			if (Global.inDebugApk())
				Log.w("onUpgrade", "Has to upgrade next view");
			try
			{
				db.execSQL(sqlRemoveNext);
				db.execSQL(sqlCreateNext);
			}
			catch (SQLiteException e)
			{
				if (Global.inDebugApk())
					Log.w("onUpgrade", e.getMessage());
			}
		}
		// Versions before 3 had no intake_medication index.
		if (before < 3)
		{
			if (Global.inDebugApk())
				Log.w("onUpgrade", "Has to upgrade index on intake(medication_id)");
			try
			{
				db.execSQL(sqlAddIndexOnIntake);
			}
			catch (SQLiteException e)
			{
				if (Global.inDebugApk())
					Log.w("onUpgrade", e.getMessage());
			}			
		}
		
		if (before < 4)
		{
			if (Global.inDebugApk())
				Log.w("onUpgrade", "Has to add color field");
			
			try
			{
				// Existing rows get color 0, which getMedications reads as Pill.Color ordinal 0.
				db.execSQL(sqlAddColorField);
			}
			catch (SQLiteException e)
			{
				if (Global.inDebugApk())
					Log.w("onUpgrade", e.getMessage());
			}			
		}
		
		if (before < 5)
		{
			if (Global.inDebugApk())
				Log.w("onUpgrade", "Has to solve some intake index warnings");
			
			try
			{
				// The unique index goes first: from versions before 3, intake_medication exists
				// already and makes the second statement fail.
				db.execSQL(sqlCreateIntakeIndex2);
				// When the index already exists this statement throws, but since it is the last
				// one in the block nothing after it is skipped.
				db.execSQL(sqlCreateIntakeIndex1);
			}
			catch (SQLiteException e)
			{
				if (Global.inDebugApk())
					Log.w("onUpgrade", e.getMessage());
			}			
		}
		
		// This block depends on the version 4 block having run first, because the INSERT ...
		// SELECT in step 3 names the color column.
		if (before < 6)
		{
			if (Global.inDebugApk())
				Log.w("onUpgrade", "Has to change dose to float");
			
			try
			{
				db.execSQL(sqlChangeDoseToFloat1);
				db.execSQL(sqlChangeDoseToFloat2);
				db.execSQL(sqlChangeDoseToFloat3);
				db.execSQL(sqlChangeDoseToFloat4);
			}
			catch (SQLiteException e)
			{
				if (Global.inDebugApk())
					Log.w("onUpgrade", e.getMessage());
			}
		}
		
		// Dropping and recreating the view picks up whatever SQL the current next_view resource
		// holds.
		if (before < 7)
		{
			if (Global.inDebugApk())
				Log.w("onUpgrade", "Has to upgrade next view");
			try
			{
				db.execSQL(sqlRemoveNext);
				db.execSQL(sqlCreateNext);
			}
			catch (SQLiteException e)
			{
				if (Global.inDebugApk())
					Log.w("onUpgrade", e.getMessage());
			}
		}
	}
	
	/**
	 * Removes all rows but keeps tables, indexes and view; AUTOINCREMENT counters survive a DELETE
	 * in SQLite, so new ids continue from the previous highest. Returns true only if both deletes
	 * ran.
	 */
	public boolean clear()
	{
		SQLiteDatabase db = null;
		String sqlClearMedication = "DELETE FROM medication";
		String sqlClearIntake = "DELETE FROM intake";
		boolean success = false;
		
		try
		{
			db = this.getWritableDatabase();
			
			if (db != null && db.isOpen())
			{
		        db.execSQL(sqlClearMedication);
		        db.execSQL(sqlClearIntake);
		        
		        success = true;
			}

		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("clear", e.getMessage());
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return success;
		
	}
	

	/**
	 * Drops and rebuilds the whole schema; if any DROP or CREATE throws, the remaining statements
	 * are skipped and false is returned.
	 */
	public boolean recreate()
	{
		SQLiteDatabase db = null;
		boolean success = false;
		
		try
		{
			db = this.getWritableDatabase();
			
			if (db != null && db.isOpen())
			{
		        db.execSQL(sqlRemoveMedication);
		        db.execSQL(sqlRemoveIntake);
		        db.execSQL(sqlRemoveNext);
		        
				db.execSQL(sqlCreateMedication);
				db.execSQL(sqlCreateIntake);
				       
				db.execSQL(sqlCreateIntakeIndex1);
				db.execSQL(sqlCreateIntakeIndex2);
						
				db.execSQL(sqlCreateNext);
				
		        success = true;
			}


		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("recreate", e.getMessage());
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return success;
		
	}
	
	/**
	 * Non-static inner class, so each instance also holds a reference to its DbHelper. The fields
	 * mirror one intake row as read by getHistory.
	 */
	public class HistoryPill
	{
		public Pill pill = null;
		public int repetition = 0;
		public int lapse = 0;
		public Boolean ack = null;
		public Integer postponed = null;
		
		public HistoryPill(Pill p) {
			this.pill = p;
		}
		
		public DateTime time()
		{
			// Scheduled moment of this repetition: begin plus the time of day plus repetition
			// lapse durations. For example, begin at midnight of day D, time 480 minutes and a
			// one-day lapse duration with repetition 3 give day D+3 at 08:00.
			return pill.getBegin().plus(pill.getTime().plus(pill.getLapseDuration().multipliedBy(repetition)));
		}
	}
	
	/**
	 * Returns only current versions (modified_id IS NULL), an empty list when there are none and
	 * null on an SQLite error.
	 */
	public List<Pill> getMedications()
	{
		List<Pill> medications = null;
			
		String sqlGetMedications =
			"SELECT id,type,color,name,dose,dose_unit,time,lapse,lapse_type,begin,end,modified_id,created FROM medication WHERE modified_id IS NULL;";
		
		SQLiteDatabase db = null;
		
		try
		{
			db = this.getReadableDatabase();
			if (db != null && db.isOpen())
			{
				Cursor c = db.rawQuery(sqlGetMedications, null);
				
				medications = new ArrayList<Pill>();
				if (c.moveToFirst())
				{
					do {
						// Columns map by position; modified_id (11) is skipped. Stored ordinals
						// must lie inside each enum's range, since values()[n] is indexed
						// directly. Days.days(n).getDays() is n itself, so a begin of 19000
						// becomes new DateTime(0).plusDays(19000). The created text must be in the
						// yyyy-mm-dd hh:mm:ss form Timestamp.valueOf parses, which is the form
						// CURRENT_TIMESTAMP writes.
						Pill p = new Pill(
								c.getInt(0),
								Pill.Type.values()[c.getInt(1)],
								Pill.Color.values()[c.getInt(2)],
								c.getString(3),
								c.getFloat(4),
								Pill.DoseType.values()[c.getInt(5)],
								Period.minutes(c.getInt(6)),
								c.getInt(7),
								Pill.LapseType.values()[c.getInt(8)],
								c.isNull(9) ? null : new DateTime(0).plusDays(Days.days(c.getInt(9)).getDays()),
								c.isNull(10) ? null : new DateTime(0).plusDays(Days.days(c.getInt(10)).getDays()),
								new DateTime(java.sql.Timestamp.valueOf(c.getString(12))));
						
						medications.add(p);	
						
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		catch (SQLiteException e)
		{
			medications = null;
			if (Global.inDebugApk())
				Log.w("getMedications", e.getMessage());
			
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return medications;
	}
	
	/**
	 * Looks up any version, including ones already replaced, since there is no modified_id filter;
	 * returns null when the id has no row or on an SQLite error.
	 */
	public Pill getMedication(int id)
	{
		Pill medication = null;
			
		String sqlGetMedication
			= "SELECT id,type,color,name,dose,dose_unit,time,lapse,lapse_type,begin,end,modified_id,created FROM medication WHERE id="+id;
		
		SQLiteDatabase db = null;
		
		try
		{
			db = this.getReadableDatabase();
			if (db != null && db.isOpen())
			{
				Cursor c = db.rawQuery(sqlGetMedication, null);
				if (c.moveToFirst())
				{
					medication = new Pill(
							c.getInt(0),
							Pill.Type.values()[c.getInt(1)],
							Pill.Color.values()[c.getInt(2)],
							c.getString(3),
							c.getFloat(4),
							Pill.DoseType.values()[c.getInt(5)],
							Period.minutes(c.getInt(6)),
							c.getInt(7),
							Pill.LapseType.values()[c.getInt(8)],
							c.isNull(9) ? null : new DateTime(0).plusDays(Days.days(c.getInt(9)).getDays()),
							c.isNull(10) ? null : new DateTime(0).plusDays(Days.days(c.getInt(10)).getDays()),
							new DateTime(java.sql.Timestamp.valueOf(c.getString(12))));
					
					
				}
				c.close();
			}
		}
		catch (SQLiteException e)
		{
			medication = null;
			if (Global.inDebugApk())
				Log.w("getMedication", e.getMessage());
			
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return medication;
	}
	
	
	public NextPill getNextPillInTime()
	{
		// Keeps rows of the next view whose time, stored in milliseconds, is at most 3600 seconds
		// before the current local time, then takes the earliest. With now at 10:00, a 09:30 row
		// gives 1800 and qualifies, while 08:30 gives 5400 and is dropped; future rows give
		// negative values and always qualify.
		String sqlGetNextPill = "SELECT * FROM next WHERE ((strftime('%s',datetime('now','localtime')))-(time/1000))<=3600 ORDER BY time LIMIT 1;"; 
		NextPill next_pill = null;
		SQLiteDatabase db = null;
		
		try
		{
			db = this.getReadableDatabase();
			if (db != null && db.isOpen())
			{
				Cursor c = db.rawQuery(sqlGetNextPill, null);
				if (c.moveToFirst())
				{
					next_pill = new NextPill();
					// View columns are read by position: 0 is the medication id, 1 the repetition,
					// 2 the time in milliseconds and 3 the postponed value, which may be null.
					next_pill.pill = c.getInt(0);
					// getMedication opens and closes its own handle through this helper while this
					// cursor is still in use.
					Pill the_pill = getMedication(next_pill.pill);
					next_pill.name = the_pill.toString();
					next_pill.name_only = the_pill.getName();
					next_pill.units_str = the_pill.getDoseString();
					
					next_pill.repetition = c.getInt(1);
					next_pill.time = new DateTime(c.getLong(2));
					next_pill.postponed = c.isNull(3) ? null : c.getInt(3);
				}
				c.close();
			}
		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("getNextPillInTime", e.getMessage());
			return null;
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return next_pill;
	}
	
	/**
	 * Same view read as getNextPillInTime but for one medication and without the time window; only
	 * name is filled, so name_only and units_str keep whatever NextPill starts with. Returns null
	 * when the view has no row for this id.
	 */
	public NextPill getNextMedication(Pill qpill)
	{
		String sqlGetNextPill = "SELECT * FROM next WHERE id="+qpill.getId();
		NextPill next_pill = null;
		SQLiteDatabase db = null;
		
		try
		{
			db = this.getReadableDatabase();
			if (db != null && db.isOpen())
			{
				Cursor c = db.rawQuery(sqlGetNextPill, null);
				if (c.moveToFirst())
				{
					next_pill = new NextPill();
					next_pill.pill = c.getInt(0);
					next_pill.name = qpill.toString();
					
					next_pill.repetition = c.getInt(1);
					next_pill.time = new DateTime(c.getLong(2));
					next_pill.postponed = c.isNull(3) ? null : c.getInt(3);
				}
				c.close();
			}
		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("getNextMedication", e.getMessage());
			return null;
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return next_pill;
	}
	
	/**
	 * Null ack or postponed are stored as SQL NULL. SQLiteDatabase.insert returns -1 instead of
	 * throwing on a constraint failure, so a duplicate medication and repetition pair yields
	 * false.
	 */
	public boolean saveIntake(int medication, int repetition, int lapse, Boolean ack, Integer postponed)
	{
		SQLiteDatabase db = null;
		boolean result = false;
		
		try
		{
			db = this.getWritableDatabase();
			if (db != null && db.isOpen())
			{
				ContentValues myValues = new ContentValues();
				myValues.put("medication_id", medication);
				myValues.put("repetition", repetition);
				myValues.put("lapse", lapse);
				myValues.put("ack", ack);
				myValues.put("postponed", postponed);
				
				result = db.insert("intake", null, myValues) != -1;
			}
		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("saveIntake", e.getMessage());
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return result;
	}
	
	
	public void removeMedication(int id)
	{
		SQLiteDatabase db = null;
		
		try
		{
			db = this.getWritableDatabase();
			if (db != null && db.isOpen())
			{
				// also delete the older versions that were replaced by this one
				int iter_id = id;
				// Each pass looks for the row whose modified_id equals iter_id, the version that
				// iter_id replaced, deletes it with its intakes and continues from it. For
				// versions 3, 7 and 12 linked 3 to 7 to 12, removeMedication(12) deletes 7, then
				// 3, finds no older one and stops. Only older versions are followed, never newer
				// ones.
				while (iter_id != -1)
				{
					Cursor c = db.rawQuery("SELECT id,type,color,name,dose,dose_unit,time,lapse,lapse_type,begin,end,modified_id,created FROM medication WHERE modified_id="+iter_id, null);
					
					if (c.moveToFirst() == true)
					{
						iter_id = c.getInt(0);
						db.execSQL("DELETE FROM intake WHERE medication_id="+iter_id);
						db.execSQL("DELETE FROM medication WHERE id="+iter_id);
					}
					else
						iter_id = -1;
					
					c.close();			
				}
				
				// The requested version itself goes last, after the loop has cleared the chain
				// behind it.
				db.execSQL("DELETE FROM intake WHERE medication_id="+id);
				db.execSQL("DELETE FROM medication WHERE id="+id);
			}
		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("removeMedication", e.getMessage());
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
	}
	
	/**
	 * Reads only the intakes of this exact version, not those saved under earlier versions of the
	 * same medication. Returns an empty list when there are none and null on an SQLite error.
	 */
	public List<HistoryPill> getHistory(Pill pill)
	{
		SQLiteDatabase db = null;
		String sql = "SELECT * FROM intake WHERE medication_id="+Integer.toString(pill.getId());
		List<HistoryPill> history = null;
		try
		{
			db = this.getReadableDatabase();
			if (db != null && db.isOpen())
			{
				Cursor c = db.rawQuery(sql, null);
				history = new ArrayList<DbHelper.HistoryPill>();
				if (c.moveToFirst())
				{
					do {
						HistoryPill hp = new HistoryPill(pill);
						// SELECT * columns are read by position: 2 repetition, 3 lapse, 4 ack (1
						// means true), 5 postponed.
						hp.repetition = c.getInt(2);
						hp.lapse = c.getInt(3);
						hp.ack = c.isNull(4)?null:(c.getInt(4)==1);
						hp.postponed = c.isNull(5)?null:c.getInt(5);
					
						history.add(hp);
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		catch (SQLiteException e)
		{
			history = null;
			if (Global.inDebugApk())
				Log.w("getHistory", e.getMessage());
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		return history;
	}
	
	/**
	 * Writes the Pill's current values as a new row rather than updating in place, so intakes
	 * saved under the old id stay attached to the old version.
	 */
	public void modifyMedication(Pill medication)
	{
		SQLiteDatabase db = null;
		
		try
		{
			db = this.getWritableDatabase();
			if (db != null && db.isOpen())
			{
				ContentValues myValues = new ContentValues();
				
				myValues.put("type", medication.getType().ordinal());
				myValues.put("color", medication.getColor().ordinal());
				myValues.put("name", medication.getName());
				myValues.put("dose", medication.getDose());
				myValues.put("dose_unit", medication.getDoseType().ordinal());
				// toStandardMinutes folds hours into minutes, so Period.hours(8) is stored as 480.
				myValues.put("time", medication.getTime().toStandardMinutes().getMinutes());
				
				myValues.put("lapse", medication.getLapse());
				myValues.put("lapse_type", medication.getLapseType().ordinal());

				if (medication.getBegin() != null)
					myValues.put("begin", Days.daysBetween(new DateTime(0),medication.getBegin()).getDays());
				else
					myValues.put("begin", (Integer)null);
				
				if (medication.getEnd() != null)
					myValues.put("end", Days.daysBetween(new DateTime(0),medication.getEnd()).getDays());
				else
					myValues.put("end", (Integer)null);
				
				int new_id = (int)db.insert("medication", null, myValues);

				// The creation date is set on the object directly rather than read back from the
				// row's CURRENT_TIMESTAMP default.
				medication.setCreationDate(Global.nowAsUtc());
				
				// the old row is kept and linked to the new version
				db.execSQL("UPDATE medication SET modified_id="+new_id+" WHERE id="+medication.getId());
				
				// Must come after the UPDATE above, which still needs getId() to return the old
				// id.
				medication.setId(new_id);
			}
		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("modifyMedication", e.getMessage());
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
	}
	
	/**
	 * Uses the same column mapping as modifyMedication; the generated id and a creation time are
	 * written back onto the passed Pill.
	 */
	public boolean saveNewMedication(Pill medication)
	{
		SQLiteDatabase db = null;
		boolean result = false;
		
		try
		{
			db = this.getWritableDatabase();
			if (db != null && db.isOpen())
			{
				ContentValues myValues = new ContentValues();
				
				myValues.put("type", medication.getType().ordinal());
				myValues.put("name", medication.getName());
				myValues.put("color", medication.getColor().ordinal());				
				myValues.put("dose", medication.getDose());
				myValues.put("dose_unit", medication.getDoseType().ordinal());
				myValues.put("time", medication.getTime().toStandardMinutes().getMinutes());
				
				myValues.put("lapse", medication.getLapse());
				myValues.put("lapse_type", medication.getLapseType().ordinal());

				if (medication.getBegin() != null)
					myValues.put("begin", Days.daysBetween(new DateTime(0),medication.getBegin()).getDays());
				else
					myValues.put("begin", (Integer)null);
				
				if (medication.getEnd() != null)
					myValues.put("end", Days.daysBetween(new DateTime(0),medication.getEnd()).getDays());
				else
					myValues.put("end", (Integer)null);
				
				medication.setId((int)db.insert("medication", null, myValues));
				medication.setCreationDate(Global.nowAsUtc());		
				
				result = true;
			}
		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("saveNewMedication", e.getMessage());
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return result;
	}
	
	
	/**
	 * Replaces all data with three sample medications starting today and a set of intakes.
	 * days_since is today's day count from the epoch, the unit the begin column holds, and time
	 * 480, 490 and 500 are minutes of the day, so 08:00, 08:10 and 08:20.
	 */
	public boolean addSampleMedications()
	{
		SQLiteDatabase db = null;
		boolean result = false;
		
		try
		{
			db = this.getWritableDatabase();
			if (db != null && db.isOpen())
			{
				db.execSQL("DELETE FROM medication");
				db.execSQL("DELETE FROM intake");
				
				int days_since = Days.daysBetween(new DateTime(0), new DateTime()).getDays();

				// One ContentValues is reused; each put replaces the previous value for its key,
				// so every insert gets exactly the values listed before it.
				ContentValues v = new ContentValues();
				v.put("type", 1);
				v.put("color", 1);
				v.put("name", "Zicam");
				v.put("dose", 2);
				v.put("dose_unit",1);
				v.put("time", 480);
				v.put("lapse", 30);
				v.put("lapse_type", 0);
				v.put("begin", days_since);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
				
				v.put("type", 1);
				v.put("color", 2);
				v.put("name", "Tylenol");
				// Given as a string, but the dose column's REAL affinity stores it as a number.
				v.put("dose", "325");
				v.put("dose_unit", 1);
				v.put("time", 490);
				v.put("lapse", 30);
				v.put("lapse_type", 0);
				v.put("begin", days_since);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
				
				v.put("type", 0);
				v.put("color", 3);
				v.put("name", "Aspirin");
				v.put("dose", "500");
				v.put("dose_unit", 1);
				v.put("time", 500);
				v.put("lapse", 30);
				v.put("lapse_type", 0);
				v.put("begin", days_since);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
		
				// rand.nextInt(10) - 5 yields lapses from -5 to 4.
				Random rand = new Random();
								
				for (int i = 0; i < 5; i++)
				{
					ContentValues w = new ContentValues();
					
					// Intakes name medication ids 1 and 2 directly rather than using the ids
					// returned by the inserts above.
					w.put("medication_id", 1);
					w.put("repetition", i);
					w.put("lapse", rand.nextInt(10)-5);
					w.put("ack", true);
					w.put("postponed", false);
					
					db.insert("intake", null, w);
					
					w.put("medication_id", 2);
					w.put("repetition", i);
					w.put("lapse", rand.nextInt(10)-5);
					w.put("ack", true);
					w.put("postponed", false);
					
					db.insert("intake", null, w);
					
					// Every iteration uses repetition 3 here, so after the first such row the
					// later ones hit the unique index; insert then returns -1 without throwing and
					// the loop goes on.
					w.put("medication_id", 1);
					w.put("repetition", 3);
					w.put("lapse", rand.nextInt(10)-5);
					w.put("ack", true);
					w.put("postponed", false);
					
					db.insert("intake", null, w);
					
				}
				
				result = true;
			}
		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("addSampleMedications", e.getMessage());
			result = false;
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return result;
	}
	
	/**
	 * Replaces all data with three rows that share name, time 480 and lapse settings; the first
	 * has dose 100 and the others 125, and their begin days are today, tomorrow and the day after.
	 */
	public boolean addSampleMedicationsEutirox100()
	{
		SQLiteDatabase db = null;
		boolean result = false;
		
		try
		{
			db = this.getWritableDatabase();
			if (db != null && db.isOpen())
			{
				db.execSQL("DELETE FROM medication");
				db.execSQL("DELETE FROM intake");
				
				int days_since = Days.daysBetween(new DateTime(0), new DateTime()).getDays();

				ContentValues v = new ContentValues();
				v.put("type", 0);
				v.put("color", 0);
				v.put("name", "Eutirox");
				v.put("dose", 100);
				v.put("dose_unit",1);
				v.put("time", 480);
				v.put("lapse", 3);
				v.put("lapse_type", 2);
				v.put("begin", days_since);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
				
				v.put("type", 0);
				v.put("color", 0);
				v.put("name", "Eutirox");
				v.put("dose", "125");
				v.put("dose_unit", 1);
				v.put("time", 480);
				v.put("lapse", 3);
				v.put("lapse_type", 2);
				v.put("begin", days_since + 1);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
				
				v.put("type", 0);
				v.put("color", 0);
				v.put("name", "Eutirox");
				v.put("dose", "125");
				v.put("dose_unit", 1);
				v.put("time", 480);
				v.put("lapse", 3);
				v.put("lapse_type", 2);
				v.put("begin", days_since + 2);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
				
				result = true;
			}
		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("addSampleMedEutirox100", e.getMessage());
			result = false;
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return result;
	}
	
	/**
	 * Same three rows as addSampleMedicationsEutirox100, but with begin days shifted one earlier:
	 * yesterday, today and tomorrow.
	 */
	public boolean addSampleMedicationsEutirox125()
	{
		SQLiteDatabase db = null;
		boolean result = false;
		
		try
		{
			db = this.getWritableDatabase();
			if (db != null && db.isOpen())
			{
				db.execSQL("DELETE FROM medication");
				db.execSQL("DELETE FROM intake");
				
				int days_since = Days.daysBetween(new DateTime(0), new DateTime()).getDays();

				ContentValues v = new ContentValues();
				v.put("type", 0);
				v.put("color", 0);
				v.put("name", "Eutirox");
				v.put("dose", 100);
				v.put("dose_unit",1);
				v.put("time", 480);
				v.put("lapse", 3);
				v.put("lapse_type", 2);
				v.put("begin", days_since - 1);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
				
				v.put("type", 0);
				v.put("color", 0);
				v.put("name", "Eutirox");
				v.put("dose", "125");
				v.put("dose_unit", 1);
				v.put("time", 480);
				v.put("lapse", 3);
				v.put("lapse_type", 2);
				v.put("begin", days_since);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
				
				v.put("type", 0);
				v.put("color", 0);
				v.put("name", "Eutirox");
				v.put("dose", "125");
				v.put("dose_unit", 1);
				v.put("time", 480);
				v.put("lapse", 3);
				v.put("lapse_type", 2);
				v.put("begin", days_since + 1);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
				
				result = true;
			}
		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("addSampleMedEutirox125", e.getMessage());
			result = false;
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return result;
	}
	
	/**
	 * Same three rows again, shifted two days earlier: begin days two days ago, yesterday and
	 * today.
	 */
	public boolean addSampleMedicationsEutirox125_2()
	{
		SQLiteDatabase db = null;
		boolean result = false;
		
		try
		{
			db = this.getWritableDatabase();
			if (db != null && db.isOpen())
			{
				db.execSQL("DELETE FROM medication");
				db.execSQL("DELETE FROM intake");
				
				int days_since = Days.daysBetween(new DateTime(0), new DateTime()).getDays();

				ContentValues v = new ContentValues();
				v.put("type", 0);
				v.put("color", 0);
				v.put("name", "Eutirox");
				v.put("dose", 100);
				v.put("dose_unit",1);
				v.put("time", 480);
				v.put("lapse", 3);
				v.put("lapse_type", 2);
				v.put("begin", days_since - 2);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
				
				v.put("type", 0);
				v.put("color", 0);
				v.put("name", "Eutirox");
				v.put("dose", "125");
				v.put("dose_unit", 1);
				v.put("time", 480);
				v.put("lapse", 3);
				v.put("lapse_type", 2);
				v.put("begin", days_since - 1);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
				
				v.put("type", 0);
				v.put("color", 0);
				v.put("name", "Eutirox");
				v.put("dose", "125");
				v.put("dose_unit", 1);
				v.put("time", 480);
				v.put("lapse", 3);
				v.put("lapse_type", 2);
				v.put("begin", days_since);
				v.put("end", (Integer)null);
				db.insert("medication", null, v);
				
				result = true;
			}
		}
		catch (SQLiteException e)
		{
			if (Global.inDebugApk())
				Log.w("addSampleMedEutirox125", e.getMessage());
			result = false;
		} 
		finally
		{
			if (db != null)
				db.close();
		}
		
		return result;
	}
	
}
