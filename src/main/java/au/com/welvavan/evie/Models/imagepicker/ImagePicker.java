/*
 * Lets an activity get an image from the camera or gallery, optionally cropped, and reports it
 * through ImagePickerListener. showChooser offers both sources, and the camera path checks the
 * CAMERA permission first. openCamera and openGallery each call createTempFile before starting an
 * activity with a request code: 1 is camera with crop, 2 is camera, 3 is gallery with crop, 4 is
 * gallery, and 5 is the crop screen. The host activity must forward onActivityResult and
 * onRequestPermissionsResult here. imageFile is the shared state: the camera writes into it,
 * gallery content is copied into it, copyToCacheDir may move it, and the crop screen gets its
 * path.
 */
package au.com.welvavan.evie.Models.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import au.com.welvavan.BBSummit16.R;
import au.com.welvavan.evie.Views.ChoiceDialog;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Random;

public class ImagePicker {

    /**
     * Package-private because RetryPermissionListener reads it to request the permission.
     */
    Activity activity;
    private boolean cropEnabled;
    /**
     * Base name without ".jpg". Each randomized name appends digits to it, so it keeps growing.
     */
    private String tempFileName;
    private ImagePickerListener listener;
    private File imageFile;
    private boolean randomizeFileName;
    private boolean copyToCache;
    private String title;
    private String message;
    private ChoiceDialog chooserDialog;

    /**
     * Defaults are no cropping, copying to cache, and the fixed name "tempfile".
     */
    public ImagePicker(Activity activity, ImagePickerListener listener) {
        this.cropEnabled = false;
        this.randomizeFileName = false;
        this.copyToCache = true;
        this.title = "Upload Image";
        this.message = "Would you like to select and existing image from your gallery or take a new photo?";
        this.activity = activity;
        this.tempFileName = "tempfile";
        this.randomizeFileName = false;
        this.listener = listener;
    }

    /**
     * Copies in 1 KB chunks until end of stream. Neither stream is closed here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Passes imageFile's path to CropImage with a 1:1 aspect and a 350x350 output. The result
     * comes back as request 5.
     */
    private void startCrop() {
        Intent intent = new Intent(activity, CropImage.class);
        intent.putExtra("image-path", this.imageFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 350);
        intent.putExtra("outputY", 350);
        activity.startActivityForResult(intent, 5);
    }

