/*
 * Started Android service that keeps uploading queued photo folders for the signed-in user to a
 * cloud share. start launches it, or restarts it for another user id. onCreate puts uploadLoop on
 * a single worker thread, which every two seconds, when the network is up, reads the queued
 * PhotoUploadEntry rows, sends each through PhotoShareClient and deletes the rows that uploadEntry
 * reports as done. Static flags shared across instances let other code pause and resume the loop,
 * and onDestroy ends it. The static notification helpers all post under id 123, so each replaces
 * the one shown before.
 */
package com.pr.itsolutions.geoaid.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import cloud.PhotoShareClient;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.CameraActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.types.PhotoUploadEntry;
import com.pr.itsolutions.geoaid.types.Project;
import com.pr.itsolutions.geoaid.types.dao.PhotosDao;
import com.pr.itsolutions.geoaid.types.dao.ProjectDao;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotosUploader extends Service {
    /**
     * Resolved when the class loads, so AppController.appContext must already be set; it also
     * serves as the notification channel id.
     */
    private static final String appName = AppController.appContext.getResources().getString(R.string.app_name);
    /**
     * Static, so a pause set while no service runs still holds when the next one starts, until
     * resumeUploads or onDestroy clears it.
     */
    private static final AtomicBoolean uploadPaused = new AtomicBoolean(false);
    /**
     * Set in onStartCommand and cleared in onDestroy; start reads it together with activeId to
     * decide whether a restart is needed.
     */
    private static boolean serviceRunning = false;
    /**
     * User id of the running uploader; start sets it before starting, and the constructor resets
     * it to the session's user.
     */
    private static int activeId;
    public static Runnable uploadRunnable = null;
    public Context context = this;
    private final UserSession settings;
    private final PhotosDao photosDao;
    private final ProjectDao projectDao;
    ExecutorService executor;
    /**
     * Per-instance stop flag, replaced in onCreate and set in onDestroy; only this flag ends
     * uploadLoop.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    public PhotosUploader() {
        settings = new UserSession(AppController.appContext);

        activeId = settings.getUserId();
        photosDao = RoomDBInstance.getInstance().photosDao();
        projectDao = RoomDBInstance.getInstance().projectDao();
    }

    /**
     * Does nothing when the service already runs for userId. Otherwise a running service is
     * stopped first and a new one started. For example, while running for user 5, start(ctx, 7)
     * stops it, sets activeId to 7 and starts it again.
     */
    public static void start(Context context, int userId) {
        if (serviceRunning && activeId == userId) {
            return;
        }
        Intent serviceIntent = new Intent(AppController.appContext, PhotosUploader.class);
        if (serviceRunning) {
            context.stopService(serviceIntent);
        }
        activeId = userId;
        context.startService(serviceIntent);
    }

    /**
     * Entries are read for the session's user, not activeId. An entry is deleted when uploadEntry
     * returns true, which includes the cases skipped for having no project or no photos. A false
     * result keeps the entry for the next pass two seconds later. Pause is checked only at the
     * top, so a pause during a pass takes effect after that batch.
     */
    private void uploadLoop() {
        while (!stopped.get()) {
            while (uploadPaused.get()) {
                sleepMs(200);
            }

            if (AppUtils.isNetworkConnected()) {
                // A new client is created and connected on every pass while the network is up.
                PhotoShareClient photoShareClient = new PhotoShareClient();
                photoShareClient.connect();

                List<PhotoUploadEntry> photoUploadEntries = photosDao.getAllEntries(settings.getUserId());
                if (photoUploadEntries != null && !photoUploadEntries.isEmpty()) {
                    showUploadNotification(photoUploadEntries.size());

                    for (int i = 0; i < photoUploadEntries.size(); i++) {
                        if (uploadEntry(photoUploadEntries.get(i), photoShareClient)) {
                            photosDao.deleteEntry(photoUploadEntries.get(i));
                        }
                    }
                }
            }

            sleepMs(2000);
        }
    }

    /**
     * Creates the channel on each call; re-creating a channel with the same id and values has no
     * effect. The progress bar starts at 0 of total.
     */
    public static void showUploadNotification(int total) {
        int notifyId = 123;
        String channelId = appName;

        Notification.Builder builder = new Notification.Builder(AppController.appContext, channelId)
                .setSmallIcon(R.drawable.camera_icon)
                .setContentTitle("Zdjęcia")
                .setContentText("Przesyłanie...")
                .setStyle(new Notification.BigTextStyle()
                        .bigText("Przesyłanie..."))
                .setAutoCancel(true)
                .setTimeoutAfter(60000);

        builder.setProgress(total, 0, false);

        NotificationChannel channel = new NotificationChannel(channelId, channelId + "Channel",
                NotificationManager.IMPORTANCE_HIGH);
        NotificationManager nm = (NotificationManager) AppController.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
        builder.setChannelId(channelId);

        NotificationManagerCompat.from(AppController.appContext).notify(notifyId, builder.build());
    }

    /**
     * Swallows interruption, so interrupting the worker thread does not end the loop.
     */
    private void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void pauseUploads() {
        uploadPaused.set(true);
    }

    public static void resumeUploads() {
        uploadPaused.set(false);
    }

    /**
     * Posts under the same id and channel as showUploadNotification, replacing it. Value 3 and
     * maximum 10 show "Przesyłanie: 3/10" with the bar at 3 of 10.
     */
    public static void showProgressNotification(int value, int maximum, String title) {
        int notifyId = 123;
        String channelId = AppController.appContext.getResources().getString(R.string.app_name);

        Notification.Builder builder = new Notification.Builder(AppController.appContext, channelId)
                .setSmallIcon(R.drawable.camera_icon)
                .setContentTitle("Zdjęcia " + title)
                .setContentText("Przesyłanie: " + value + "/" + maximum)
                .setStyle(new Notification.BigTextStyle()
                        .bigText("Przesyłanie: " + value + "/" + maximum))
                .setProgress(maximum, value, false)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setTimeoutAfter(60000);

        NotificationManager manager =
                (NotificationManager) AppController.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notifyId, builder.build());
    }

    /**
     * Shows a full progress bar, 1 of 1, with the error text as the title, and also replaces
     * notification 123.
     */
    public static void showErrorNotification(String error) {
        int notifyId = 123;
        String channelId = AppController.appContext.getResources().getString(R.string.app_name);

        Notification.Builder builder = new Notification.Builder(AppController.appContext, channelId)
                .setSmallIcon(R.drawable.camera_icon)
                .setContentTitle(error)
                .setProgress(1, 1, false)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setTimeoutAfter(60000);

        NotificationManager manager =
                (NotificationManager) AppController.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notifyId, builder.build());
    }

    /**
     * True when the entry's local photo folder, extended by local_subdir when set, holds at least
     * one file with the exact, case-sensitive extension .jpg. Subfolders are not searched. The
     * extension is taken from the last dot in the absolute path.
     */
    boolean hasPhotos(PhotoUploadEntry photoUploadEntry, String projectId, Integer dbVersion) {
        String photoPath = CameraActivity.buildProjectPath(AppController.appContext.getFilesDir(), photoUploadEntry.user_email, photoUploadEntry.project_name, photoUploadEntry.test_name, projectId, dbVersion);
        if (photoUploadEntry.local_subdir != null) {
            photoPath += File.separator + photoUploadEntry.local_subdir;
        }

        File folder = new File(photoPath);
        if (!folder.exists()) {
            return false;
        }

        File[] listOfFiles = folder.listFiles();
        for (File file : listOfFiles) {
            if (file.isDirectory()) {
                continue;
            }
            String filePath = file.getAbsolutePath();
            String extension = filePath.substring(filePath.lastIndexOf("."));
            if (extension.compareTo(".jpg") == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True means the entry is finished and may be deleted; false means try again. Not finding
     * exactly one matching project, or finding no local photos, also returns true after a warning,
     * so such entries are dropped.
     */
    boolean uploadEntry(PhotoUploadEntry photoUploadEntry, PhotoShareClient photoShareClient) {
        String user_email = photoUploadEntry.user_email;
        List<Project> projects = projectDao.getProject(photoUploadEntry.project_id);
        if (projects.size() != 1) {
            AppUtils.showWarningToast("Nie udało się pozyskać projektu z bazy");
            return true;
        }
        Project project = projects.get(0);
        String projectId = String.valueOf(project.id);

        boolean hasPhotos = hasPhotos(photoUploadEntry, String.valueOf(project.id), project.db_version);
        if (!hasPhotos) {
            AppUtils.showWarningToast("Nie odnaleziono zdjęć dla " + photoUploadEntry.project_name + ", badanie " + photoUploadEntry.test_name);
            showErrorNotification("Nie odnaleziono zdjęć dla " + photoUploadEntry.project_name + ", badanie " + photoUploadEntry.test_name);
            return true;
        }

        // For a project whose type contains "g" and that has a master email, the upload goes to
        // the master's folder under the project's global id.
        if (project.projectType.contains("g") && !project.masterEmail.isEmpty()) {
            user_email = project.masterEmail;
            projectId = String.valueOf(project.globalId);
        }

        String project_name = photoUploadEntry.project_name;
        // From db_version 15 on, the remote folder name carries the id; for example, name Site
        // with id 42 becomes Site(42).
        if (project.db_version >= 15) {
            project_name += "(" + projectId + ")";
        }

        // Creates the user folder under GeoAid/ProjectPhotos, then the project folder inside it;
        // the second call runs only if the first succeeded.
        boolean result = photoShareClient.createFolder("GeoAid/ProjectPhotos", user_email);
        result = result && photoShareClient.createFolder("GeoAid/ProjectPhotos/" + user_email, project_name);
        if (result) {
            String sharelink = photoShareClient.createShareLink(user_email, project_name);

            if (sharelink == null) {
                Log.i("PhotosUploade", "Could not create link");
                return false;
            }

            // The share link is stored on the local project row before any photos are sent.
            projectDao.updateSharelink(sharelink, photoUploadEntry.project_id);

            // Local file lookups use the entry's project name and the local project id. The remote
            // side uses user_email and the possibly suffixed project_name.
            if (photoUploadEntry.subdir != null) {
                if (!photoShareClient.uploadSubdirPhotos(settings.getEmail(), user_email, photoUploadEntry.project_name,
                        photoUploadEntry.test_name, photoUploadEntry.subdir,
                        photoUploadEntry.local_subdir, String.valueOf(project.id), project_name, project.db_version)) {
                    Log.i("PhotosUploader", "Could not upload core photos");
                    AppUtils.showWarningToast("Nie udało się przesłać zdjęc [U]");
                    return false;
                }
            } else {
                if (!photoShareClient.uploadPhotos(settings.getEmail(), user_email, photoUploadEntry.project_name,
                        photoUploadEntry.test_name, String.valueOf(project.id), project_name, project.db_version)) {
                    Log.i("PhotosUploader", "Could not upload photos");
                    AppUtils.showWarningToast("Nie udało się przesłać zdjęc [U]");
                    return false;
                }
            }
        } else {
            Log.i("PhotosUploade", "Could not create folder");
            return false;
        }

        return true;
    }

    /**
     * Not bindable; the service is used only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each new instance gets a fresh stop flag and worker thread before the loop starts, so a flag
     * set by an earlier instance does not stop this one.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        stopped = new AtomicBoolean(false);
        executor = Executors.newSingleThreadExecutor();
        uploadRunnable = this::uploadLoop;
        executor.execute(uploadRunnable);
    }

    /**
     * Clearing the pause lets a loop stuck in the pause wait leave it; the loop then finishes that
     * pass before it checks stopped.
     */
    @Override
    public void onDestroy() {
        serviceRunning = false;
        stopped.set(true);
        uploadPaused.set(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceRunning = true;
        return super.onStartCommand(intent, flags, startId);
    }
}
