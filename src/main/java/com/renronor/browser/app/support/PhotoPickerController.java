/*
 * Lets a fragment get an image either from a gallery pick or a camera capture, then turns the
 * activity result into a File and a MIME type for a listener. showPhotoPickerDialog shows a
 * two-item list and starts the chosen activity through the fragment, so the result returns to that
 * fragment. The fragment must then pass the result to dispatchActivityResult on the same
 * controller instance. The camera path depends on imageFromCameraFile, which is set when the
 * capture starts and read when its result arrives.
 */
package com.renronor.browser.app.support;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.support.helpers.DialogHelper;
import com.renronor.browser.app.support.helpers.FileHelper;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class PhotoPickerController {
    public static final int REQUEST_CODE_SELECT_PHOTO = 76;   // gallery
    public static final int REQUEST_CODE_TAKE_PHOTO = 77; // camera

    /**
     * Target file for the camera capture. It is set only when the camera item is chosen, so a new
     * controller instance that receives the camera result sees null here.
     */
    private File imageFromCameraFile;

    public void showPhotoPickerDialog(final Fragment onActivityResultHandlerFragment) {
        Context context = onActivityResultHandlerFragment.getActivity();
        final String[] items = {
                context.getString(R.string.from_gallery),
                context.getString(R.string.take_a_photo)
        };
        DialogHelper.buildListDialog(context, context.getString(R.string.pick_a_photo), items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent photoPickerIntent;
                // which is the clicked list index: 0 is the first item (gallery) and 1 is the
                // second (camera), so these cases must stay in step with the order of items.
                switch (which) {
                    case 0:
                        photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        onActivityResultHandlerFragment.startActivityForResult(photoPickerIntent,
                                REQUEST_CODE_SELECT_PHOTO);
                        break;
                    case 1:
                        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The file is created before launch and passed as EXTRA_OUTPUT so the
                        // camera app writes the photo into it; the result intent's data is not
                        // read for this request.
                        imageFromCameraFile = FileHelper.createImageMediaFile();
                        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFromCameraFile));
                        onActivityResultHandlerFragment.startActivityForResult(takePhoto, REQUEST_CODE_TAKE_PHOTO);
                        break;
                }
            }
        }).show();
    }

    public void dispatchActivityResult(int requestCode, final int resultCode, final Intent data, @NotNull final OnPhotoPickedListener listener) {
        Timber.v("dispatchActivityResult controller requestCode: " + requestCode + " resultCode: " + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:
                // On success the pre-created file is reported with a fixed "image/jpg" type;
                // otherwise the unused target file is deleted if it was created.
                if (resultCode == Activity.RESULT_OK) {
                    listener.onPhotoPicked(imageFromCameraFile, "image/jpg");
                } else if (imageFromCameraFile != null && imageFromCameraFile.exists()) {
                    imageFromCameraFile.delete();
                }
                break;
            case REQUEST_CODE_SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        File imageFile;
                        // The MIME type is first derived from the URI string; when that is empty,
                        // the ContentResolver's type for the URI is used, which may still be null.
                        String mimeType = FileHelper.getMimeType(selectedImage.toString());
                        if (TextUtils.isEmpty(mimeType)){
                            ContentResolver cr = App.getInstance().getContentResolver();
                            mimeType = cr.getType(selectedImage);
                        }
                        imageFile = FileHelper.getFileFromUri(App.getInstance(), selectedImage);
                        // Only a resolved file is reported; if the URI cannot be turned into a
                        // file, neither callback runs.
                        if (imageFile != null) {
                            listener.onPhotoPicked(imageFile, mimeType);
                        }
                    } else {
                        // The error callback fires only for an OK result that carries no URI; a
                        // cancelled gallery pick produces no callback at all.
                        listener.onPhotoPickError();
                    }
                }
                break;
        }
    }

    public interface OnPhotoPickedListener {
        void onPhotoPicked(File photoFile, String mime);

        void onPhotoPickError();
    }
}
