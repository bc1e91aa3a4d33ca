/*
 * Lets the user take up to five photos, in slots 0 to 4, for one project profile, and keeps a
 * compressed, watermarked copy of each in app-internal storage. A slot tap sends the camera app to
 * write a full-size JPEG under external storage. onActivityResult reads that file, takes a
 * location and time stamp, then downsamples, rotates, watermarks and stores it at the matching
 * internal path. It then writes EXIF tags, wipes the external GeoAid tree and queues an upload
 * entry in the Room database. Both storage roots share one directory layout built by the static
 * path helpers, which depends on the project's database version, so onCreate must load that
 * version before any path is built. Location updates only turn the GPS icon on once and feed the
 * last-known fix used at capture time.
 */
package com.pr.itsolutions.geoaid.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.ExifGpsUtil;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.PhotoUploadEntry;
import com.pr.itsolutions.geoaid.types.dao.PhotosDao;

import app.geo.dictionary.DateFormats;
import app.geo.dictionary.GeoDictionaries;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import permission.PermissionChecker;

/**
 * Also serves as its own LocationListener, registered for GPS and network updates in onCreate and
 * removed in onDestroy.
 */
public class CameraActivity extends androidx.appcompat.app.AppCompatActivity implements LocationListener {

    @BindView(R.id.project_element_photos_toolbar)
    Toolbar mTopToolbar;

    @BindView(R.id.photo0)
    ImageButton photoBtn0;

    @BindView(R.id.photo1)
    ImageButton photoBtn1;

    @BindView(R.id.photo2)
    ImageButton photoBtn2;

    @BindView(R.id.photo3)
    ImageButton photoBtn3;

    @BindView(R.id.photo4)
    ImageButton photoBtn4;

    @BindView(R.id.jump_to_project_element)
    ImageView jumpToProjectElement;

    @BindView(R.id.profil_actv_header)
    TextView profileName;

    @BindView(R.id.edit_photo_options)
    ImageView editPhotoOptions;

    @BindView(R.id.upload_photo)
    ImageView uploadPhotos;

    @BindView(R.id.gps_signal_icon)
    ImageView gpsSignalIcon;

    /**
     * File Uri of the pending camera output. It is saved in onSaveInstanceState and restored in
     * onCreate, so a result can still be matched if the activity was recreated while the camera
     * app was in front. onActivityResult parses the slot number back out of its file name.
     */
    Uri photoUri;

    /**
     * Passed to startActivityForResult and compared in onActivityResult, so only camera results
     * are handled there.
     */
    int captureRequestCode = 0;

    private PhotosDao photosDao;

    private String projectName;
    private Long projectId;
    private String profileTitle;
    /**
     * Set only when the intent carries the core-level extra. When non-null it raises the
     * downsampling target from 600 to 1200 pixels and is appended to the watermark's second line.
     */
    private String extraSuffix = null;
    /**
     * When non-null, photos are stored one directory below the profile directory, in a folder with
     * this name.
     */
    private String subfolder = null;
    private LocationManager locationManager;
    private UserSession cameraSettings;
    /**
     * Stays true until a location callback first finds a last-known fix; after that the GPS icon
     * is not touched again.
     */
    private Boolean gpsFixPending = true;
    /**
     * Selects the directory layout in buildGeoAidDirPath: 15 or more puts the project id into the
     * path.
     */
    private int projectDbVersion;

    /**
     * Runs the DAO query on a one-off single-thread executor but blocks the caller in get() until
     * it finishes, so the result is returned synchronously. shutdown() only stops new tasks; the
     * submitted one still runs. Returns null if the query throws or the wait is interrupted.
     */
    public static Integer fetchProjectDbVersion(final Long projectId) {
        final FutureTask<Integer> dbVersionFetchService = new FutureTask<>(() -> RoomDBInstance.getInstance().projectDao().getProjectDbVersion(projectId));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(dbVersionFetchService);
        executor.shutdown();
        try {
            return dbVersionFetchService.get();
        } catch (final ExecutionException | InterruptedException ex) {
            return null;
        }
    }

    /**
     * Creates <storage>/GeoAid if it is missing. The File is returned even if creation failed,
     * because ensureDirectory only logs failures.
     */
    public static File getGeoAidFolder(File storage) {
        return new File(ensureDirectory(storage.getAbsolutePath() + File.separator + "GeoAid"));
    }

