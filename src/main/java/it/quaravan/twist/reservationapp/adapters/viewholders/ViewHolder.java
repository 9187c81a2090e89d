/*
 * Contract for row holders: bind caches a row view's children.
 */
package it.quaravan.twist.reservationapp.adapters.viewholders;

import android.view.View;

public interface ViewHolder {
	void bind(View view);
}
