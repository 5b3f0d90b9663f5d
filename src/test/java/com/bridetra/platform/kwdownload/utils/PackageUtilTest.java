/*
 * Checks the status codes PackageUtil gives for games, compared with packages installed in
 * Robolectric's package manager and with download records held by a bound DownloadService. It also
 * checks how PackageUtil reads an APK file whose application has no label or icon.
 */
package com.bridetra.platform.kwdownload.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.bridetra.platform.download.DownloadService;
import com.bridetra.platform.kwdownload.DownloadServiceManager;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilTest {

    /**
     * Registers a package with the given name and version code in the shadow package manager, so
     * that the installed-version checks can find it.
     */
    private static void install(Application app, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void installStateCodes() {
        Application app = RuntimeEnvironment.getApplication();
        // a finished download of com.example.done, saved by an earlier run
        app.getSharedPreferences("dk_download", Context.MODE_PRIVATE).edit().putString("records",
                "[{\"gameId\":1,\"packageName\":\"com.example.done\",\"downloadUrl\":\"http://127.0.0.1/done.apk\","
                        + "\"status\":3}]").commit();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(null));
        // The manager binds to the service, and idling delivers the connection before any check
        // runs.
        DownloadServiceManager.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();
        install(app, "com.example.game", 5);
        install(app, "com.example.done", 2);

        // pages: 3 not installed, 4 installed, 6 a newer version exists; a finished download counts as not installed
        assertEquals(3, PackageUtil.checkInstalledForH5(app, "com.example.other", 1));
        assertEquals(4, PackageUtil.checkInstalledForH5(app, "com.example.game", 5));
        assertEquals(6, PackageUtil.checkInstalledForH5(app, "com.example.game", 6));
        assertEquals(3, PackageUtil.checkInstalledForH5(app, "com.example.done", 2));
        // download row: 7 install, 8 open (that version or a newer one is installed)
        assertEquals(7, PackageUtil.checkInstalledVersion(app, "com.example.other", 1));
        assertEquals(8, PackageUtil.checkInstalledVersion(app, "com.example.game", 5));
        assertEquals(7, PackageUtil.checkInstalledVersion(app, "com.example.game", 6));
    }

    @Test
    public void apkWithoutLabelOrIconIdHasAnEmptyTitleAndNoIcon() throws Exception {
        // the build's own resource APK: its application has neither a label nor an icon
        Properties config = new Properties();
        // The resource APK that the test build produces is read from the test config properties on
        // the classpath.
        config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        String apk = config.getProperty("android_resource_apk");
        Application app = RuntimeEnvironment.getApplication();
        // A labelRes of 0 means no label resource, so the title is an empty string, and the
        // missing icon gives null instead of a default drawable.
        assertEquals(0, PackageUtil.getApkFileApplicationInfo(apk).labelRes);
        assertEquals("", PackageUtil.getApkFileTitle(app, apk));
        assertNull(PackageUtil.getApkFileIcon(app, apk));
    }
}
