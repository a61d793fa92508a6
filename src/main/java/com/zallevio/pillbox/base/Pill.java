/*
 * Models one medication schedule entry: its form, color, name, dose with unit, and a repeat
 * interval given as a count plus a unit. getLapseDuration turns that pair into a Joda Period,
 * getDoseString formats the dose with a unit suffix or a localized singular or plural word, and
 * toString combines name and dose. The static getImage methods map a form to an icon, optionally
 * tinted by color.
 */
package com.zallevio.pillbox.base;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.zallevio.pillbox.R;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Pill information holder
 */
public class Pill {

	public enum Type {
		PILL, CAPSULE, INJECTION, DROP, INSUFFLATION,
	};
	public enum Color {
		WHITE, RED, GREEN, BLUE, ORANGE, YELLOW,
	};	
	public enum DoseType {
		UNIT, MG, G, ML, CL, DROP, INSUFFLATION,
	};
	public enum LapseType {
		MINUTE, HOUR, DAY, WEEK
	};
	
	/**
	 * Starts at -1 from the first constructor until setId assigns one.
	 */
	int id;
	Type type;
	Color color;
	String name;
	float dose;
	DoseType dose_type;
	Period time;
	/**
	 * Count of lapse_type units between doses; getLapseDuration combines the two.
	 */
	int lapse;
	LapseType lapse_type;
	DateTime begin;
	DateTime end;
	DateTime created;
	
	/** Creates a new pill. The ID field is set to -1 */
	public Pill(Type type, Color color, String name, float dose, DoseType dose_type, Period time, int lapse, LapseType lapse_type, DateTime begin, DateTime end, DateTime created) {
		id = -1;
		this.type = type;
		this.color = color;
		this.name = name;
		this.dose = dose;
		this.dose_type = dose_type;
		this.time = time;
		this.lapse = lapse;
		this.lapse_type = lapse_type;
		this.begin = begin;
		this.end = end;
		this.created = created;
	}
	public Pill(int id, Type type, Color color, String name, float dose, DoseType dose_type, Period time, int lapse, LapseType lapse_type, DateTime begin, DateTime end, DateTime created) {
		this.id = id;
		this.type = type;
		this.color = color;
		this.name = name;
		this.dose = dose;
		this.dose_type = dose_type;
		this.time = time;
		this.lapse = lapse;
		this.lapse_type = lapse_type;
		this.begin = begin;
		this.end = end;
		this.created = created;
	}
	
	public void setId(int id) { this.id = id; }
    public int getId() { return id; }
    public Type getType() { return type; }
    public String getName() { return name; }
    public float getDose() { return dose; }
    public DoseType getDoseType() { return dose_type; }
    public Period getTime() { return time; }
    public int getLapse() { return lapse; }
    public LapseType getLapseType() { return lapse_type; }
    public DateTime getBegin() { return begin; }
    public DateTime getEnd() { return end; }
    /**
     * Replaces created after construction; there is no getter for it here.
     */
    public void setCreationDate(DateTime date) { created = date; }
    public Color getColor() { return color; }
    /**
     * Maps the count onto the unit, so lapse 3 with DAY gives Period.days(3) and 2 with WEEK gives
     * Period.weeks(2); each enum value has a case, so ZERO is only the initial value.
     */
    public Period getLapseDuration() {
    	Period ret = Period.ZERO;
    	switch(lapse_type) {
    	case MINUTE: ret = Period.minutes(lapse); break;
    	case HOUR: ret = Period.hours(lapse); break;
    	case DAY: ret = Period.days(lapse); break;
    	case WEEK: ret = Period.weeks(lapse); break;
    	}
    	return ret;
    }    
    
	public static Drawable getImage(Type type, Resources res) {
		// Every Type value has a case, so this system icon is only the starting value.
		int base = android.R.drawable.ic_menu_close_clear_cancel;
    	switch(type)
    	{
    	case PILL:        base = R.drawable.ic_pill; break;
    	case CAPSULE:     base = R.drawable.ic_capsule; break;
    	case DROP:        base = R.drawable.ic_drop; break;
    	case INJECTION:   base = R.drawable.ic_syringe; break;
    	case INSUFFLATION:base = R.drawable.ic_inhaler; break;
    	}
    	Drawable ret = res.getDrawable(base);		
		return ret;
	}

	public static Drawable getImage(Type type, Resources res, Color coloring) {
		int base = android.R.drawable.ic_menu_close_clear_cancel;
    	switch(type)
    	{
    	case PILL:        base = R.drawable.ic_pill; break;
    	case CAPSULE:     base = R.drawable.ic_capsule; break;
    	case DROP:        base = R.drawable.ic_drop; break;
    	case INJECTION:   base = R.drawable.ic_syringe; break;
    	case INSUFFLATION:base = R.drawable.ic_inhaler; break;
    	}
		// mutate() gives this drawable its own state, so the color filter below does not tint
		// other drawables loaded from the same resource.
		Drawable ret = res.getDrawable(base).mutate();
		// MULTIPLY scales each channel of the icon by the tint; WHITE has no case and keeps the
		// icon's own colors.
		switch(coloring)
		{
			case RED:   ret.setColorFilter(android.graphics.Color.RED, PorterDuff.Mode.MULTIPLY);  break;
			case GREEN: ret.setColorFilter(android.graphics.Color.GREEN, PorterDuff.Mode.MULTIPLY);  break;
			case BLUE:  ret.setColorFilter(android.graphics.Color.rgb(0,180,255), PorterDuff.Mode.MULTIPLY);  break; 
			case ORANGE:ret.setColorFilter(android.graphics.Color.rgb(255,125,0), PorterDuff.Mode.MULTIPLY);  break;
			case YELLOW:ret.setColorFilter(android.graphics.Color.YELLOW, PorterDuff.Mode.MULTIPLY);  break;
		}
		return ret;
	}	
	
	public String getDoseString() {
		// Starts from the trimmed number, so a dose of 500.0 with MG yields "500mg" with no space.
		String ret = Global.floatToString(dose);
		switch (dose_type) {
		case UNIT:
			// Word units get a space and a plural unless the dose is exactly 1, e.g. 2 UNIT gives
			// "2 " plus the plural units string, read through MainApplication's singleton.
			ret += " "
					+ ((dose != 1.f) ? MainApplication.getInstance().getResources().getString(R.string.dose_unit_units) : MainApplication.getInstance().getResources().getString(R.string.dose_unit_unit));
			break;
		case MG:
			ret += "mg";
			break;
		case G:
			ret += "g";
			break;
		case ML:
			ret += "ml";
			break;
		case CL:
			ret += "cl";
			break;
		case DROP:
			ret += " "
					+ ((dose != 1.f) ? MainApplication.getInstance().getResources().getString(R.string.dose_unit_drops) : MainApplication.getInstance().getResources().getString(R.string.dose_unit_drop));
			break;
		case INSUFFLATION:
			ret += " "
					+ ((dose != 1.f) ? MainApplication.getInstance().getResources().getString(R.string.dose_unit_insufflations) : MainApplication.getInstance().getResources().getString(R.string.dose_unit_insufflation));
			break;
		}
		return ret;
	}	

	@Override
	public String toString() {
		// For name "X" with 0.5 ML this gives "X (0.5ml)".
		String ret = name + " (" + getDoseString() + ")";
		return ret;
	}
}
