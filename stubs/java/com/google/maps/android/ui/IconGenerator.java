// Stand-in for android-maps-utils 0.4.4 for runs without Google Play services; only the members this app uses.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Draws a text label on a white box, for marker icons. */
public class IconGenerator {
    private final float density;

    public IconGenerator(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public Bitmap makeIcon(CharSequence text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14 * density);
        paint.setColor(Color.BLACK);
        String label = text == null ? "" : text.toString();
        int pad = Math.round(8 * density);
        int width = (int) Math.ceil(paint.measureText(label)) + 2 * pad;
        int height = (int) Math.ceil(paint.getTextSize()) + 2 * pad;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(label, pad, pad + paint.getTextSize(), paint);
        return bitmap;
    }
}
