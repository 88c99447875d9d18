/*
 * Click handler for the chooser's photo button. It hands the click to takePhotoFromChooser, which
 * dismisses the dialog and checks the camera permission.
 */
package au.com.welvavan.evie.Models.imagepicker;

import android.view.View;

class TakePhotoListener implements View.OnClickListener {

    final ImagePicker picker;

    TakePhotoListener(ImagePicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View view) {
        picker.takePhotoFromChooser();
    }
}
