/*
 * Callback that receives the Bitmap produced by DownLoadImage.
 */
package com.sms.kontrol.tareas;

import android.graphics.Bitmap;

public interface ResultListener {

    void onResultsSucceeded(Bitmap images);

}
