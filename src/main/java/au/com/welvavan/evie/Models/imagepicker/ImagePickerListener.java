/*
 * Callbacks through which ImagePicker delivers the image as a file URI and, after cropping, as a
 * bitmap.
 */
package au.com.welvavan.evie.Models.imagepicker;

import android.graphics.Bitmap;
import android.net.Uri;

public interface ImagePickerListener {

    void onImageUri(Uri uri);

    void onImageBitmap(Bitmap bitmap);

}
