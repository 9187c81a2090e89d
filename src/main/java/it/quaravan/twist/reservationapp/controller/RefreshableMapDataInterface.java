package it.quaravan.twist.reservationapp.controller;

public interface RefreshableMapDataInterface
{

	/**
	 * Refreshes the data shown on the map.
	 */
	public void refreshData();
}
