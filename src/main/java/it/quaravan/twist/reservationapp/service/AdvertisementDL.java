package it.quaravan.twist.reservationapp.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 * Scarica in background la pubblicita' corrente dal server aziendale nei file privati dell'app,
 * per mostrarla all'avvio successivo.
 */
public class AdvertisementDL extends AsyncTask<String, Void, Boolean> {

    private static final String kADVERTISEMENT_URL = System.getProperty("twist.webservices", "https://www.carshare.example/webservices") + "/advertisement/";

    private final Context context;

    public AdvertisementDL(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Nome del file della pubblicita', secondo la densita' dello schermo, cosi' che il server
     * possa inviare un'immagine adatta.
     */
    public static String advertisementFilename(Context context) {
        return "advertisement_" + context.getResources().getDisplayMetrics().densityDpi + ".png";
    }

    public static boolean doesAdvertisementExist(Context context) {
        return new File(context.getFilesDir(), advertisementFilename(context)).exists();
    }

    /**
     * @return la pubblicita' salvata, o null se manca o non e' un'immagine.
     */
    public static Bitmap getAdvertisement(Context context) {
        return BitmapFactory.decodeFile(new File(context.getFilesDir(), advertisementFilename(context)).getPath());
    }

    /**
     * Scarica in un file temporaneo e lo sostituisce al precedente solo a download completato.
     */
    @Override
    protected Boolean doInBackground(String... filenames) {
        File target = new File(context.getFilesDir(), filenames[0]);
        File temp = new File(context.getFilesDir(), filenames[0] + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(kADVERTISEMENT_URL + filenames[0]).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            return temp.renameTo(target);
        } catch (Exception e) {
            Log.w("AdvertisementDL", "Download failed: " + e);
            temp.delete();
            return false;
        }
    }
}
