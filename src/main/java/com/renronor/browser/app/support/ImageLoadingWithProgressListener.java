/*
 * Image loading callback that shows an optional progress bar while a load runs, and sets it to
 * GONE when the load completes or fails. The bar may be null, in which case every callback does
 * nothing.
 */
package com.renronor.browser.app.support;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoadingWithProgressListener implements ImageLoadingListener {

    private ProgressBar progressBarPhoto;

    public ImageLoadingWithProgressListener(ProgressBar progressBarPhoto) {
        this.progressBarPhoto = progressBarPhoto;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        if (progressBarPhoto != null) {
            progressBarPhoto.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (progressBarPhoto != null) {
            progressBarPhoto.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (progressBarPhoto != null) {
            progressBarPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Cancellation leaves the bar's visibility unchanged.
     */
    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }
}
