/*
 * Runs the PhotosUploader service end to end. A project and two photo folders are written under
 * the app's files directory and four upload entries are queued; login then starts the service. The
 * test waits until the queue is empty, then checks where the photos landed in a temporary folder
 * given as the cloud directory.
 */
package com.pr.itsolutions.geoaid.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pr.itsolutions.geoaid.TestEnv;
import com.pr.itsolutions.geoaid.activity.CameraActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.types.PhotoUploadEntry;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.dao.PhotosDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotosUploaderTest extends TestEnv {
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    @Test
    public void queuedPhotosAreUploadedAfterLoginAndEntriesWithoutProjectOrPhotosDropped() throws Exception {
        // Set before login starts the service, so uploads go to the temporary folder.
        System.setProperty("cloud.dir", cloud.getRoot().getPath());
        logIn();
        RoomDBInstance db = RoomDBInstance.getInstance();
        long id = db.projectDao().insertProject(new Project("Budowa", "Jan Kowalski", "", "", "", "", "", "",
                "2024-05-14", USER_ID, "sl", "", false, null, null));
        File photos = new File(CameraActivity.buildProjectPath(RuntimeEnvironment.getApplication().getFilesDir(),
                "Jan Kowalski", "Budowa", "B-1", String.valueOf(id), 15));
        Files.write(new File(photos, "0.jpg").toPath(), new byte[]{1, 2, 3});
        File level = new File(CameraActivity.buildPhotoDirPath(RuntimeEnvironment.getApplication().getFilesDir(),
                "Jan Kowalski", "Budowa", "R-1", String.valueOf(id), 15, "h1"));
        Files.write(new File(level, "3.jpg").toPath(), new byte[]{4, 5});
        PhotosDao queue = db.photosDao();
        // Of the four entries, only B-1 and R-1 have photos on disk. B-2 has no folder, and the
        // last names project 999, which was never inserted. The queue still ends empty, so such
        // entries are dropped, not kept.
        queue.insertEntry(new PhotoUploadEntry(USER_ID, "Budowa", id, "B-1", "Jan Kowalski", null, null));
        queue.insertEntry(new PhotoUploadEntry(USER_ID, "Budowa", id, "B-2", "Jan Kowalski", null, null));
        queue.insertEntry(new PhotoUploadEntry(USER_ID, "Budowa", id, "R-1", "Jan Kowalski", "1.0_piaskowiec", "h1"));
        queue.insertEntry(new PhotoUploadEntry(USER_ID, "Usunięty", 999L, "B-1", "Jan Kowalski", null, null));

        // The pause and resume come before login, so the login below starts the service with
        // uploads resumed.
        PhotosUploader.pauseUploads();
        PhotosUploader.resumeUploads();
        AppController.onUserLoggedIn();
        // Robolectric only records the start, so the test takes that intent and runs the service
        // itself through startCommand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PhotosUploader.class.getName(), started.getComponent().getClassName());
        ServiceController<PhotosUploader> service = Robolectric.buildService(PhotosUploader.class, started).create().startCommand(0, 1);
        // waitFor polls until the queue drains; the service is destroyed only after that.
        waitFor(() -> queue.getAllEntries(USER_ID).isEmpty());
        service.destroy();

        assertTrue(queue.getAllEntries(USER_ID).isEmpty());
        String link = db.projectDao().getProject(id).get(0).sharelink;
        File shared = new File(URI.create(link));
        assertEquals("Budowa(" + id + ")", shared.getName());
        assertEquals("Jan Kowalski", shared.getParentFile().getName());
        assertTrue(new File(shared, "B-1/0.jpg").exists());
        // The level photo was written under the local folder "h1" but lands under the entry's
        // "1.0_piaskowiec" name. The shared folder is "Budowa(<id>)", inside a folder named as the
        // entries' person field.
        assertTrue(new File(shared, "R-1/1.0_piaskowiec/3.jpg").exists());
    }
}
