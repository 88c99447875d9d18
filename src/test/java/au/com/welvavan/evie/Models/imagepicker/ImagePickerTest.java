/*
 * Tests ImagePicker under Robolectric, with a real set-up Activity as its host. The picker starts
 * activities and permission requests on the host, and the tests read them back from the shadow and
 * feed the outcomes in through picker.onActivityResult and onRequestPermissionsResult. Results
 * reach the listener and collect in uris and bitmaps in call order. The request codes exercised
 * are 2 for camera capture, 3 for gallery with crop, 4 for gallery without crop, 5 for crop and 23
 * for the camera permission. Native graphics mode lets the crop test draw, encode and decode real
 * pixels.
 */
package au.com.welvavan.evie.Models.imagepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;

import au.com.welvavan.BBSummit16.R;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Plays the host Activity: it forwards results to the picker and answers the started intents. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {

    /**
     * A content URI whose bytes are registered with the shadow content resolver on each pick.
     */
    private static final Uri PICKED = Uri.parse("content://gallery/images/1");

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowActivity host = shadowOf(activity);
    private final List<Uri> uris = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final ImagePicker picker = new ImagePicker(activity, new ImagePickerListener() {
        @Override
        public void onImageUri(Uri uri) {
            uris.add(uri);
        }

        @Override
        public void onImageBitmap(Bitmap bitmap) {
            bitmaps.add(bitmap);
        }
    });

    /**
     * The caller must already have opened the gallery, because the started request is taken off
     * the host's queue and its code checked before the result is delivered.
     */
    private void pick(byte[] content, int requestCode) {
        // A new stream is registered on every call because a ByteArrayInputStream can be read only
        // once, and the second gallery pick needs fresh bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(PICKED, new ByteArrayInputStream(content));
        assertEquals(requestCode, host.getNextStartedActivityForResult().requestCode);
        picker.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(PICKED));
    }

    /**
     * Opens the chooser, checks its title and message, clicks the button with the given id, and
     * requires that the click closed the dialog.
     */
    private Button chooserButton(int id) {
        picker.showChooser();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        assertEquals("Upload Image", ((TextView) chooser.findViewById(R.id.choice_title)).getText().toString());
        assertTrue(((TextView) chooser.findViewById(R.id.choice_message)).getText().toString().startsWith("Would you like"));
        Button button = chooser.findViewById(id);
        button.performClick();
        assertFalse(chooser.isShowing());
        return button;
    }

    @Test
    public void chooserButtonsStartTheirFlows() {
        // The second button opens the gallery with a GET_CONTENT request for any image type.
        assertEquals("Open Gallery", chooserButton(R.id.choice_second).getText().toString());
        Intent gallery = host.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        // The first button does not open the camera straight away. It asks for the CAMERA
        // permission with code 23.
        assertEquals("Take Photo", chooserButton(R.id.choice_first).getText().toString());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, host.getLastRequestedPermission().requestedPermissions);
        assertEquals(23, host.getLastRequestedPermission().requestCode);
    }

    @Test
    public void galleryCopiesPickedContentIntoTempFile() throws Exception {
        picker.openGallery();
        pick(new byte[]{1, 2, 3}, 4);
        // Without randomizing, the picked bytes are copied verbatim into filesDir/tempfile.jpg and
        // handed back as a file URI.
        File file = new File(uris.get(0).getPath());
        assertEquals(new File(activity.getFilesDir(), "tempfile.jpg"), file);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));

        picker.setRandomizeFileName(true);
        picker.openGallery();
        pick(new byte[]{4}, 4);
        // With randomizing on, digits follow "tempfile" in the name, so each pick gets its own
        // file.
        assertTrue(uris.get(1).getLastPathSegment().matches("tempfile\\d+\\.jpg"));
    }

    @Test
    public void cameraPermissionRationaleAsksAgain() {
        // When Android reports that a rationale should be shown, the picker shows an explanation
        // dialog before making any request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        picker.takePhotoFromChooser();
        assertNull(host.getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_denied), shadowOf(rationale).getTitle().toString());
        assertEquals(activity.getString(R.string.permission_camera), shadowOf(rationale).getMessage().toString());
        assertEquals(activity.getString(R.string.permission_no), rationale.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Button yes = rationale.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.permission_yes), yes.getText().toString());
        yes.performClick();
        // Runs any work the click posted to the main looper, so the permission request can appear
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(23, host.getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedCameraPhotoMovesToCache() throws Exception {
        // Registers an activity that answers ACTION_IMAGE_CAPTURE, so the capture intent has a
        // camera to resolve to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        String[] permissions = {Manifest.permission.CAMERA};

        // Neither a denial nor an empty results array starts the camera.
        picker.onRequestPermissionsResult(23, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        picker.onRequestPermissionsResult(23, permissions, new int[0]);
        assertNull(host.getNextStartedActivityForResult());

        picker.onRequestPermissionsResult(23, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes into filesDir/tempfile.jpg through this content URI under the app's
        // authority.
        assertEquals("content://au.com.welvavan.BBSummit16/images/tempfile.jpg", output.toString());
        // A cancelled capture reports nothing to the listener.
        picker.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertTrue(uris.isEmpty());
        // Writes the bytes the way a camera app would, through the output URI.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{9, 8});
        }
        // RESULT_OK with no data intent is enough. The photo is moved from filesDir to cacheDir,
        // and its file URI is reported.
        picker.onActivityResult(2, Activity.RESULT_OK, null);
        File photo = new File(activity.getCacheDir(), "tempfile.jpg");
        assertEquals(Uri.fromFile(photo), uris.get(0));
        assertArrayEquals(new byte[]{9, 8}, Files.readAllBytes(photo.toPath()));
        assertFalse(new File(activity.getFilesDir(), "tempfile.jpg").exists());
    }

    @Test
    public void cropCutsCentredSquare() throws Exception {
        // 600x300: red sides around a green centre square
        Bitmap wide = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wide);
        canvas.drawColor(Color.RED);
        // Clips to the centre 300x300 square, x 150 to 450, so only that square turns green and a
        // 150-pixel red band stays on each side.
        canvas.clipRect(150, 0, 450, 300);
        canvas.drawColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.PNG, 100, png);

        // With crop on, the gallery request uses code 3 instead of 4, and the picked image is then
        // sent to CropImage with code 5.
        picker.setCropEnabled(true);
        picker.openGallery();
        pick(png.toByteArray(), 3);
        ShadowActivity.IntentForResult crop = host.getNextStartedActivityForResult();
        assertEquals(5, crop.requestCode);
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());

        // CropImage crops and finishes inside onCreate, so its result code and intent can be read
        // from the shadow right after setup.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImage.class, crop.intent).setup().get());
        picker.onActivityResult(5, cropper.getResultCode(), cropper.getResultIntent());
        Bitmap cropped = bitmaps.get(0);
        // The green checks below pass only with a 1:1 aspect. That gives cropHeight 600*1/1 = 600,
        // which exceeds 300, so the crop becomes 300x300 at x offset (600-300)/2 = 150, exactly
        // the green square, then scaled to 350x350.
        assertEquals(350, cropped.getWidth());
        assertEquals(350, cropped.getHeight());
        // Samples near both corners and the centre. The loose colour bounds allow for JPEG loss
        // and for scaling blur at the edges.
        for (int xy : new int[]{2, 175, 347}) {
            int pixel = cropped.getPixel(xy, xy);
            assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);
        }
        // The cropped result is written over the same filesDir/tempfile.jpg, and that file's URI
        // is what gets reported.
        assertEquals(Uri.fromFile(new File(activity.getFilesDir(), "tempfile.jpg")), uris.get(0));
        // A cancelled crop adds no bitmap.
        picker.onActivityResult(5, Activity.RESULT_CANCELED, null);
        assertEquals(1, bitmaps.size());
    }
}
