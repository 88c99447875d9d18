/*
 * Positive-button handler of the camera rationale dialog. It requests CAMERA again with code 23,
 * so once the activity forwards the answer, ImagePicker.onRequestPermissionsResult opens the
 * camera if the permission is granted.
 */
package au.com.welvavan.evie.Models.imagepicker;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

class RetryPermissionListener implements DialogInterface.OnClickListener {

    final ImagePicker picker;

    RetryPermissionListener(ImagePicker picker) {
        this.picker = picker;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(picker.activity, new String[]{Manifest.permission.CAMERA}, 23);

    }
}
