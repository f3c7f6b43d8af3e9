package com.weldevan.tickalook.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * Date picker in spinner form (no calendar), which makes a year quick to pick. The title the caller
 * sets stays while the date changes.
 */
public class CustomDatePickerDialog extends DatePickerDialog {

	@SuppressWarnings("deprecation")
	public CustomDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, android.R.style.Theme_Holo_Light_Dialog, callBack, year, monthOfYear, dayOfMonth);
		getDatePicker().setCalendarViewShown(false);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		// Old DatePickerDialogs also wrote the date into the title here.
		view.init(year, month, day, this);
	}
}
