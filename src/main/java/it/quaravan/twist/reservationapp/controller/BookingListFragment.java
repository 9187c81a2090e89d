/*
 * Lists the user's reservations. The list first shows the reservations ApplicationModel already
 * holds, then asks the service for the reservation history. On success it refills the adapter from
 * the model; on failure it shows a short toast.
 */
package it.quaravan.twist.reservationapp.controller;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.adapters.BookingListAdapter;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.model.Reservation;
import it.quaravan.twist.reservationapp.service.TwistService;
import it.quaravan.twist.reservationapp.service.TwistServiceCallback;

import java.util.ArrayList;
import java.util.List;

public class BookingListFragment extends ListFragment {

    /**
     * Narrows the inherited adapter to BookingListAdapter, so setting any other adapter type on
     * this list would make the cast throw.
     */
    @Override
    public BookingListAdapter getListAdapter() {
        return (BookingListAdapter) super.getListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_list_booking, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The model's reservations are copied into a new list, so the adapter never holds the
        // model's own list object.
        List<Reservation> reservations = new ArrayList<>(ApplicationModel.getInstance(getActivity()).getReservations());
        setListAdapter(new BookingListAdapter(getActivity(), reservations));

        TwistService.loadReservationsHistory(getActivity(), new TwistServiceCallback() {
            @Override
            public void onResponseFailed() {
                // isAdded guards the toast, because getString needs an attached fragment and the
                // reply may arrive after the fragment has left.
                if (isAdded()) Toast.makeText(getActivity(), getString(R.string.message_response_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponseOther(int detail, String message) {
                // NOOP
            }

            @Override
            public void onResponseOk() {
                // The model is read again after the reply, and a fresh copy replaces the adapter's
                // contents through resetData.
                List<Reservation> reservations = new ArrayList<>(ApplicationModel.getInstance(getActivity()).getReservations());
                getListAdapter().resetData(reservations);
            }
        });
    }
}
