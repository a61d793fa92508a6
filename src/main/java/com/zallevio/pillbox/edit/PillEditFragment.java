/*
 * Shows an edit form for one stored medication. onCreate loads the record through DbHelper using
 * the id argument, and onCreateView fills the form from it and wires the click and selection
 * listeners. The date and time fields open picker dialogs that write formatted text back into the
 * EditTexts, which onClickModifyPill later parses with matching patterns. The type and color
 * spinners keep their positions in their view tags, which both the preview image and the save step
 * read. A valid save writes a new Pill with the same id, then either navigates up to the list or
 * updates the list adapter in place, removes this fragment and notifies the host.
 */
package com.zallevio.pillbox.edit;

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
import android.widget.Spinner;
import android.widget.TextView;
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

public class PillEditFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "pill_id";
    /**
     * Set to false by the first dose-unit callback, so that callback is treated as the initial
     * selection and sends no analytics; only later callbacks report a dose-type change.
     */
    private boolean first_dosetype_selection = true;

    /**
     * The medication being edited.
     */
    private Pill mItem;

    /**
     * A callback interface that activities containing this fragment may
     * implement. This mechanism allows activities to be notified of item
     * changes.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been changed.
         */
        public void onItemChanged(int item_id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        // Does nothing, so onClickModifyPill can call mCallbacks without a null check when no
        // suitable host is attached.
        @Override
        public void onItemChanged(int id) {
        }
    };

    /**
     * Holds the dummy until onAttach sees a PillListActivity host, and is reset to it again in
     * onDetach.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PillEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here. Without the id key, mItem stays null, and
        // onCreateView then leaves the form empty and attaches no listeners.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            DbHelper db = new DbHelper(getActivity());
            mItem = db.getMedication(getArguments().getInt(ARG_ITEM_ID));

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_pill_edit, container, false);

        if (mItem != null) {
            final Spinner pilltype = ((Spinner) rootView.findViewById(R.id.edit_type));
            // Assumes the spinner entries are in enum order. The tag mirrors the selection because
            // the save step and the preview read the tag, not the selected position.
            pilltype.setSelection(mItem.getType().ordinal());
            pilltype.setTag(mItem.getType().ordinal());
            final Spinner editpillcolor = ((Spinner) rootView.findViewById(R.id.edit_color));
            editpillcolor.setSelection(mItem.getColor().ordinal());
            editpillcolor.setTag(mItem.getColor().ordinal());
            ((TextView) rootView.findViewById(R.id.edit_name)).setText(mItem.getName());
            ((TextView) rootView.findViewById(R.id.edit_dose)).setText(Global.floatToString(mItem.getDose()));
            ((Spinner) rootView.findViewById(R.id.edit_dose_unit)).setSelection(mItem.getDoseType().ordinal());
            ((TextView) rootView.findViewById(R.id.edit_hour)).setText(
                    new PeriodFormatterBuilder()
                            .printZeroAlways().minimumPrintedDigits(2)
                            .appendHours().appendSuffix(":").printZeroAlways().minimumPrintedDigits(2)
                            .appendMinutes().toFormatter().print(mItem.getTime().normalizedStandard())
            );
            ((TextView) rootView.findViewById(R.id.edit_lapse)).setText(Integer.toString(mItem.getLapse()));
            ((Spinner) rootView.findViewById(R.id.edit_lapse_type)).setSelection(mItem.getLapseType().ordinal());
            ((TextView) rootView.findViewById(R.id.edit_begin)).setText(
                    DateFormat.getDateInstance(DateFormat.SHORT).format(mItem.getBegin().toLocalDate().toDate()));
            ((TextView) rootView.findViewById(R.id.edit_end)).setText(
                    mItem.getEnd() != null ? DateFormat.getDateInstance(DateFormat.SHORT).format(mItem.getEnd().toLocalDate().toDate()) : "");

            // Listeners are attached only when a record was loaded, so without one the modify
            // button and picker fields do nothing.
            Button modifyButton = (Button) rootView.findViewById(R.id.modify_medication);
            modifyButton.setOnClickListener(this);
            // Tapping the hour, begin and end fields opens pickers through onClick, rather than
            // relying on free typing.
            EditText hourField = (EditText) rootView.findViewById(R.id.edit_hour);
            hourField.setOnClickListener(this);
            EditText beginField = (EditText) rootView.findViewById(R.id.edit_begin);
            beginField.setOnClickListener(this);
            EditText endField = (EditText) rootView.findViewById(R.id.edit_end);
            endField.setOnClickListener(this);
            // Type and color changes redraw the preview; dose-unit changes only send analytics
            // (see onItemSelected).
            pilltype.setOnItemSelectedListener(this);
            editpillcolor.setOnItemSelectedListener(this);
            ((Spinner) rootView.findViewById(R.id.edit_dose_unit)).setOnItemSelectedListener(this);


        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only a PillListActivity host is cast to Callbacks; under PillEditActivity the dummy
        // stays in place.
        if (activity instanceof PillListActivity) {
            mCallbacks = (Callbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    public void onClick(View v) {
        // Dispatches on view id. Begin and end share one handler because onClickEditDate writes
        // back into whichever field was tapped.
        switch (v.getId()) {
            case R.id.edit_hour:
                onClickEditTime(v);
                break;
            case R.id.edit_begin:
            case R.id.edit_end:
                onClickEditDate(v);
                break;
            case R.id.modify_medication:
                onClickModifyPill(v);
                break;
        }

    }

    /**
     * Looks up every field through the button's parent, so all inputs must be siblings of the
     * button. Each failed check only sets error_en_datos, so every field is parsed before one
     * combined outcome: a save or a single error dialog.
     */
    public void onClickModifyPill(View v) {
        if (Global.inDebugApk()) {
            Log.w("onClickModifyPill", "Se modifica medicación");
        }

        boolean error_en_datos = false;

        // Only an empty name is rejected; a name made of spaces passes.
        String name = ((EditText) ((View) v.getParent()).findViewById(R.id.edit_name)).getText().toString();
        if(name.isEmpty()) {
            error_en_datos = true;
        }

        // Reads the tags set in onCreateView and onItemSelected. Tag value 2, for example, selects
        // the third enum constant.
        Pill.Type type = Pill.Type.values()[((Integer) ((View) v.getParent()).findViewById(R.id.edit_type).getTag())];
        Pill.Color color = Pill.Color.values()[((Integer) ((View) v.getParent()).findViewById(R.id.edit_color).getTag())];

        // The -1 is saved only if parsing succeeds and replaces it. When parsing fails, the flag
        // blocks the save.
        float dose = -1.0F;
        try {
            dose = Float.parseFloat(
                    ((EditText) ((View) v.getParent()).findViewById(R.id.edit_dose)).getText().toString()
            );
        } catch (NumberFormatException e) {
            error_en_datos = true;
        }

        // Dose unit uses the spinner's position directly, so its entries must match the DoseType
        // order.
        Pill.DoseType dose_type = Pill.DoseType.values()[((Spinner) ((View) v.getParent()).findViewById(R.id.edit_dose_unit)).getSelectedItemPosition()];
        // Sent on every save attempt, before validation is complete.
        Global.sendAnalyticsEvent("medication", "edit", "dosetype");
        Period time = null;
        try {
            // Expects two-digit hours, ':' and minutes. For example, "08:30" parses to 8 hours 30
            // minutes, which is the same text the time picker writes.
            PeriodFormatter hoursMinutes = new PeriodFormatterBuilder()
                    .printZeroAlways().minimumPrintedDigits(2)
                    .appendHours().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2)
                    .appendMinutes().toFormatter();
            time = hoursMinutes.parsePeriod(
                    ((EditText) ((View) v.getParent()).findViewById(R.id.edit_hour)).getText().toString()
            );
        } catch (IllegalArgumentException e) {
            error_en_datos = true;
        }

        // Zero is flagged as invalid, as is non-numeric text: "0" sets the flag and "3" passes.
        int lapse = -1;
        try {
            lapse = Integer.parseInt(
                    ((EditText) ((View) v.getParent()).findViewById(R.id.edit_lapse)).getText().toString()
            );
            if (lapse == 0) {
                error_en_datos = true;
            }
        } catch (NumberFormatException e) {
            error_en_datos = true;
        }
        // The lapse unit is read by position, like the dose unit.
        Pill.LapseType lapse_type = Pill.LapseType.values()[((Spinner) ((View) v.getParent()).findViewById(R.id.edit_lapse_type)).getSelectedItemPosition()];

        DateTime begin = null;
        try {

            // Turns the locale's short date pattern into a Joda formatter, so text written by
            // DateFormat SHORT in onCreateView or in the date picker parses back. This relies on
            // getDateInstance returning a SimpleDateFormat.
            String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
            begin = formatter.parseDateTime(
                    ((EditText) ((View) v.getParent()).findViewById(R.id.edit_begin)).getText().toString()
            );
        } catch (IllegalArgumentException e) {
            error_en_datos = true;
        }
        // The end date is optional. Empty text leaves it null; otherwise it must parse and not
        // fall before begin. isBefore is strict, so an end on the same day as begin is accepted.
        DateTime end = null;
        String end_str = ((EditText) ((View) v.getParent()).findViewById(R.id.edit_end)).getText().toString();
        if (!end_str.isEmpty()) {
            try {
                String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();
                DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
                end = formatter.parseDateTime(end_str);
                // If begin failed to parse, the ordering check is skipped, because the flag is
                // already set.
                if (begin != null) {
                    if (end.isBefore(begin)) {
                        error_en_datos = true;
                    }
                }
            } catch (IllegalArgumentException e) {
                error_en_datos = true;
            }
        }
        // Builds a new Pill that keeps the stored id, so modifyMedication updates that record.
        if (!error_en_datos) {
            int id = mItem.getId();
            DbHelper db = new DbHelper(getActivity());
            Pill np = new Pill(id, type, color, name, dose, dose_type, time, lapse, lapse_type, begin, end, null);
            db.modifyMedication(np);
            Global.sendAnalyticsEvent("medication", "edit", "correct");
            // Keeps mItem in step with the stored record, so a later save reuses the same id.
            mItem = np;
            // In the single-pane host, control returns to the list with the changed id as an
            // extra. Otherwise the list fragment with id pill_list is assumed to be on screen, and
            // its adapter is updated directly.
            if (getActivity() instanceof PillEditActivity) {
                Intent intent = new Intent(getActivity(), PillListActivity.class);
                intent.putExtra("changed_id", np.getId());
                NavUtils.navigateUpTo(getActivity(), intent);
            } else {
                ((AdapterPillList) ((PillListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.pill_list)).getListView().getAdapter()).changePillById(id, np);
                // Removes the editor before notifying the host, which gets the id of the changed
                // item.
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                mCallbacks.onItemChanged(np.getId());
            }

        } else {
            // Invalid input leaves both the form and the database unchanged. The dialog only
            // reports the problem and is dismissed with Ok.
            Global.sendAnalyticsEvent("medication", "edit", "error");
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("There are invalid parameters")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(true)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * The date picker starts on the date already in the field when it parses as a short date, and
     * on today otherwise; for example, an empty end field opens on today.
     */
    public void onClickEditDate(View v) {

        final DateFormat date_format = DateFormat.getDateInstance(DateFormat.SHORT);
        final EditText edittext = (EditText) v;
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
        } catch (ParseException e) {
        }

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                // Only year, month and day are replaced. The time of day from getInstance remains,
                // but the short date format does not show it.
                c.set(year, monthOfYear, dayOfMonth);
                edittext.setText(date_format.format(c.getTime()));
            }
        }, year, month, day).show();
    }

    /**
     * Prefills the time picker from the field's HH:mm text, falling back to the current hour and
     * minute when the text does not parse.
     */
    public void onClickEditTime(View v) {

        SimpleDateFormat date_parse = new SimpleDateFormat("HH:mm");
        final EditText edittext = (EditText) v;
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String date_str = edittext.getText().toString();
        try {
            Date date = date_parse.parse(date_str);
            calendar.setTime(date);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        } catch (ParseException e) {
        }

        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                Calendar calendar = Calendar.getInstance();
                // Clears the calendar before setting hour and minute, so only those two values
                // reach the formatter. For example, 9 and 5 become "09:05".
                calendar.setTimeInMillis(0);
                calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                calendar.set(Calendar.MINUTE, selectedMinute);
                edittext.setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
            }
        }, hour, minute, true).show();

    }

    /**
     * For the type and color spinners, the new position is stored in the tag, and the preview is
     * rebuilt from both tags. Both tags must already hold Integers, which onCreateView sets. The
     * preview image is looked up in the activity, not in the fragment's own view.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView.getId() == R.id.edit_color || adapterView.getId() == R.id.edit_type) {
            adapterView.setTag(i);
            Spinner pilltype = ((Spinner) getView().findViewById(R.id.edit_type));
            Spinner editpillcolor = ((Spinner) getView().findViewById(R.id.edit_color));
            ImageView pillVisual = (ImageView) getActivity().findViewById(R.id.edit_pill_visual);
            Pill.Type type = Pill.Type.values()[(Integer) pilltype.getTag()];
            Pill.Color color = Pill.Color.values()[(Integer) editpillcolor.getTag()];
            pillVisual.setImageDrawable(Pill.getImage(type, getResources(), color));
        } else if (adapterView.getId() == R.id.edit_dose_unit) {
            // Only dose-unit changes after the first callback report the new position.
            if (!first_dosetype_selection) {
                Global.sendAnalyticsEvent("medication", "edit", "dosetype", i);
            } else {
                first_dosetype_selection = false;
            }
        }
    }

    /**
     * Nothing is needed here, because the tags keep the last selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the edit screen each time the fragment starts, including on return from another
        // screen.
        Global.sendAnalyticsScreen("edit");
    }
}
