package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the outside crop library's CropImage activity, with no screen of its own: it
 * crops the image at the "image-path" extra to the centred largest "aspectX":"aspectY" region,
 * scales it to "outputX" x "outputY" when "scale" is set, saves the result over that file as a
 * JPEG and returns RESULT_OK with "image-path". An unreadable image returns RESULT_CANCELED
 * without it.
 */
public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String path = request.getStringExtra("image-path");
        Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
        if (image == null) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int aspectX = request.getIntExtra("aspectX", width);
        int aspectY = request.getIntExtra("aspectY", height);
        int cropWidth = width;
        int cropHeight = width * aspectY / aspectX;
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = height * aspectX / aspectY;
        }
        Bitmap cropped = Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        if (request.getBooleanExtra("scale", false)) {
            cropped = Bitmap.createScaledBitmap(cropped, request.getIntExtra("outputX", cropWidth), request.getIntExtra("outputY", cropHeight), true);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().putExtra("image-path", path));
        } catch (IOException e) {
            setResult(RESULT_CANCELED, new Intent());
        }
        finish();
    }
}
