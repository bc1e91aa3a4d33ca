// Stand-in for the photo-sharing cloud that PhotosUploader sends the survey photos to. Folders,
// share links and uploads go to a local folder: the system property cloud.dir, by default
// <java.io.tmpdir>/photo-cloud. A project's folder is the one the uploader made for it (.../owner/project);
// the share link is its file: URI. The photos are read from the app's folder of the logged-in user
// (CameraActivity's layout, by user name).
package cloud;

import com.pr.itsolutions.geoaid.activity.CameraActivity;
import com.pr.itsolutions.geoaid.app.AppController;
import com.pr.itsolutions.geoaid.helper.UserSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class PhotoShareClient {
    private File root;

    public void connect() {
        root = new File(System.getProperty("cloud.dir",
                new File(System.getProperty("java.io.tmpdir"), "photo-cloud").getPath()));
        root.mkdirs();
    }

    public boolean createFolder(String parentPath, String name) {
        File folder = new File(new File(root, parentPath), name);
        return folder.isDirectory() || folder.mkdirs();
    }

    /** Null when the project folder has not been made. */
    public String createShareLink(String owner, String remoteProjectName) {
        File folder = projectFolder(owner, remoteProjectName);
        return folder == null ? null : folder.toURI().toString();
    }

    /** The folder made for the owner's project, wherever the uploader put it; null when there is none. */
    private File projectFolder(String owner, String project) {
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            return paths.filter(path -> path.endsWith(Paths.get(owner, project)) && Files.isDirectory(path))
                    .map(Path::toFile).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean uploadPhotos(String uploaderEmail, String owner, String localProjectName, String testName,
                                String localProjectId, String remoteProjectName, Integer dbVersion) {
        String localDir = CameraActivity.buildProjectPath(AppController.appContext.getFilesDir(), localUser(),
                localProjectName, testName, localProjectId, dbVersion);
        return copyPhotos(new File(localDir), owner, remoteProjectName, testName);
    }

    public boolean uploadSubdirPhotos(String uploaderEmail, String owner, String localProjectName, String testName,
                                      String subdir, String localSubdir, String localProjectId,
                                      String remoteProjectName, Integer dbVersion) {
        String localDir = CameraActivity.buildPhotoDirPath(AppController.appContext.getFilesDir(), localUser(),
                localProjectName, testName, localProjectId, dbVersion, localSubdir);
        return copyPhotos(new File(localDir), owner, remoteProjectName, testName + File.separator + subdir);
    }

    private static String localUser() {
        return new UserSession(AppController.appContext).getUserName();
    }

    /** Copies the .jpg files of the local folder into the test's folder of the shared project. */
    private boolean copyPhotos(File localDir, String owner, String remoteProjectName, String testPath) {
        File project = projectFolder(owner, remoteProjectName);
        File target = new File(project, testPath);
        File[] photos = localDir.listFiles((dir, fileName) -> fileName.endsWith(".jpg"));
        if (project == null || photos == null || !(target.isDirectory() || target.mkdirs())) {
            return false;
        }
        try {
            for (File photo : photos) {
                Files.copy(photo.toPath(), new File(target, photo.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
