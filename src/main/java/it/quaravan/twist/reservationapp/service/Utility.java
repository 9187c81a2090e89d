package it.quaravan.twist.reservationapp.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import it.quaravan.twist.reservationapp.R;

/**
 *
 * Classe di Utilità per lo UserInterface.
 */
public class Utility {
	
	/**
	 * Apre il client di posta preferito dall'utilizzatore passando come destinatario
	 *  l'indirizzo mail interno
	 * 
	 */
	public static void sendMail(Context context){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { context.getString(
                R.string.call_email_internal) });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.
                objMail));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		context.startActivity(Intent.createChooser(emailIntent,context.getString(R.string.send_email))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	 

	/**
	 * Ridimensiona il drawable passato in input
	 * @param d
	 * @param resizeH
	 * @param resizeW
	 * @return
	 */
		public static Drawable setResizeButton(Drawable d, double resizeH, double resizeW) {
			d.setBounds(0, 0, (int) (d.getIntrinsicWidth()* resizeW),(int) (d.getIntrinsicHeight()*resizeH));
			return d;
		}

    /**
     * Resize ImageView mantenendo l'aspect ratio.
     *
     * @param context
     * @param iv
     * @param boundBoxInDp
     * @return
     */
    public static ImageView setResizeImage(Context context, ImageView iv, int boundBoxInDp) {
        final Drawable drawing = iv.getDrawable();
        final Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();

        // Get current dimensions
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Determine how much to scale: the dimension requiring less scaling is
        // closer to the its side. This way the image always stays inside your
        // bounding box AND either x/y axis touches it.
        float boundBoxInPx = boundBoxInDp * context.getResources().getDisplayMetrics().density;
        float xScale = boundBoxInPx / width;
        float yScale = boundBoxInPx / height;
        float scale = (xScale <= yScale) ? xScale : yScale;

        // Create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Create a bitmap that is scaled
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        // Apply the scaled bitmap
        Drawable result = new BitmapDrawable(context.getResources(), scaledBitmap);

        iv.setImageDrawable(result);

        return iv;
    }
}
