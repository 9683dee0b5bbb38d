/*
 * Dialog fragment for picking a duration as hours (0 to 23) and minutes (0 to 59), optionally
 * starting from the "hour" and "minute" arguments. Both pickers report to this fragment's scroll
 * listener. When either stops scrolling, any total under 15 minutes is raised to 0:15. OK passes
 * hours and minutes to the listener from setListener, which must be set before the user taps OK
 * because the click calls it directly.
 */
package com.belnevo.skynetx.linked.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.listeners.OnDurationSetListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;

public class DurationPickerDialog extends DialogFragment implements NumberPicker.OnScrollListener {

    private OnDurationSetListener listener;
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;

    public void setListener(OnDurationSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialog = inflater.inflate(R.layout.dialog_duaration_picker, null);
        hoursPicker = (NumberPicker) dialog.findViewById(R.id.picker_hours);
        minutesPicker = (NumberPicker) dialog.findViewById(R.id.picker_minutes);

        // Hours cover one day, 0 to 23. Minutes below cover 0 to 59.
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);

        SharedMethods.setPickerDividerColor(hoursPicker, getResources().getColor(R.color.colorAccent));
        // Used to disable the keyboard appearance
        hoursPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);

        if (getArguments() != null) {
            // Bundle.getInt gives 0 for a missing key, so arguments without "hour" or "minute"
            // start that picker at 0.
            hoursPicker.setValue(getArguments().getInt("hour"));
            minutesPicker.setValue(getArguments().getInt("minute"));
        } else {
            hoursPicker.setValue(0);
            minutesPicker.setValue(0);
        }

        // Both pickers share one listener, so the minimum check runs whichever one was scrolled.
        hoursPicker.setOnScrollListener(this);
        minutesPicker.setOnScrollListener(this);

        SharedMethods.setPickerDividerColor(minutesPicker, getResources().getColor(R.color.colorAccent));
        minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        builder.setView(dialog).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDurationSet(hoursPicker.getValue(), minutesPicker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without calling the listener.
                        getDialog().cancel();
                    }
                });

        return builder.create();
    }

    @Override
    public void onScrollStateChange(NumberPicker view, int scrollState) {
        switch (scrollState) {
            case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE: {
                // Checked only when scrolling settles. For example, 0 h 10 min gives 0*60+10 = 10,
                // under 15, so the pickers reset to 0 h 15 min. 1 h 5 min gives 65 and stays as it
                // is.
                int duration = hoursPicker.getValue() * 60 + minutesPicker.getValue();
                if (duration < 15) {
                    hoursPicker.setValue(0);
                    minutesPicker.setValue(15);
                }
            }
        }
    }
}
