package it.gartevo.mkplayer.view;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.TextView;

import it.gartevo.mkplayer.R;

public class ViewUtils {
	public static void DrawBullet(TextView pIconSong, int pColor, String pTitle, Drawable pBulletBackground) {
		// con la semantica di "setBackground" la shape rimane condivisa e quindi cambiando il colore lo cambio a tutti
		// e' necessario (in caso del color) creare una nuova istanza al BACKGROUND (anche se usato su src va bene)
		if (pBulletBackground != null) {
			try {
				pIconSong.setBackground(pBulletBackground);
			} catch (NoSuchMethodError e) {
				pIconSong.setBackgroundDrawable(pBulletBackground);
			}
		}
		pIconSong.setText(pTitle);
		final LayerDrawable bgDrawable = (LayerDrawable) pIconSong.getBackground(); // e' LayerDrawable (<layer-list>)
		if (bgDrawable != null) {
			GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.icon_shape_id);
			if (shape != null) {
				shape.setColor(pColor);
			}
		} else {
			// senza background si colora il testo
			pIconSong.setTextColor(pColor);
		}
	}

	public static String FormatDuration(final int pDuration) {
		int minutes = pDuration / 60000;
		int seconds = (pDuration / 1000) % 60;
		return String.format("%02d:%02d", minutes, seconds);
	}

	public static String FormatPercentage(final int pLevel) {
		return String.format("%2d%%", pLevel);
	}
}