    /**
     * Each slot has a click handler that opens the camera for that index and a long-click handler
     * that asks to delete it. Returning true consumes the long click, so no ordinary click follows
     * it.
     */
    private void onPhotoSlot0Click(View e) {
        launchCameraIntent(0);
    }

    private boolean onPhotoSlot0LongClick(View e) {
        showDeletePhotoDialog(0);
        return true;
    }

    private void onPhotoSlot1Click(View e) {
        launchCameraIntent(1);
    }

    private boolean onPhotoSlot1LongClick(View e) {
        showDeletePhotoDialog(1);
        return true;
    }

    private void onPhotoSlot2Click(View e) {
        launchCameraIntent(2);
    }

    private boolean onPhotoSlot2LongClick(View e) {
        showDeletePhotoDialog(2);
        return true;
    }

    private void onPhotoSlot3Click(View e) {
        launchCameraIntent(3);
    }

    private boolean onPhotoSlot3LongClick(View e) {
        showDeletePhotoDialog(3);
        return true;
    }

    private void onPhotoSlot4Click(View e) {
        launchCameraIntent(4);
    }

    private boolean onPhotoSlot4LongClick(View e) {
        showDeletePhotoDialog(4);
        return true;
    }

    /**
     * Inserts an upload entry for the current project and profile whether or not any slot holds a
     * photo, then shows an explanatory warning toast.
     */
    private void onUploadPhotosClick(View e) {
        queuePhotoUpload();
        AppUtils.showWarningToast(
                "Funkcja tymczasowa - ponowne przesłanie zapisanych zdjęć gdy zostały one dodane w poprzednich wersjach aplikacji i nie zostały jeszcze przesłane.");
    }


    private void onBackToProjectClick(View e) {
        finish();
    }

    /**
     * Each switch writes its state straight into UserSession. buildPhotoNameSuffix reads these
     * settings back at the next capture, so a change affects only later photos.
     */
    private void onLocalizationToggled(CompoundButton compoundButton, boolean isChecked) {
        cameraSettings.setLocalizationEnabled(isChecked);
    }

    private void onDateToggled(CompoundButton compoundButton, boolean isChecked) {
        cameraSettings.setDateEnabled(isChecked);
    }

    private void onTimeToggled(CompoundButton compoundButton, boolean isChecked) {
        cameraSettings.setTimeEnabled(isChecked);
    }

    private void onProjectNameToggled(CompoundButton compoundButton, boolean isChecked) {
        cameraSettings.setProjectNameEnabled(isChecked);
    }

    private static void dismissOptionsDialog(androidx.appcompat.app.AlertDialog dialog, View e) {
        dialog.dismiss();
    }

