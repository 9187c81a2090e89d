package it.quaravan.twist.reservationapp.model;

import it.quaravan.twist.reservationapp.R;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Contenitore per i dati di una prenotazione. Le prenotazioni si ordinano dalla più recente.
 */
public class Reservation implements Comparable<Reservation> {

    /**
     * Enumeratore degli stati di una prenotazione, con le parole ("azione") usate dal server
     */
    public static enum Status {
        ACTIVE("active", R.string.reservation_status_active),
        EXPIRED("expired", R.string.reservation_status_expired),
        INUSE("inuse", R.string.reservation_status_inuse),
        SYSTEM_CANCELLED("system_cancelled", R.string.reservation_status_system_cancelled),
        USER_CANCELLED("user_cancelled", R.string.reservation_status_user_cancelled),
        NULL("", R.string.reservation_status_null);

        private final String word;
        private final int stringResourceId;

        Status(String word, int stringResourceId) {
            this.word = word;
            this.stringResourceId = stringResourceId;
        }

        public int getStringResourceId() {
            return stringResourceId;
        }

        public static Status getFromString(String string) {
            for (Status status : values()) {
                if (status.word.equalsIgnoreCase(string)) {
                    return status;
                }
            }
            return NULL;
        }
    }

    /**
     * Ordine di creazione: distingue due prenotazioni con le stesse date
     */
    private static final AtomicLong counter = new AtomicLong();
    private final long sequence = counter.incrementAndGet();

    /**
     * Targa dell'auto prenotata
     */
    private String carId;

    /**
     * Durata della prenotazione
     */
    private long duration;

    /**
     * Inizio e fine della prenotazione
     */
    private Date reservationStartDate;
    private Date reservationEndDate;

    private Status status;

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Date getReservationStartDate() {
        return reservationStartDate;
    }

    public void setReservationStartDate(Date reservationStartDate) {
        this.reservationStartDate = reservationStartDate;
    }

    public Date getReservationEndDate() {
        return reservationEndDate;
    }

    public void setReservationEndDate(Date reservationEndDate) {
        this.reservationEndDate = reservationEndDate;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * La più recente prima (senza data in fondo); a pari data, l'ordine di arrivo.
     */
    @Override
    public int compareTo(Reservation other) {
        long mine = reservationStartDate == null ? Long.MIN_VALUE : reservationStartDate.getTime();
        long theirs = other.reservationStartDate == null ? Long.MIN_VALUE : other.reservationStartDate.getTime();
        if (mine != theirs) {
            return mine > theirs ? -1 : 1;
        }
        return Long.compare(sequence, other.sequence);
    }
}