    public void openCamera() {
        Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens if no app can handle the capture intent.
        if (intentTakePhoto.resolveActivity(this.activity.getPackageManager()) != null) {
            try {
                createTempFile();
                // The camera app writes into imageFile through a FileProvider content URI. The
                // authority string must match the provider the app declares, and the file must lie
                // in its configured paths.
                intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "au.com.welvavan.BBSummit16", this.imageFile));
                // Request 1 leads on to cropping, while 2 reports the photo directly.
                activity.startActivityForResult(intentTakePhoto, this.cropEnabled ? 1 : 2);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Other request codes fall through untouched, so the activity can forward every result here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // Copying first means the crop screen reads from the cache copy.
                if (this.copyToCache) {
                    copyToCacheDir();
                }
                startCrop();
                return;
            case 2:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                if (this.copyToCache) {
                    copyToCacheDir();
                }
                try {
                    this.listener.onImageUri(Uri.fromFile(this.imageFile));
                    return;
                } catch (Exception ex) {
                    Log.e("KESTRON", "Error while processing Image Uri", ex);
                    return;
                }
            // Gallery results do not check resultCode. If the picker returns null data, the
            // resulting exception is caught and logged.
            case 3:
                try {
                    try (InputStream inputStream = activity.getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(this.imageFile)) {
                        copy(inputStream, fileOutputStream);
                    }
                    startCrop();
                    return;
                } catch (Exception ex) {
                    Log.e("KESTRON", "Error while creating temp file", ex);
                    return;
                }
            case 4:
                try {
                    try (InputStream inputStream = activity.getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(this.imageFile)) {
                        copy(inputStream, fileOutputStream);
                    }
                    this.listener.onImageUri(Uri.fromFile(this.imageFile));
                    return;
                } catch (Exception ex) {
                    Log.e("KESTRON", "Error while creating temp file", ex);
                    return;
                }
            case 5:
                // The crop counts only if the returned intent carries "image-path". The bitmap is
                // then decoded from imageFile, the same path given to the crop screen, and is
                // reported before the URI.
                if (data != null && data.getStringExtra("image-path") != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(this.imageFile.getPath());
                    this.listener.onImageBitmap(bitmap);
                    this.listener.onImageUri(Uri.fromFile(this.imageFile));
                    return;
                }
                return;
            default:
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 23 is the code used by takePhotoFromChooser and RetryPermissionListener.
            case 23:
                // An empty result, meaning the request was interrupted, counts as denied.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.i("PERMISSIONS", "Camera permission denied");
                    return;
                } else {
                    Log.i("PERMISSIONS", "Camera permission granted");
                    openCamera();
                    return;
                }
            default:
        }
    }

    public void setListener(ImagePickerListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    /**
     * Asks for any openable image type. Request 3 leads to cropping, and 4 reports the image
     * directly.
     */
    public void openGallery() {
        try {
            createTempFile();
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, this.cropEnabled ? 3 : 4);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setRandomizeFileName(boolean randomizeFileName) {
        this.randomizeFileName = randomizeFileName;
    }

    /**
     * Each button goes through a *FromChooser method, which dismisses this dialog before acting.
     */
    public void showChooser() {
        this.chooserDialog = new ChoiceDialog(this.activity);
        this.chooserDialog.setTitle(this.title);
        this.chooserDialog.setMessage(this.message);
        this.chooserDialog.setFirstButton("Take Photo", new TakePhotoListener( this));
        this.chooserDialog.setSecondButton("Open Gallery", new GalleryListener(this));
        this.chooserDialog.show();
    }

    public void setCopyToCache(boolean copyToCache) {
        this.copyToCache = copyToCache;
    }

    public void openGalleryFromChooser() {
        if (this.chooserDialog != null) {
            this.chooserDialog.dismiss();
            this.chooserDialog = null;
        }
        openGallery();
    }

    public void takePhotoFromChooser() {
        if (this.chooserDialog != null) {
            this.chooserDialog.dismiss();
            this.chooserDialog = null;
        }
        // After an earlier denial a rationale dialog is shown first, and its positive button asks
        // again.
        if (ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this.activity).setTitle(R.string.permission_denied).setMessage(R.string.permission_camera).setPositiveButton(R.string.permission_yes, new RetryPermissionListener(this)).setNegativeButton(R.string.permission_no, null).create().show();
                return;
            } else {
                ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.CAMERA}, 23);
                return;
            }
        }
        openCamera();
    }

    /**
     * Appends a random number below 1,000,000 to tempFileName. tempFile stays null, so the loop
     * body runs exactly once. For example, "tempfile" becomes "tempfile482193", and a second call
     * appends again.
     */
    public void generateRandomName() {
        Random generator = new Random();
        File tempFile = null;
        int count = 0;

        do {
            tempFileName +=  generator.nextInt(1000000);
            count++;

        } while (tempFile != null && tempFile.exists() && count < 1000);
    }

    /**
     * Must run before the camera or gallery starts. It removes any old file with this name and
     * creates an empty private file in getFilesDir.
     */
    public void createTempFile() throws IOException {
        File outDir;
        // Renaming happens before the path is built, so imageFile and a later copyToCacheDir both
        // use the new name.
        if (this.randomizeFileName) {
            generateRandomName();
        }
        outDir = this.activity.getFilesDir();
        this.imageFile = new File(outDir, this.tempFileName + ".jpg");
        this.imageFile.delete();
        this.activity.openFileOutput(this.tempFileName + ".jpg", Context.MODE_PRIVATE).close();
        this.imageFile = new File(outDir, this.tempFileName + ".jpg");
    }

    /**
     * Copies imageFile into getCacheDir under the same name, deletes the original, and points
     * imageFile at the copy. If an I/O error occurs, imageFile keeps its old path.
     */
    public void copyToCacheDir() {
        String newName = this.tempFileName + ".jpg";
        try {
            File oldFile = this.imageFile;
            File newFile = new File(this.activity.getCacheDir(), newName);
            try (FileChannel src = new FileInputStream(oldFile).getChannel();
                 FileChannel dest = new FileOutputStream(newFile).getChannel()) {
                src.transferTo(0, src.size(), dest);
            }
            this.imageFile.delete();
            this.imageFile = new File(this.activity.getCacheDir(), newName);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
