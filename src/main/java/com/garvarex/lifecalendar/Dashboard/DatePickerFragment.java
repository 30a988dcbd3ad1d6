/*
 * Stores the picked date before refreshing the account list, because the adapter reads the birth
 * date from DataStore when it redraws.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.widget.DatePicker;

import com.garvarex.lifecalendar.data.DataStore;

/**
 * AccountSettings' birth date picker: AccountDashboard's dialog, refreshing AccountSettings' list.
 */
public class DatePickerFragment extends AccountDashboard.DatePickerFragment {

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months start at 0, so March arrives as 2 and is stored as 3.
        DataStore.saveBirthDate(getActivity(), day, month + 1, year);
        ((AccountSettings) getActivity()).accountAdapter.notifyDataSetChanged();
    }
}
