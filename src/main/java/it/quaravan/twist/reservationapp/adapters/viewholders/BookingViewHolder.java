/*
 * Holds the four text views of a reservation row and fills them from a Reservation. bind must run
 * before populate, because populate writes to the cached views. The date line shows the start
 * date. The time line shows a start-end range with the interval length, only the start time, or
 * nothing, depending on which dates are set.
 */
package it.quaravan.twist.reservationapp.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.Reservation;

import java.text.DateFormat;
import java.util.Date;

public class BookingViewHolder implements ViewHolder {
	private TextView carIdTextView;
	private TextView dateTextView;
	private TextView statusTextView;
	private TextView timeTextView;

	public void bind(View view) {
		carIdTextView = (TextView) view.findViewById(android.R.id.text1);
		dateTextView = (TextView) view.findViewById(android.R.id.text2);
		statusTextView = (TextView) view.findViewById(R.id.text_status);
		timeTextView = (TextView) view.findViewById(R.id.text_time);
		// Storing itself as the tag lets a recycled row find this holder again.
		view.setTag(this);
	}

	public void populate(final Context context, final Reservation reservation, final DateFormat dateFormat, final DateFormat timeFormat) {
		carIdTextView.setText(reservation.getCarId());
		
		final Reservation.Status status = reservation.getStatus();
		if (status != null) {
			// The status text comes from a string resource id; a null status clears the line.
			statusTextView.setText(status.getStringResourceId());
		} else {
			statusTextView.setText(null);
		}

		final Date startDate = reservation.getReservationStartDate();
		final Date endDate = reservation.getReservationEndDate();
		
		// There are three cases: both dates give a time range with its length, only a start date
		// gives the start time alone, and anything else clears both lines, including an end date
		// with no start.
		if (startDate != null && endDate != null) {
			dateTextView.setText(dateFormat.format(startDate));
			timeTextView.setText(context.getString(R.string.cell_reservation_time,
					timeFormat.format(startDate), timeFormat.format(endDate), 
					getIntervalLength(context,endDate, startDate)));
		} else if (startDate != null) {
			dateTextView.setText(dateFormat.format(startDate));
			timeTextView.setText(timeFormat.format(startDate));
		} else {
			dateTextView.setText(null);
			timeTextView.setText(null);
		}
	}

	private static final String getIntervalLength(Context context, final Date endDate, final Date startDate) {
		// The absolute difference in whole seconds, so argument order doesn't matter and
		// milliseconds are dropped; a gap under one second yields "00:00".
		long intervalLenghtSeconds = Math.abs((endDate.getTime() - startDate.getTime())  / 1000); 
		String s;	
		
		if (intervalLenghtSeconds == 0) {
			s = "00:00";
		} else {
			int hours = 0, minutes = 0, seconds = 0; 
			if (intervalLenghtSeconds >= 3600) {
				hours = (int)(intervalLenghtSeconds / 3600);
			}
			if (intervalLenghtSeconds >= 60) {
				minutes = (int) (intervalLenghtSeconds / 60) % 60;
			}
			if (intervalLenghtSeconds >= 1) {

				seconds = (int) intervalLenghtSeconds % 60;
			}
			// Hours don't wrap at 24. Example: 5430 s gives hours 5430/3600 = 1, minutes 90 % 60 =
			// 30 and seconds 30, and these are formatted through hour_format.
			s = context.getString(R.string.hour_format, hours, minutes, seconds);
		}
		
		return(s);
	}

}