    /**
     * The dialog's switches reflect and edit the persisted watermark settings. The close button
     * only dismisses, because every toggle is already saved.
     */
    private void showCameraOptionsDialog(View e) {
        final androidx.appcompat.app.AlertDialog.Builder photoSettingsDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final View photoSettingsDialog = getLayoutInflater().inflate(R.layout.camera_options_dialog, null);
        final Button closeDialog = photoSettingsDialog.findViewById(R.id.camera_options_close);
        final SwitchCompat localizationSwitch = photoSettingsDialog.findViewById(R.id.camera_localization_option);
        final SwitchCompat dateSwitch = photoSettingsDialog.findViewById(R.id.camera_date_option);
        final SwitchCompat timeSwitch = photoSettingsDialog.findViewById(R.id.camera_time_option);
        final SwitchCompat projectNameSwitch = photoSettingsDialog.findViewById(R.id.project_name_option);

        // Initial states are set before the listeners are attached, so filling the dialog does not
        // fire the toggle handlers.
        localizationSwitch.setChecked(cameraSettings.isLocalizationEnabled());
        dateSwitch.setChecked(cameraSettings.isDateEnabled());
        timeSwitch.setChecked(cameraSettings.isTimeEnabled());
        projectNameSwitch.setChecked(cameraSettings.isProjectNameEnabled());

        photoSettingsDialogBuilder.setView(photoSettingsDialog);
        final androidx.appcompat.app.AlertDialog resultDialog = photoSettingsDialogBuilder.create();
        localizationSwitch.setOnCheckedChangeListener((view, isChecked) -> onLocalizationToggled(view, isChecked));
        dateSwitch.setOnCheckedChangeListener((view, isChecked) -> onDateToggled(view, isChecked));
        timeSwitch.setOnCheckedChangeListener((view, isChecked) -> onTimeToggled(view, isChecked));
        projectNameSwitch.setOnCheckedChangeListener((view, isChecked) -> onProjectNameToggled(view, isChecked));
        closeDialog.setOnClickListener(closeEvent -> dismissOptionsDialog(resultDialog, closeEvent));
        // Sized from the whole display, not the window: a 1080x1920 screen gives a 648x768 dialog.
        // setLayout is called on the created dialog just before show().
        int width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.6);
        int height = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.40);
        resultDialog.getWindow().setLayout(width, height);
        resultDialog.show();
    }

    /**
     * Removes the entire GeoAid tree under the given root, covering every user and project below
     * it, not just the current one.
     */
    public static void clearGeoAidFolder(File storage) {
        final String geoAidFolder = storage.getAbsolutePath() + File.separator + "GeoAid";
        deleteRecursively(new File(geoAidFolder));
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete does not
     * remove a non-empty directory. Delete results are ignored, so a file that cannot be removed
     * is silently left behind.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * The prompt shows the slot 1-based, so slot 0 is asked about as photo 1. Minimum size is 90%
     * of the width and 12% of the height of the app's display metrics. The button listeners are
     * attached after show() and capture the created dialog so they can dismiss it.
     */
    void showDeletePhotoDialog(int photoSlot) {
        double dialogWidthF = .9;
        double dialogHeightF = .12;
        int dialogWidth = (int) (AppController.appContext.getResources().getDisplayMetrics().widthPixels * dialogWidthF);
        int dialogHeight = (int) (AppController.appContext.getResources().getDisplayMetrics().heightPixels * dialogHeightF);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final View deleteDialog = getLayoutInflater().inflate(R.layout.remove_explicit_alert, null);
        final Button confirm = deleteDialog.findViewById(R.id.remove_btn);
        final Button abort = deleteDialog.findViewById(R.id.abort_remove_btn);
        final TextView removedElementName = deleteDialog.findViewById(R.id.remove_name_label);
        removedElementName.setText("Czy chcesz usunąć zdjecie nr." + (photoSlot + 1) + "?");
        deleteDialog.setMinimumHeight(dialogHeight);
        deleteDialog.setMinimumWidth(dialogWidth);
        builder.setView(deleteDialog);
        final androidx.appcompat.app.AlertDialog resultDialog = builder.create();
        resultDialog.show();
        confirm.setOnClickListener(v -> deletePhotoAndRefresh(photoSlot, resultDialog, v));
        abort.setOnClickListener(v -> dismissDeleteDialog(resultDialog, v));
    }

    /**
     * Deletes only the internal-storage copy. The refresh then shows the camera placeholder for
     * that slot. If the file was already gone, delete simply returns false and nothing else
     * changes.
     */
    private void deletePhotoAndRefresh(int photoSlot, androidx.appcompat.app.AlertDialog resultDialog, View v) {
        String filepath = getPhotoPath(photoSlot);
        File photo = new File(filepath);
        photo.delete();
        refreshPhotoButtons();
        resultDialog.dismiss();
    }

    private static void dismissDeleteDialog(androidx.appcompat.app.AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Each slot button gets a height of the display height divided by 2.5, for example 1920 / 2.5
     * = 768 pixels. Because getPhotoPath is used, cameraSettings, projectName and projectDbVersion
     * must already be set.
     */
    private void refreshPhotoButtons() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = (int) (metrics.heightPixels / 2.5);
        setPhotoButton(0, photoBtn0, height);
        setPhotoButton(1, photoBtn1, height);
        setPhotoButton(2, photoBtn2, height);
        setPhotoButton(3, photoBtn3, height);
        setPhotoButton(4, photoBtn4, height);
    }

    private void showGpsAvailable() {
        gpsSignalIcon.setImageResource(R.drawable.gps_signal_available);
    }

    private void launchCameraIntent(int photoName) {
        android.os.StrictMode.VmPolicy.Builder builder = new android.os.StrictMode.VmPolicy.Builder();
        android.os.StrictMode.setVmPolicy(builder.build());
        String path = getExternalPhotoPath(photoName);
        photoUri = Uri.fromFile(new File(path));
        Intent intentPicture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intentPicture.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intentPicture, captureRequestCode);
    }

    /**
     * Draws on a mutable ARGB_8888 copy, so the input bitmap is unchanged. A semi-transparent
     * black bar (alpha 160) spans the top, with centred white bold text.
     */
    private BitmapDrawable drawWatermark(Bitmap myBitmap, String upperWatermark, String lowerWatermark) {
        // One line uses a thinner bar with larger text; two lines use a taller bar with smaller
        // text. For a 1200-pixel-high photo, one line gives a 40-pixel bar and 32-pixel text. Two
        // lines give a 60-pixel bar and 27-pixel text.
        int barHeightDivisor = lowerWatermark.isEmpty() ? 30 : 20;
        float textSizeFactor = lowerWatermark.isEmpty() ? .8f : .45f;

        Bitmap photoCopy = myBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);

        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.BLACK);
        bgPaint.setAlpha(160);

        Canvas canvas = new Canvas(photoCopy);

        float rectTopOffset = 0;
        // Integer division happens before the cast, so the bar height is truncated. For example,
        // 1000 / 30 gives 33, not 33.33.
        float rectOffset = (float) (canvas.getHeight() / barHeightDivisor);
        float rectLeftOffset = 0;
        float rectRightOffset = canvas.getWidth();
        float rectBottomOffset = rectOffset;
        float textSize = rectOffset * textSizeFactor;
        canvas.drawRect(rectLeftOffset, rectTopOffset, rectRightOffset, rectBottomOffset, bgPaint);
        paint.setTextSize(textSize);
        // Combined with Align.CENTER, the x value is the horizontal centre of each line, shifted 2
        // pixels left.
        int centerOffset = (canvas.getWidth() / 2) - 2;

        if (lowerWatermark.isEmpty()) {
            canvas.drawText(upperWatermark, centerOffset, textSize, paint);
        } else {
            canvas.drawText(upperWatermark, centerOffset, textSize, paint);
            // The second baseline is bar × 2.07 × textSizeFactor. For a 60-pixel bar that is 60 ×
            // 2.07 × 0.45 ≈ 55.9, just inside the 60-pixel bar, below the first baseline at 27.
            float secTextOffset = rectOffset * 2.07f;
            canvas.drawText(lowerWatermark, centerOffset, secTextOffset * textSizeFactor, paint);
        }

        return new BitmapDrawable(getResources(), photoCopy);
    }

    /**
     * Called after the JPEG has been written, because Bitmap.compress does not carry over the
     * camera file's EXIF. GPS tags are written whenever the GPS provider is enabled; if no fix was
     * found, they hold CaptureStamp's 0.0 defaults. On IOException the photo stays but has no
     * metadata, and an error toast is shown.
     */
    private void writeExifMetadata(File f, CaptureStamp capture) {
        try {
            ExifInterface exifInterface = new ExifInterface(f.getAbsolutePath());
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, ExifGpsUtil.toDmsString(capture.latitude));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, ExifGpsUtil.latitudeRef(capture.latitude));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, ExifGpsUtil.toDmsString(capture.longitude));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, ExifGpsUtil.longitudeRef(capture.longitude));
            }

            // The same capture timestamp fills both EXIF date tags, so they match the date in the
            // watermark.
            final SimpleDateFormat geoDate = DateFormats.exifDateTimeFormat.get();
            String date = geoDate.format(capture.timestamp);
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, date);
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
            exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, profileTitle);
            exifInterface.saveAttributes();
        } catch (IOException unf) {
            unf.printStackTrace();
            AppUtils.showErrorToast("Dodanie metadanych do zdjecia nie powiodło się");
        }
    }

    /**
     * Returns null only so it can serve as the Callable for a FutureTask in queuePhotoUpload.
     */
    private Object insertPhotoEntry() {
        PhotoUploadEntry entry = new PhotoUploadEntry(
                cameraSettings.getUserId(),
                projectName,
                projectId,
                profileTitle,
                cameraSettings.getUserName(),
                extraSuffix,
                subfolder
        );
        photosDao.insertEntry(entry);
        return null;
    }

    private void queuePhotoUpload() {
        // This only inserts a PhotoUploadEntry for the current project and
        // profile on a background thread; nothing here waits for the result.
        final FutureTask<Object> photoUploadService = new FutureTask<>(this::insertPhotoEntry);
        // A fresh executor per call. shutdown() lets the queued insert finish and then ends the
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(photoUploadService);
        executor.shutdown();
    }

    /**
     * Zero counts as N or E. For example, lat 52.2297 and lng -21.0122 give "N52.22970-W21.01220".
     * String.format uses the default locale, so the decimal separator may be a comma. Both
     * arguments are unboxed, so neither may be null.
     */
    private String formatCoordinates(Double lat, Double lng) {
        return ((lat >= 0) ? 'N' : 'S') + String.format("%.5f", Math.abs(lat)) + '-' + ((lng >= 0) ? 'E' : 'W') + String.format("%.5f", Math.abs(lng));
    }

    /**
     * Characters that Windows-style file systems forbid, and control characters, are removed after
     * escaping, and the result is cut to 255 characters. For example, "1.5_Pg/Gp" loses its slash
     * and becomes "1.5_PgGp".
     */
    public static String sanitizeFileName(Double top, String soilCode) {
        // A Double top prints with a fraction, e.g. 3.0 becomes "3.0_...".
        final String freeTextChunk = top + "_" + soilCode;
        final String safeChunk = AppUtils.escapeText(freeTextChunk).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();

        if (safeChunk.length() > 255) {
            return safeChunk.substring(0, 255);
        }
        return safeChunk;
    }

    /**
     * Builds the watermark's second line from the enabled settings in a fixed order: project name,
     * date and/or time, coordinates, then extraSuffix. Each part is prefixed with "_" and the
     * first underscore is stripped at the end. With project "Park", date and time on, and suffix
     * "2.0", the result is "Park_<datetime>_2.0". With everything off it is "", which selects
     * drawWatermark's one-line layout.
     */
    private String buildPhotoNameSuffix(CaptureStamp capture) {
        String photoName = "";

        if (cameraSettings.isProjectNameEnabled()) {
            photoName += "_" + projectName;
        }

        // When both date and time are enabled, one combined format is used instead of two separate
        // parts.
        if (cameraSettings.isDateEnabled() && cameraSettings.isTimeEnabled()) {
            photoName += "_" + DateFormats.dateTimeFormat.get().format(capture.timestamp);
        } else {
            if (cameraSettings.isDateEnabled()) {
                photoName += "_" + DateFormats.dateFormat.get().format(capture.timestamp);
            }
            if (cameraSettings.isTimeEnabled()) {
                photoName += "_" + DateFormats.timeFormat.get().format(capture.timestamp);
            }
        }

        try {
            StringBuilder sb = new StringBuilder(photoName);
            // Coordinates need both the user setting and an enabled GPS provider.
            if (cameraSettings.isLocalizationEnabled() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                sb.append('_');
                sb.append(formatCoordinates(capture.latitude, capture.longitude));
            }

            if (extraSuffix != null) {
                sb.append("_");
                sb.append(extraSuffix);
            }

            if (sb.length() != 0 && sb.charAt(0) == '_') {
                sb.deleteCharAt(0);
            }

            photoName = sb.toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return photoName;
    }

    /**
     * Two-pass decode. The first pass reads only the dimensions. The second decodes with a
     * power-of-two inSampleSize, which is doubled while both halved dimensions stay at or above
     * the target. For a 4000x3000 photo with a 600 target, this gives 4 and decodes to 1000x750.
     * With a 1200 target it gives 2 and decodes to 2000x1500. The bitmap is then rotated upright
     * from its EXIF orientation and watermarked. Returns null on IOException.
     */
    private Bitmap compressPhoto(File photoFile, CaptureStamp capture) {
        try {
            Matrix matrix = new Matrix();
            int rotation = readExifRotation(photoFile.getPath());
            matrix.postRotate(rotation);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream inputStream = new FileInputStream(photoFile);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            int maxHeight = extraSuffix == null ? 600 : 1200;
            int maxWidth = extraSuffix == null ? 600 : 1200;
            int inSampleSize = 1;

            while (options.outWidth / inSampleSize / 2 >= maxWidth && options.outHeight / inSampleSize / 2 >= maxHeight) {
                inSampleSize *= 2;
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;

            inputStream = new FileInputStream(photoFile);

            Bitmap targetBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            targetBitmap = Bitmap.createBitmap(targetBitmap, 0, 0,
                    targetBitmap.getWidth(),
                    targetBitmap.getHeight(), matrix, true
            );

            return drawWatermark(targetBitmap, profileTitle, buildPhotoNameSuffix(capture)).getBitmap();
        } catch (IOException e) {
            Log.e("Photo", "File not found");
            return null;
        }
    }

    /**
     * Location and time used for both the watermark and the EXIF tags of one capture. The
     * coordinates start at 0.0, not null, so they can always be unboxed when no fix exists.
     */
    private class CaptureStamp {
        public CaptureStamp() {
            this.latitude = 0.0;
            this.longitude = 0.0;
        }

        public Double latitude;
        public Double longitude;
        public Date timestamp;
    }

    /**
     * Internal (getFilesDir) path "<dir>/<slot>.jpg" where the processed photo is stored and read
     * for the slot thumbnail. Building it creates the directories if needed.
     */
    private String getPhotoPath(int photoSlot) {
        return buildPhotoDirPath(
                this.getFilesDir(),
                cameraSettings.getUserName(),
                projectName,
                profileTitle,
                String.valueOf(projectId),
                projectDbVersion,
                subfolder
        ) + File.separator + photoSlot +
                ".jpg";
    }

    /**
     * External-storage counterpart where the camera app writes the raw photo. It is temporary,
     * since onActivityResult clears the external GeoAid tree after each capture.
     */
    private String getExternalPhotoPath(int photoSlot) {
        return buildPhotoDirPath(
                Environment.getExternalStorageDirectory(),
                cameraSettings.getUserName(),
                projectName,
                profileTitle,
                String.valueOf(projectId),
                projectDbVersion,
                subfolder
        ) + File.separator + photoSlot +
                ".jpg";
    }

    /**
     * Version 15 or more gives <storage>/GeoAid/<projectId>/<user>/<project>. Older versions give
     * <storage>/GeoAid/<user>/<project>. User and project names pass through
     * AppUtils.sanitizeFileName; the id is inserted as given.
     */
    public static String buildGeoAidDirPath(File storage, String userName, String projectName, String projectId, Integer projectDbVersion) {
        final boolean groupsImplemented = projectDbVersion >= 15;
        String projectDirPath;

        if (groupsImplemented) {
            projectDirPath = storage.getAbsolutePath()
                    + File.separator + "GeoAid"
                    + File.separator + projectId
                    + File.separator + AppUtils.sanitizeFileName(userName)
                    + File.separator + AppUtils.sanitizeFileName(projectName);
        } else {
            projectDirPath = storage.getAbsolutePath()
                    + File.separator + "GeoAid"
                    + File.separator + AppUtils.sanitizeFileName(userName)
                    + File.separator + AppUtils.sanitizeFileName(projectName);
        }

        return ensureDirectory(projectDirPath);

    }

    /**
     * Adds the sanitized profile name as one more directory level and makes sure it exists.
     */
    public static String buildProjectPath(File storage, String userName, String projectName, String profileName, String projectId, Integer projectDbVersion) {
        final String projectDirPath = buildGeoAidDirPath(storage, userName, projectName, projectId, projectDbVersion);
        final String result = projectDirPath + File.separator + AppUtils.sanitizeFileName(profileName);
        return ensureDirectory(result);
    }

    public static String buildPhotoDirPath(File storage, String userName, String projectName, String profileName, String projectId, Integer projectDbVersion, String subfolder) {
        // With no subfolder this is exactly the profile directory from buildProjectPath. Otherwise
        // the subfolder name is appended unchanged below the profile directory.
        if (subfolder == null) return buildProjectPath(storage, userName, projectName, profileName, projectId, projectDbVersion);

        final String profileDirPath = buildGeoAidDirPath(storage, userName, projectName, projectId, projectDbVersion)
                + File.separator + AppUtils.sanitizeFileName(profileName);
        final String profileDir = ensureDirectory(profileDirPath);
        return ensureDirectory(profileDir + File.separator + subfolder);
    }

    /**
     * Creates the directory and any parents if missing. It returns the same path in every case, so
     * callers cannot tell whether creation failed; failures only appear in the log.
     */
    private static String ensureDirectory(String dirName) {
        try {
            File folder = new File(dirName);
            if (!folder.exists()) {
                boolean dirCreated = folder.mkdirs();
                if (dirCreated) {
                    Log.d("Photo", "Directory " + dirName + " is created");
                } else {
                    Log.e("Photo", "Directory " + dirName + " is not created");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FILE", "Error Package name not found ", e);
        }

        return dirName;
    }

    /**
     * Converts the EXIF orientation tag to degrees of clockwise rotation. Missing tags, normal
     * orientation, mirrored variants and any read error all give 0.
     */
    private int readExifRotation(String photoPath) {
        int rotation = 0;
        try {
            File file = new File(photoPath);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }

        } catch (Exception ex) {
            // evidence is not lost, picture is wrongly oriented
            ex.printStackTrace();
        }
        return rotation;
    }

    /**
     * Among the enabled providers, picks the cached fix with the smallest accuracy radius. A
     * provider with no cached fix is skipped, and the age of a fix is not considered. Returns null
     * when no provider has one.
     */
    private Location getBestLastLocation() {
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        return bestLocation;
    }

    private CaptureStamp captureLocationStamp() {
        CaptureStamp capture = new CaptureStamp();

        // Uses the cached last-known fix, not a fresh reading. If none exists, the user is warned
        // and the coordinates stay at 0.0.
        Location location = getBestLastLocation();
        if (location != null) {
            capture.latitude = location.getLatitude();
            capture.longitude = location.getLongitude();
        } else {
            AppUtils.showWarningToast(
                    "Nie udało się odczytać współrzędnych zdjęcia. " +
                            "Poczekaj aż ikona sygnału stanie się zielona i spróbuj ponownie.");
        }
        capture.timestamp = Calendar.getInstance().getTime();

        return capture;
    }

    /**
     * The delivered location itself is not used. The callback only checks that a last-known fix
     * now exists, turns the icon on once, then clears the flag so later updates do nothing.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (gpsFixPending && getBestLastLocation() != null) {
            showGpsAvailable();
            gpsFixPending = false;
        }
    }

    /**
     * Left empty: provider and status changes do not affect this screen.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /*****************************************************************
     * On Start of Activity
     * ****************************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so a camera result delivered to a recreated activity can
        // still find its output file.
        if (savedInstanceState != null) {
            this.photoUri = savedInstanceState.getParcelable("photo_uri");
        }

        setContentView(R.layout.activity_camera);
        Intent intent = getIntent();

        ButterKnife.bind(this);
        setSupportActionBar(mTopToolbar);
        jumpToProjectElement = mTopToolbar.findViewById(R.id.jump_to_project_element);
        jumpToProjectElement.setOnClickListener(this::onBackToProjectClick);
        editPhotoOptions.setOnClickListener(this::showCameraOptionsDialog);

        projectName = intent.getStringExtra(GeoDictionaries.projectNameKey);
        // A missing project id falls back to GeoDictionaries.unsetId.
        projectId = intent.getLongExtra(GeoDictionaries.projectIdKey, GeoDictionaries.unsetId);
        profileTitle = intent.getStringExtra(GeoDictionaries.quabebexNameKey);

        // Both extras are optional; when absent the fields keep their null defaults, which select
        // the 600-pixel target and the plain profile directory.
        if (intent.hasExtra(GeoDictionaries.coreLevelKey))
            extraSuffix = intent.getStringExtra(GeoDictionaries.coreLevelKey);

        if (intent.hasExtra(GeoDictionaries.levelPhotosHashKey))
            this.subfolder = intent.getStringExtra(GeoDictionaries.levelPhotosHashKey);

        profileName = mTopToolbar.findViewById(R.id.profil_actv_header);
        profileName.setText(profileTitle);

        cameraSettings = new UserSession(getApplicationContext());

        // Blocks until the version is loaded, because every photo path depends on it. On failure
        // the activity finishes and returns before locationManager is set, which is why onDestroy
        // checks it for null.
        final Integer dbVersion = CameraActivity.fetchProjectDbVersion(projectId);
        if (dbVersion == null) {
            AppUtils.showErrorToast("Odczyt danych projektowych [DBV] nie powiódł się");
            finish();
            return;
        } else {
            this.projectDbVersion = dbVersion;
        }
        refreshPhotoButtons();

        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AppUtils.showConfirmDialog(this,
                    getResources().getString(R.string.gps_not_enabled_photo));
        }

        // Coarse location is checked only when fine location is not granted.
        if (PermissionChecker.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionChecker.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // Zero interval and zero distance request every update both providers produce. The
        // listener stays registered until onDestroy.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

        photoBtn0.setOnClickListener(this::onPhotoSlot0Click);
        photoBtn0.setOnLongClickListener(this::onPhotoSlot0LongClick);
        photoBtn1.setOnClickListener(this::onPhotoSlot1Click);
        photoBtn1.setOnLongClickListener(this::onPhotoSlot1LongClick);
        photoBtn2.setOnClickListener(this::onPhotoSlot2Click);
        photoBtn2.setOnLongClickListener(this::onPhotoSlot2LongClick);
        photoBtn3.setOnClickListener(this::onPhotoSlot3Click);
        photoBtn3.setOnLongClickListener(this::onPhotoSlot3LongClick);
        photoBtn4.setOnClickListener(this::onPhotoSlot4Click);
        photoBtn4.setOnLongClickListener(this::onPhotoSlot4LongClick);

        // Assigned at the end of setup, so uploads can only be queued from handlers that run after
        // onCreate finishes.
        photosDao = RoomDBInstance.getInstance().photosDao();
        uploadPhotos.setOnClickListener(this::onUploadPhotosClick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled or failed capture does nothing, leaving the slot as it was.
        if (requestCode == captureRequestCode && resultCode == RESULT_OK) {
            File f = new File(photoUri.getPath());
            int rotation = readExifRotation(photoUri.getPath());
            String fileName = f.getName().replace(".jpg", "");
            // The slot comes from the file name: "3.jpg" becomes 3, which selects the matching
            // internal path.
            int fileNumber = Integer.valueOf(fileName);
            File targetFile = new File(getPhotoPath(fileNumber));
            if (f.exists()) {
                try {
                    Log.i("Before compression", String.format("%,d kbytes", f.length() / 1024));
                    final CaptureStamp capture = captureLocationStamp();
                    Bitmap targetBitmap = compressPhoto(f, capture);
                    // The watermarked bitmap overwrites the internal copy at JPEG quality 95,
                    // replacing any earlier photo in that slot.
                    try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                        targetBitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
                    }
                    // EXIF is written only after the stream is closed, so ExifInterface works on
                    // the finished file.
                    writeExifMetadata(targetFile, capture);

                    Log.i("After compression", String.format("%,d kbytes", targetFile.length() / 1024));
                    // Deletes the raw camera file along with everything else under external
                    // GeoAid, leaving only the internal copy.
                    clearGeoAidFolder(Environment.getExternalStorageDirectory());
                    queuePhotoUpload();
                } catch (IOException e) {
                    AppUtils.showErrorToast("Nie udało się skompresować zdjęcia");
                }
                // Runs even after a compression error, so the buttons always reflect whatever the
                // internal files hold.
                refreshPhotoButtons();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The listener was never registered if onCreate returned early.
        if (locationManager != null)
            locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the pending camera output Uri across activity recreation.
        outState.putParcelable("photo_uri", this.photoUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Applies the common button height, then shows either the stored photo decoded from its
     * internal file or the camera placeholder. The photo uses a 10-pixel padding and the
     * placeholder uses 20. The layout params are taken from the first slot button and reused for
     * each slot.
     */
    private void setPhotoButton(Integer photoName, ImageButton photoButton, Integer height) {
        String photoPath = getPhotoPath(photoName);
        final File file = new File(photoPath);
        ViewGroup.LayoutParams params = photoBtn0.getLayoutParams();
        params.height = height;
        photoButton.setLayoutParams(params);
        if (file.exists()) {
            Bitmap photoBitmap = BitmapFactory.decodeFile(getPhotoPath(photoName));
            photoButton.setPadding(10, 10, 10, 10);
            photoButton.setImageBitmap(photoBitmap);
        } else {
            photoButton.setPadding(20, 20, 20, 20);
            photoButton.setBackgroundResource(R.color.primary_light);
            photoButton.setImageResource(R.drawable.camera_icon_blue);
        }
    }
}
