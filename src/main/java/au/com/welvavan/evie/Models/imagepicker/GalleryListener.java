/*
 * Click handler for the chooser's gallery button. It hands the click to the ImagePicker given at
 * construction.
 */
package au.com.welvavan.evie.Models.imagepicker;

import android.view.View;

class GalleryListener implements View.OnClickListener {

    final ImagePicker picker;

    GalleryListener(ImagePicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View view) {
        picker.openGalleryFromChooser();
    }
}
