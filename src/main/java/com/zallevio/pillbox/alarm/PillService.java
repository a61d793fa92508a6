/*
 * A sticky service that owns the PillAlarm and PebbleFeedback. AndroidFeedback binds to it through
 * LocalBinder, and each start command reschedules the alarm. The onOption handlers are where
 * answers from the dialog (onpebble false) or the watch (true) arrive. Accept and decline record
 * the intake with its delay, reload and reschedule the next dose, close whichever feedback is
 * active, clear notifications and notify the bound listener. Postpone increments the cached dose's
 * postponed count and sets a short delayed alarm without writing to the database.
 */
package com.zallevio.pillbox.alarm;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zallevio.pillbox.base.DbHelper;
import com.zallevio.pillbox.base.Global;
import com.zallevio.pillbox.base.NextPill;

import org.joda.time.Minutes;

public class PillService extends Service {
    // Binder given to clients
    private final LocalBinder mBinder = new LocalBinder();

    // Servicios
    PebbleFeedback pf = null;
    /**
     * Non-null only from AndroidFeedback's connection until an answer; it decides whether closing
     * goes through the activity or straight to the watch.
     */
    AndroidFeedback af = null;

    PillAlarm alarm = new PillAlarm();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
    	pf = new PebbleFeedback(this);
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY lets the system restart the service after it is killed; each restart
        // reschedules from the database.
        alarm.setNextAlarm(getApplication().getApplicationContext());

        return START_STICKY;
    }

    
    public class LocalBinder extends Binder {
    	/**
    	 * Single listener; a later setListener call replaces the earlier one.
    	 */
    	BoundServiceListener mListener;
    			
    	public PillService getService() {
            return PillService.this;
        }
    	
    	public void setListener(BoundServiceListener l) {
    		mListener = l;
    	}
    }
    
    public interface BoundServiceListener {
    	public void changesInService();
    }
    
    public void setAndroidFeedback(AndroidFeedback p_af) {
        af = p_af;
    }

    public void forceNextAlarm() {
        alarm.setNextAlarmNow(getApplication().getApplicationContext());
    }

    public void updateNextAlarm() {
    	alarm.setNextAlarm(getApplication().getApplicationContext());
    }
    
    /**
     * Returns PillAlarm's static cache, which is shared with the watch handler.
     */
    public NextPill getNextPill() {
    	return alarm.getNextPill();
    }
    
    /**
     * Requires a cached dose. The lapse is positive when the answer is late: a dose due at 08:00
     * answered at 08:20 gives 20. The intake is saved before updateNextAlarm reloads next_pill
     * from the database.
     */
    public void onOptionOk(boolean onpebble) {
        DbHelper db = new DbHelper(PillService.this);
        NextPill np = alarm.getNextPill();
        int id = np.pill;
        int repetition = np.repetition;
        int lapse_minutes = Minutes.minutesBetween(np.time, Global.nowAsUtc()).getMinutes();
        db.saveIntake(id, repetition, lapse_minutes, true, np.postponed);

        if (onpebble) {
			Global.sendAnalyticsEvent("pebble", "medication", "accept");
		} else {
			Global.sendAnalyticsEvent("dialog", "medication", "accept");
		}

        updateNextAlarm();

        // The activity's Stop also closes the watch app, so the else branch only covers answers
        // given with no activity registered.
        if (af != null) {
            af.Stop();
            af = null;
        } else {
            pf.Stop();
        }
        
        NotificationManager mNotificationManager =
        	    (NotificationManager)getApplication().getApplicationContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // cancelAll removes notification id 0 posted by AndroidFeedback along with any other
        // notifications of this app.
        mNotificationManager.cancelAll();
        
        if (mBinder.mListener != null) {
        	mBinder.mListener.changesInService();
		}
    }

    /**
     * Same sequence as onOptionOk, but the intake is saved with the taken flag set to false.
     */
    public void onOptionCancel(boolean onpebble) {
        DbHelper db = new DbHelper(PillService.this);
        NextPill np = alarm.getNextPill();
        int id = np.pill;
        int repetition = np.repetition;
        int lapse_minutes = Minutes.minutesBetween(np.time, Global.nowAsUtc()).getMinutes();
        db.saveIntake(id, repetition, lapse_minutes, false, np.postponed);

        if (onpebble) {
			Global.sendAnalyticsEvent("pebble", "medication", "decline");
		} else {
			Global.sendAnalyticsEvent("dialog", "medication", "decline");
		}

        updateNextAlarm();

        if (af != null) {
            af.Stop();
            af = null;
        } else {
            pf.Stop();
        }
        
        NotificationManager mNotificationManager =
        	    (NotificationManager)getApplication().getApplicationContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        
        if (mBinder.mListener != null) {
        	mBinder.mListener.changesInService();
		}
    }

    public void onOptionPostpone(boolean onpebble) {

        // A null count becomes 1, otherwise it is incremented, so a second postpone gives 2. The
        // cached object is changed, and since it is not reloaded before the next answer,
        // saveIntake later receives this count.
        alarm.getNextPill().postponed = (alarm.getNextPill().postponed == null) ? 1 : alarm.getNextPill().postponed + 1;
        // Nothing is written to the database here; only the alarm is moved.
        alarm.setNextPostponedAlarm(getApplication().getApplicationContext());
        if (mBinder.mListener != null) {
        	mBinder.mListener.changesInService();
		}
        
        if (onpebble) {
			Global.sendAnalyticsEvent("pebble", "medication", "postpone");
		} else {
			Global.sendAnalyticsEvent("dialog", "medication", "postpone");
		}
        

        if (af != null) {
            af.Stop();
            af = null;
        } else {
            pf.Stop();
        }
    }
    
    /**
     * Returns the cached dose time as formatted text, or null when no dose is scheduled.
     */
    public String timeToNextAlarm() {
    	if(alarm != null) {
    		return alarm.getAlarmTime();
    	} else {
    		return null;
    	}
    }
}
