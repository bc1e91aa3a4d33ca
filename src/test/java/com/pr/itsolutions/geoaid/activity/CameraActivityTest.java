/*
 * Drives the photo screen end to end. Each test logs a user in, stores one project, turns the GPS
 * on with one fix and opens the screen for one test point of that project. To take a photo, the
 * test taps a slot and reads the capture intent the screen started. It then writes a JPEG with an
 * EXIF rotation to the file the screen asked for and feeds back RESULT_OK. The assertions read the
 * processed file from the directory the screen builds and the upload queue in the database.
 */
package com.pr.itsolutions.geoaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.widget.SwitchCompat;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.PhotoUploadEntry;
import com.pr.itsolutions.geoaid.types.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import app.geo.dictionary.GeoDictionaries;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest extends TestEnv {
    private long projectId;
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void setUp() {
        logIn();
        // The returned row id is what the screen receives as project id, and what the photo path
        // and the upload entry are checked against.
        projectId = RoomDBInstance.getInstance().projectDao().insertProject(new Project("Budowa", "Jan Kowalski", "", "", "",
                "", "", "", "2024-05-14", USER_ID, "sl", "", false, null, null));
        gpsOn();
        // The fix is delivered before the screen opens, so these are the coordinates expected in
        // the photo's EXIF.
        gpsFix(50.0614, 19.9366, 0);
        open(new Intent());
    }

    private void open(Intent extras) {
        // putExtras(extras) comes last, so keys in extras override the defaults. The core-level
        // test uses this to add a level and its folder key.
        controller = Robolectric.buildActivity(CameraActivity.class, new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra(GeoDictionaries.projectNameKey, "Budowa").putExtra(GeoDictionaries.projectIdKey, projectId)
                .putExtra(GeoDictionaries.quabebexNameKey, "B-1").putExtras(extras)).setup();
        activity = controller.get();
    }

    private File savedPhoto(int slot, String levelFolder) {
        // Uses the screen's own path builder with the same arguments the screen is given. A null
        // level folder gives the point's directory, and a value such as h1 gives that folder
        // instead.
        return new File(CameraActivity.buildPhotoDirPath(activity.getFilesDir(), "Jan Kowalski", "Budowa", "B-1",
                String.valueOf(projectId), 15, levelFolder), slot + ".jpg");
    }

    /** Taps the slot and answers the camera intent as the device would, with a 2400x1600 photo turned by EXIF. */
    private void takePhoto(int slot, int button) throws Exception {
        activity.findViewById(button).performClick();
        // The screen must have started the camera for a result; a null here means the tap launched
        // nothing.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The screen chooses the output file through EXTRA_OUTPUT, and writing there is what the
        // camera app would do.
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(slot + ".jpg", shot.getName());
        // A 2400x1600 image tagged ROTATE_90 is upright at 1600x2400, which is why the saved
        // results come out taller than wide.
        ImageIO.write(new BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        ExifInterface turned = new ExifInterface(shot.getPath());
        turned.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        turned.saveAttributes();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // The raw capture must be gone once the result is handled, so the screen keeps only its
        // processed copy.
        assertFalse(shot.exists());
    }

    @Test
    public void photoIsSavedWithItsExifAndQueuedForUpload() throws Exception {
        takePhoto(2, R.id.photo2);
        File photo = savedPhoto(2, null);
        BufferedImage saved = ImageIO.read(photo);
        // The upright size 1600x2400 reduced to a third on each side gives 800x1200.
        assertEquals(800, saved.getWidth());
        assertEquals(1200, saved.getHeight());
        ExifInterface exif = new ExifInterface(photo.getPath());
        assertEquals("B-1", exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        // EXIF stores coordinates as degree, minute and second rationals, so they are compared
        // within 1e-4, not exactly.
        assertEquals(50.0614, latLong[0], 1e-4);
        assertEquals(19.9366, latLong[1], 1e-4);
        // The upload entry is written after the result is handled, so the test runs the main
        // looper until a row appears.
        waitFor(() -> !RoomDBInstance.getInstance().photosDao().getAllEntries(USER_ID).isEmpty());
        List<PhotoUploadEntry> queued = RoomDBInstance.getInstance().photosDao().getAllEntries(USER_ID);
        assertEquals("B-1", queued.get(0).test_name);
        assertEquals(Long.valueOf(projectId), queued.get(0).project_id);
    }

    @Test
    public void corePhotoOfALevelGoesToItsFolderInLargerSize() throws Exception {
        // Reopening replaces the controller and activity; the level and hash keys route the photo
        // into that level's folder.
        open(new Intent().putExtra(GeoDictionaries.coreLevelKey, "1.0_piaskowiec").putExtra(GeoDictionaries.levelPhotosHashKey, "h1"));
        takePhoto(1, R.id.photo1);
        BufferedImage saved = ImageIO.read(savedPhoto(1, "h1"));
        // A core photo of a level keeps the full upright size, 1600x2400, three times the plain
        // point photo on each side.
        assertEquals(1600, saved.getWidth());
        assertEquals(2400, saved.getHeight());
        waitFor(() -> !RoomDBInstance.getInstance().photosDao().getAllEntries(USER_ID).isEmpty());
        PhotoUploadEntry queued = RoomDBInstance.getInstance().photosDao().getAllEntries(USER_ID).get(0);
        // The entry keeps the level as the server subdirectory and the hash as the local folder.
        assertEquals("1.0_piaskowiec", queued.subdir);
        assertEquals("h1", queued.local_subdir);
    }

    @Test
    public void longPressDeletesAfterConfirmingAndOptionsAreStored() throws Exception {
        takePhoto(0, R.id.photo0);
        // A long press on a filled slot only opens a confirmation; the file is deleted after its
        // remove button is tapped.
        activity.findViewById(R.id.photo0).performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.remove_btn).performClick();
        assertFalse(savedPhoto(0, null).exists());

        activity.findViewById(R.id.edit_photo_options).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        UserSession session = new UserSession(activity);
        int[] switches = {R.id.camera_localization_option, R.id.camera_date_option, R.id.camera_time_option, R.id.project_name_option};
        // The flags are read before toggling, and each switch must write its setting at once, so
        // every flag read afterwards is flipped.
        boolean[] before = {session.isLocalizationEnabled(), session.isDateEnabled(), session.isTimeEnabled(), session.isProjectNameEnabled()};
        for (int id : switches) {
            ((SwitchCompat) options.findViewById(id)).toggle();
        }
        boolean[] after = {session.isLocalizationEnabled(), session.isDateEnabled(), session.isTimeEnabled(), session.isProjectNameEnabled()};
        for (int i = 0; i < switches.length; i++) {
            assertEquals(!before[i], after[i]);
        }
        options.findViewById(R.id.camera_options_close).performClick();
        activity.findViewById(R.id.jump_to_project_element).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
        // Destroying the activity must unregister it from GPS updates; gpsOn() is called again
        // only to reach the location manager's shadow.
        assertFalse(shadowOf(gpsOn()).getLocationUpdateListeners().contains(activity));
    }
}
