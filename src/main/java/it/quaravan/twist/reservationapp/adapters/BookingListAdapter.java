/*
 * Shows reservations as list rows that ignore taps. ArrayAdapter inflates each row from
 * cell_reservation, and the row then gets a BookingViewHolder, created once per row view and
 * stored as its tag, so a recycled row reuses its holder. The date and time formats are built once
 * from the context's locale and passed to the holder on every bind. resetData replaces the whole
 * list with a single change notification.
 */
package it.quaravan.twist.reservationapp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.adapters.viewholders.BookingViewHolder;
import it.quaravan.twist.reservationapp.adapters.viewholders.ViewHolder;
import it.quaravan.twist.reservationapp.model.Reservation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BookingListAdapter extends ArrayAdapter<Reservation> {

	private final DateFormat dateFormat;
	private final DateFormat timeFormat;

	public BookingListAdapter(final Context context, final List<Reservation> objects) {
		super(context, R.layout.cell_reservation, android.R.id.text1, objects);

		// Create date formats
		final Locale locale = context.getResources().getConfiguration().locale;
		// Long date style and short time style follow the locale of the resource configuration,
		// not the JVM default.
		dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, locale);
		timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale);
	}
	
	/**
	 * Notifications are switched off so that clear and addAll don't each refresh the list; the one
	 * notifyDataSetChanged at the end covers both steps.
	 */
	synchronized public void resetData(final List<Reservation> objects) {
		setNotifyOnChange(false);
		clear();
		addAll(objects);
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows can't be tapped or selected.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or recycles the row and writes the item's toString into text1;
		// bindView then overwrites that text.
		final View dataView = super.getView(position, convertView, parent);
		bindView(dataView, getContext(), getItem(position));
		return dataView;
	}

	private final void bindView(final View view, final Context ctx, final Reservation reservation) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// Create the view holder for the first time, if none is found
		if (viewHolder == null) {
			viewHolder = createViewHolder(view);
		}

		// Update its fields
		bindViewHolder(viewHolder, ctx, reservation);
	}

	protected ViewHolder createViewHolder(final View view) {
		final ViewHolder viewHolder = new BookingViewHolder();
		viewHolder.bind(view);
		view.setTag(viewHolder);
		return viewHolder;
	}

	protected void bindViewHolder(final ViewHolder viewHolder, final Context context, final Reservation reservation) {
		((BookingViewHolder)viewHolder).populate(context, reservation, dateFormat, timeFormat);
	}
}
