/*
 * Builds chooser intents for picking an image. startCameraAndPicker adds, beside the pickers, a
 * camera capture that writes its photo to the given Uri.
 */
package com.velrotro.gpms365.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageUtils {

    public static Intent startCameraAndPicker(Activity activity, Uri output, String title) {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
        return startImagePicker(title).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
    }

    public static Intent startImagePicker(String title) {
        // CATEGORY_OPENABLE limits the choices to content that can be opened as a stream.
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        return Intent.createChooser(picker, title);
    }
}
