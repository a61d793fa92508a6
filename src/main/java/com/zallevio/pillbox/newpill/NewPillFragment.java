/*
 * Builds the form for entering a new medication and saves it. onCreateView fills in defaults and
 * wires the listeners; onClick sends taps to the date and time pickers or to onClickNewPill, which
 * reads and checks every field, stores a Pill through DbHelper and then either navigates up to
 * PillListActivity or adds the pill to the list fragment in the current activity. The type and
 * color spinners keep their current position in their view tag, which onCreateView seeds,
 * onItemSelected updates, and both onItemSelected and onClickNewPill read. mCallbacks is switched
 * between a no-op object and an attached PillListActivity by onAttach and onDetach.
 */
package com.zallevio.pillbox.newpill;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.zallevio.pillbox.R;
import com.zallevio.pillbox.base.DbHelper;
import com.zallevio.pillbox.base.Global;
import com.zallevio.pillbox.base.Pill;
import com.zallevio.pillbox.list.AdapterPillList;
import com.zallevio.pillbox.list.PillListActivity;
import com.zallevio.pillbox.list.PillListFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class NewPillFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener{

    // Object registered to receive action item events.
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Lets the first onItemSelected call for the dose unit spinner pass without an analytics
     * event. That call only clears this flag, so the event is sent from the second selection
     * onward.
     */
    private boolean first_dosetype_selection = true;

    /**
     * No-op receiver used while detached or when the host is not a PillListActivity, so
     * onClickNewPill can call mCallbacks without a null check.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemCreated(int id) {
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_new_pill, container, false);
    	
    	// Initialize Pill Type
    	//---------------------------------------------------------
		Spinner pilltype = (Spinner)rootView.findViewById(R.id.edit_type);
    	// The tag is set as well as the selection because onClickNewPill and onItemSelected read
    	// the type from the tag and index Pill.Type.values() with it. The tag must hold a valid
    	// ordinal before any selection event arrives.
    	pilltype.setSelection(Pill.Type.PILL.ordinal());
        pilltype.setTag(Integer.valueOf(Pill.Type.PILL.ordinal()));

        // Initialize Pill color
        // ---------------------------------------------------------
        Spinner editpillcolor = (Spinner)rootView.findViewById(R.id.edit_color);
        editpillcolor.setSelection(Pill.Color.WHITE.ordinal());
        editpillcolor.setTag(Integer.valueOf(Pill.Color.WHITE.ordinal()));

    	// Initialize the begin date
    	//---------------------------------------------------------
		EditText edittext = (EditText)rootView.findViewById(R.id.edit_begin);
    	// Defaults to today in the locale's short date format. onClickNewPill builds its Joda
    	// pattern from that same format, so the default text parses back.
    	Calendar calendar = Calendar.getInstance();
    	edittext.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.getTime()));
    	
    	// Initialize dose unit
    	//---------------------------------------------------------
		Spinner editdoseunit = (Spinner)rootView.findViewById(R.id.edit_dose_unit);
    	// Dose unit and lapse type are read back by getSelectedItemPosition and used as enum
    	// indexes, so the spinner entries must follow enum ordinal order.
    	editdoseunit.setSelection(Pill.DoseType.UNIT.ordinal());

    	// Initialize lapse
    	//---------------------------------------------------------
		EditText editlapse = (EditText)rootView.findViewById(R.id.edit_lapse);
		editlapse.setText("1");

    	// Initialize lapse type
    	//---------------------------------------------------------
		Spinner editlapsetype = (Spinner)rootView.findViewById(R.id.edit_lapse_type);
    	editlapsetype.setSelection(Pill.LapseType.DAY.ordinal());

    	// Set onclick listener for button 'nuevo'
    	//---------------------------------------------------------
    	Button nuevo_button = (Button)rootView.findViewById(R.id.new_medication_button);
    	nuevo_button.setOnClickListener(this);

    	// Set onclick listeners for edit date and hour
    	//---------------------------------------------------------
    	EditText hour_edit = (EditText)rootView.findViewById(R.id.edit_hour);
    	// The hour, begin and end fields are filled by picker dialogs that open from onClick.
    	hour_edit.setOnClickListener(this);
    	EditText begin_edit = (EditText)rootView.findViewById(R.id.edit_begin);
    	begin_edit.setOnClickListener(this);
    	EditText end_edit = (EditText)rootView.findViewById(R.id.edit_end);
    	end_edit.setOnClickListener(this);

    	// Set listener to track user selection
    	pilltype.setOnItemSelectedListener(this);
        // The type and color listeners refresh the pill preview, and the dose unit listener drives
        // analytics. The lapse type spinner gets no listener and is only read on save.
        editpillcolor.setOnItemSelectedListener(this);
        editdoseunit.setOnItemSelectedListener(this);

		return rootView;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the list activity receives the callbacks.
        if(activity instanceof PillListActivity)
            mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    // A callback interface that allows activities to be notified of item
    // creations.
    public interface Callbacks {
        // Callback for when an item has been created.
        public void onItemCreated(int id);
    }

	@Override
	public void onClick(View v) {
		// Both date fields share onClickEditDate, which writes back into whichever EditText was
		// tapped.
		switch (v.getId()) {
        case R.id.new_medication_button:
			onClickNewPill(v);
			break;

		case R.id.edit_hour:
			onClickEditTime(v);
			break;

        case R.id.edit_begin:
        case R.id.edit_end:
			onClickEditDate(v);
			break;
		}
	}
	
	// Callback for add new medication button.
	public void onClickNewPill(View v)
	{
        if (Global.inDebugApk())
            Log.w("onClickNewPill", "Se crea nueva medicación");

		boolean error_en_datos = false;

    	// Get values from form, we use the information in the main layout
		String name = ((EditText)((View)v.getParent()).findViewById(R.id.edit_name)).getText().toString();
        // Every field is found through the button's parent view, so the button must share its
        // direct parent with all form fields. Failures only set error_en_datos instead of
        // returning, so every field is parsed and one dialog reports them all.
        if(name.isEmpty())
        {
            error_en_datos = true;
        }

    	Pill.Type type = Pill.Type.values()[((Integer)((View)v.getParent()).findViewById(R.id.edit_type).getTag()).intValue()];

        Pill.Color color = Pill.Color.values()[((Integer)((View)v.getParent()).findViewById(R.id.edit_color).getTag()).intValue()];

        // The -1 default survives only when parsing failed, and then error_en_datos is set, so it
        // never reaches the saved Pill.
        float dose = -1;
		try {
			dose = Float.parseFloat(((EditText)((View)v.getParent()).findViewById(R.id.edit_dose)).getText().toString());
		}
		catch(NumberFormatException nfe) {
		    error_en_datos = true;
		}

        Pill.DoseType dose_type = Pill.DoseType.values()[((Spinner)((View)v.getParent()).findViewById(R.id.edit_dose_unit)).getSelectedItemPosition()];


		Period time = null;
		try {
		  // Parses the hour field as a Period of hours and minutes, the HH:mm text written by
		  // onClickEditTime. For example, "08:30" gives 8 hours and 30 minutes. Text it cannot
		  // parse throws IllegalArgumentException, which marks the error.
		  PeriodFormatter formatter = new PeriodFormatterBuilder()
	     .printZeroAlways()
	     .minimumPrintedDigits(2) // gives the '01'
	     .appendHours()
	     .appendSeparator(":")
	     .printZeroAlways()
	     .minimumPrintedDigits(2)
	     .appendMinutes()
	     .toFormatter();
	
	   time = formatter.parsePeriod(((EditText)((View)v.getParent()).findViewById(R.id.edit_hour)).getText().toString());
		}
		catch(IllegalArgumentException iae) {
		    error_en_datos = true;
		}

		int lapse=-1;
		try {
			lapse = Integer.parseInt(((EditText)((View)v.getParent()).findViewById(R.id.edit_lapse)).getText().toString());
			// A lapse of zero is rejected in the same way as non-numeric text.
			if(lapse==0)
				error_en_datos=true;
		}
		catch(NumberFormatException nfe) {
			error_en_datos=true;
		}

        Pill.LapseType lapse_type = Pill.LapseType.values()[((Spinner)((View)v.getParent()).findViewById(R.id.edit_lapse_type)).getSelectedItemPosition()];

		DateTime begin = null;
		try {
			// The Joda pattern comes from the locale's short SimpleDateFormat pattern, the same
			// format that onCreateView and onClickEditDate use to write the field.
			String format = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();

			DateTimeFormatter dtf = DateTimeFormat.forPattern(format);
		 	begin = dtf.parseDateTime(((EditText)((View)v.getParent()).findViewById(R.id.edit_begin)).getText().toString());
		}
		catch(IllegalArgumentException iae) {
			error_en_datos=true;
		}


        DateTime end = null;
        String end_str = ((EditText)((View)v.getParent()).findViewById(R.id.edit_end)).getText().toString();
        // The end date is optional, and empty text leaves end null. The order check needs a parsed
        // begin. If begin failed to parse, error_en_datos is already set.
        if(!end_str.isEmpty()) {
            try {
                String format = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();

                DateTimeFormatter dtf = DateTimeFormat.forPattern(format);
                end = dtf.parseDateTime(end_str);

                if(begin!= null && end.isBefore(begin)) {
                    error_en_datos = true;
                }
            }
            catch (IllegalArgumentException iae) {
                error_en_datos = true;
            }
        }

		// A Pill is saved only when every field parsed and passed the checks above.
		if(!error_en_datos)
		{
			// Add a new pill to the db with a new id
			DbHelper db = new DbHelper(getActivity());
            Pill np = new Pill(type,color,name,dose,dose_type,time,lapse,lapse_type,begin,end,null);
	        db.saveNewMedication(np);

            Global.sendAnalyticsEvent("medication", "new", np.getName());
		    // Close current fragment
            if(getActivity() instanceof NewPillActivity)
            {
                // Inside NewPillActivity, the new id goes to the list activity as the "changed_id"
                // extra.
                Intent intent = new Intent(getActivity(), PillListActivity.class);
                intent.putExtra("changed_id", np.getId());
                NavUtils.navigateUpTo(getActivity(), intent);
            }
            else
            {
                //Añade la píldora a la lista
                ListView listView = ((PillListFragment) getActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.pill_list)).getListView();
                ((AdapterPillList) listView.getAdapter()).addPill(np);

                // In any other host, the pill is added straight to the list adapter of the
                // R.id.pill_list fragment. This form then removes itself and reports the new id
                // through mCallbacks, which is the no-op object unless the host is
                // PillListActivity.
                this.getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(this).commit();
                mCallbacks.onItemCreated(np.getId());
            }
		}
		else
		{
            Global.sendAnalyticsEvent("medication", "new", "error");

			// Shown for any validation failure, with no detail about which field was wrong.
			new AlertDialog.Builder(getActivity())
		    .setTitle("Error")
		    .setMessage("There are invalid parameters")
			.setIcon(android.R.drawable.ic_dialog_alert)
		    .setCancelable(true)
		    .setNegativeButton("Ok",
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            }
		    }).create().show();
		}
	}

	public void onClickEditDate(View v)
	{
        // Opens the picker on the date already in the field, or on today if the text does not
        // parse in the short locale format. Calendar months are zero-based and go to the dialog
        // unchanged.
        final DateFormat date_format = DateFormat.getDateInstance(DateFormat.SHORT);
        final EditText edittext = (EditText)v;
    	Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

    	String date_str = edittext.getText().toString();
    	try {
    		Date date = date_format.parse(date_str);
    		calendar.setTime(date);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
		}catch (ParseException e) {
			//Usar la fecha de hoy
		}

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // calendar.set keeps the current time of day, but only the date part is formatted
                // back into the field.
                calendar.set(year, monthOfYear, dayOfMonth);
                edittext.setText(date_format.format(calendar.getTime()));
            }
        }, year, month, day).show();
	}


	public void onClickEditTime(View v)
	{
        // Uses the same 24-hour HH:mm shape that the PeriodFormatter in onClickNewPill parses. An
        // empty or unparseable field opens the picker at the current time.
        final SimpleDateFormat date_parse = new SimpleDateFormat("HH:mm");
		final EditText edittext = (EditText)v;
    	Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

    	String date_str = edittext.getText().toString();
    	try {
    		java.util.Date date = date_parse.parse(date_str);
    		calendar.setTime(date);
    		hour = calendar.get(Calendar.HOUR_OF_DAY);
    		minute = calendar.get(Calendar.MINUTE);
		}catch (ParseException e) {
			//Usar la hora ya seleccionada por defecto
		}

        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int selectedHour,
					int selectedMinute) {
                Calendar calendar = Calendar.getInstance();
                // Clearing to the epoch leaves only the chosen hour and minute to matter. For
                // example, 7 and 5 give "07:05", which onClickNewPill reads as 7 hours and 5
                // minutes.
                calendar.setTimeInMillis(0);
                calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                calendar.set(Calendar.MINUTE, selectedMinute);
            	edittext.setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
			}
		}, hour, minute, true).show();
	}


    public void onItemSelected(AdapterView<?> adapter_view, View selectedItemView, int position, long id)
    {
        // For type or color, the new position is stored in the tag first. The preview is then
        // rebuilt from both tags, so it always combines the latest type with the latest color.
        if(adapter_view.getId()==R.id.edit_color || adapter_view.getId()==R.id.edit_type)
        {
            adapter_view.setTag(Integer.valueOf(position));
            //Get images
            Spinner pilltype = (Spinner) getView().findViewById(R.id.edit_type);
            Spinner editpillcolor = (Spinner) getView().findViewById(R.id.edit_color);
            // The preview image is looked up in the activity's view tree, not in this fragment's
            // view.
            ImageView pillImage = (ImageView)getActivity().findViewById(R.id.pill_visual);

            Pill.Type type = Pill.Type.values()[((Integer)pilltype.getTag()).intValue()];
            Pill.Color color = Pill.Color.values()[((Integer)editpillcolor.getTag()).intValue()];
            pillImage.setImageDrawable(Pill.getImage(type, getResources(), color));
        }
        else if(adapter_view.getId()==R.id.edit_dose_unit)
        {
            // Skips the first dose unit selection event and counts the later ones as user choices.
            if(!first_dosetype_selection)
            {
                Global.sendAnalyticsEvent("medication", "new", "dosetype", position);
            }
            else
            {
                first_dosetype_selection=false;
            }
        }

    }

    public void onNothingSelected(AdapterView<?> adapter_view)
    {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the "create" screen each time the fragment starts, so returning to it counts
        // again.
        Global.sendAnalyticsScreen("create");
    }

}
