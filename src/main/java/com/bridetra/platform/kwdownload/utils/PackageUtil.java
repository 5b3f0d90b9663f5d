/*
 * Wraps PackageManager and system intents to list, launch, install and uninstall apps, to read
 * version codes and names, and to inspect APK files that are not installed. The install-state
 * checks combine an installed-package lookup with the download list held by the download service
 * singleton, where a matching record's status can override the state derived from the installed
 * version. Reading an APK's label or icon takes two independent reflective loads. One parses the
 * file into an ApplicationInfo through the hidden package parser, the other builds a Resources
 * over the file through a hidden AssetManager, and the resource ids from the first are resolved in
 * the second. Many failures are caught and turned into -1, an empty string, null or false instead
 * of being thrown.
 */
package com.bridetra.platform.kwdownload.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.baidu.platformsdk.utils.LogUtils;
import com.bridetra.platform.download.DownloadService;
import com.bridetra.platform.kwdownload.DownloadRecord;
import com.bridetra.platform.kwdownload.DownloadServiceManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于对APP的操作，安装、卸载、启动
 */
public class PackageUtil {

    /**
     * 获取所有安装包名列表
     * 
     * @param context
     * @return
     */
    public static List<String> getAllInstalledAppPackageName(Context context) {
        PackageManager packageManager = context.getPackageManager();

        // GET_UNINSTALLED_PACKAGES also returns packages that were removed but kept their data, so
        // such names can appear in the result.
        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        List<String> packageNames = new ArrayList<String>();

        for (ApplicationInfo app : installedApps) {
            // FLAG_SYSTEM is a single bit, so the masked value is either 0 or that bit and only
            // apps with it clear are kept; updated system apps still carry the bit and are
            // excluded too.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)// 忽略系统应用
            {
                packageNames.add(app.packageName);
            }
        }

        return packageNames;
    }

    /**
     * 启动系统卸载界面卸载应用
     * 
     * @param packageName
     */
    public static void startUninstall(Context context, String packageName) {

        // ACTION_DELETE identifies the target app through a package: scheme URI, and NEW_TASK lets
        // the call start from a context that is not an activity.
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(packageUri);
        context.startActivity(intent);
    }

    // 安装APK文件
    public static void installApk(Context context, String apkPath, DownloadRecord downloadRecord) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must match a provider declared by the host app under its package
                // name plus this suffix; a path outside that provider's configured roots makes
                // getUriForFile throw, which the catch below swallows.
                Uri apkUri = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".bdgame.fileprovider", new File(apkPath));
                i.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                i.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
            }
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getLaunchIntentForPackage returns null for a package with no launcher activity or one that
     * is not installed; the resulting NullPointerException is caught, so false means the app could
     * not be started for any reason.
     */
    public static boolean startApp(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 获取自身版本号
     * 
     * @return
     */
    public static int getVersionCode(Context context) {
        return getAppVersionCode(context, context.getPackageName());
    }

    /**
     * 获取package的版本号
     * 
     * @return
     */
    public static int getAppVersionCode(Context context, String packageName) {
        // -1 stands both for an empty name and for a package that is not installed, because the
        // lookup failure below is swallowed.
        if (TextUtils.isEmpty(packageName)) {
            return -1;
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // 应用的版本号
            return info.versionCode;
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * 获取自身版本名
     * 
     * @return
     */
    public static String getVersionName(Context context) {
        return getAppVersionName(context, context.getPackageName());
    }

    /**
     * 获取应用的版本名
     * 
     * @return
     */
    public static String getAppVersionName(Context context, String packageName) {
        // An empty string stands both for an empty name and for a failed lookup, so callers cannot
        // tell these cases from each other.
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // 应用的版本名称
            return info.versionName;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Valid here means the system could parse the file as an APK; a missing file and an unparsable
     * archive both yield null from queryPackageInfo(File).
     */
    public static boolean isApkValid(Context context, File apkFile) {
        if (PackageUtil.queryPackageInfo(context, apkFile) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Being installed is not enough: the package must have an activity matching MAIN plus
     * LAUNCHER. Any failure, including a package that is not found, leaves canLaunch false.
     */
    public static boolean isAPPCanLaunch(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean canLaunch = false;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pi.packageName);
            List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
            if (apps != null && apps.size() > 0) {
                canLaunch = true;
            } else {
                canLaunch = false;
            }
        } catch (Exception e) {
        }
        return canLaunch;
    }

    /**
     * 查询是否安装了该APK
     */
    public static PackageInfo queryPackageInfo(Context context, String packageName) {
        PackageInfo pi = null;
        // Only NameNotFoundException is caught here, so other runtime failures from the package
        // manager reach the caller.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(packageName, 0);
            return pi;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 获取APK文件的 pkgInfo
     *
     * @param context
     * @param apk
     * @return
     */
    public static PackageInfo queryPackageInfo(Context context, File apk) {
        PackageInfo pi = null;
        // The existence check through FileUtil runs before the archive parse;
        // getPackageArchiveInfo gives null for a file it cannot parse, and that null is returned
        // unchanged.
        if (!FileUtil.isFileExist(apk) || TextUtils.isEmpty(apk.getAbsolutePath())) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            return pi;
        } catch (Exception pme) {
        }
        return null;
    }

    /**
     * Derives a state code from the installed version, then lets the download list override it.
     * Each record for the same package is visited in list order, so the last matching record
     * decides. Status 3 resets the state to 7 even when the app is installed, statuses 0, 1, 2 and
     * 4 map to 2, 4, 5 and 6, and any other status keeps the earlier value.
     */
    public static int checkInstalled(Context context, String packageName, long versionCode) {
        // 7: 未安装, 8: 已安装, 9: 有新版本
        int state = 7;
        if (PackageUtil.isAppInstall(context, packageName)) {
            state = 8;
            LogUtils.logDebug("download", "checkInstalled : " + packageName + "_" + versionCode + "__" + PackageUtil.isAppInstall(context, packageName));
            // Example: versionCode 12 with version 10 installed gives 9, with 12 installed it
            // stays 8. A failed lookup returns -1, so any non-negative requested version then
            // counts as newer.
            if (versionCode > PackageUtil.getAppVersionCode(context, packageName)) {
                state = 9;
            }
        }
        DownloadService downloadService = DownloadServiceManager.getInstance().getDownloadService();
        if (downloadService != null) {
            List<DownloadRecord> downloadList = downloadService.getDownloadList(null);
            for (int i = 0; i < downloadList.size(); i++) {
                DownloadRecord record = downloadList.get(i);
                if (record != null && record.getPackageName().equals(packageName) && record.getStatus() == 3) {
                    state = 7;
                } else if (record != null && record.getPackageName().equals(packageName) && record.getStatus() != 3) {
                    if (record.getStatus() == 2) {
                        state = 5;
                    } else if (record.getStatus() == 4) {
                        state = 6;
                    } else if (record.getStatus() == 0) {
                        state = 2;
                    } else if (record.getStatus() == 1) {
                        state = 4;
                    }
                }
            }
        }
        return state;
    }

    /**
     * Returns 8 only when the package is installed at a version at least as high as the requested
     * one, and 7 otherwise, including when the installed version is older.
     */
    public static int checkInstalledVersion(Context context, String packageName, long versionCode) {
        DownloadService downloadService = DownloadServiceManager.getInstance().getDownloadService();
        if (downloadService != null) {
            List<DownloadRecord> downloadList = downloadService.getDownloadList(null);
            for (int i = 0; i < downloadList.size(); i++) {
                DownloadRecord record = downloadList.get(i);
                if (record != null && record.getPackageName().equals(packageName)) {
                    record.getStatus();
                }
            }
        }
        int state = 7;
        if (PackageUtil.isAppInstall(context, packageName)) {
            LogUtils.logDebug("download", "checkInstalled : " + packageName + "_" + versionCode + "__" + PackageUtil.isAppInstall(context, packageName));
            // Example: requested 10 with 12 installed gives 8; requested 12 with 10 installed
            // stays 7.
            if (versionCode <= PackageUtil.getAppVersionCode(context, packageName)) {
                state = 8;
            }
        }

        return state;
    }

    public static int checkCompleted(String packageName) {
        int state = 7;
        DownloadService downloadService = DownloadServiceManager.getInstance().getDownloadService();
        if (downloadService != null) {
            List<DownloadRecord> downloadList = downloadService.getDownloadList(null);
            for (int i = 0; i < downloadList.size(); i++) {
                DownloadRecord record = downloadList.get(i);
                if (record != null && record.getPackageName().equals(packageName) && record.getStatus() == 3) {
                    state = 7;
                }
            }
        }
        return state;
    }

    /**
     * Uses a separate code set from checkInstalled. A download record with status 3 forces 3
     * regardless of the installed version, and records with any other status leave the
     * version-based result unchanged.
     */
    public static int checkInstalledForH5(Context context, String packageName, long versionCode) {
        // 3: 未安装, 4: 已安装, 6: 有新版本
        int state;
        if (PackageUtil.isAppInstall(context, packageName)) {
            state = 4;
            // Example: versionCode 5 against installed 4 gives 6; against installed 5 it stays 4.
            if (versionCode > PackageUtil.getAppVersionCode(context, packageName)) {
                state = 6;
            }
        } else {
            state = 3;
        }
        DownloadService downloadService = DownloadServiceManager.getInstance().getDownloadService();
        if (downloadService != null) {
            List<DownloadRecord> downloadList = downloadService.getDownloadList(null);
            for (int i = 0; i < downloadList.size(); i++) {
                DownloadRecord record = downloadList.get(i);
                if (record != null && record.getPackageName().equals(packageName) && record.getStatus() == 3) {
                    state = 3;
                }
            }
        }
        return state;
    }

    /**
     * 判断APP是否已安装
     */
    public static boolean isAppInstall(Context context, String packageName) {
        // The && chain short-circuits, so an empty name returns false before any package lookup is
        // made.
        boolean isInstall = context.getPackageManager() != null && !TextUtils.isEmpty(packageName) && queryPackageInfo(context, packageName) != null;
        return isInstall;
    }

    /**
     * 判断APP是否已安装
     */
    public static boolean isAppInstall(Context context, String packageName, String versionName) {
        // The comparison is exact and case-sensitive, so an installed package whose versionName
        // differs even in form, such as 1.0 against 1.0.0, counts as not installed.
        String installVersion = PackageUtil.getAppVersionName(context, packageName);
        if (queryPackageInfo(context, packageName) == null) {
            return false;
        }
        if (versionName.equals(installVersion)) {
            return true;
        }
        return false;
    }

    /**
     * 获取Apk的标题
     *
     * @param path
     * @return
     */
    public static String getApkFileTitle(Context context, String path) {
        // The two loads are independent and each is caught internally, so either one failing
        // yields an empty title rather than an exception.
        ApplicationInfo appInfo = getApkFileApplicationInfo(path);
        Resources res = getApkFileResources(context, path);
        CharSequence title = "";

        if (res != null && appInfo != null) {
            // labelRes and icon are resource ids inside the APK, so they must be resolved through
            // the Resources built from that APK, not the app's own. A literal label has no id (0)
            // and is kept in nonLocalizedLabel.
            title = res.getText(appInfo.labelRes, appInfo.nonLocalizedLabel);
            return title == null ? "" : title.toString();
        } else {
            return "";
        }
    }

    public static Drawable getApkFileIcon(Context context, String path) {
        // Shares the loading path with getApkFileTitle, so each call parses the APK and builds a
        // fresh Resources again.
        ApplicationInfo appInfo = getApkFileApplicationInfo(path);
        Resources res = getApkFileResources(context, path);
        if (res != null && appInfo != null) {
            // With the fallback above, a failed load may resolve the icon id against the app's own
            // resources. An APK without an icon has the id 0.
            return appInfo.icon == 0 ? null : res.getDrawable(appInfo.icon);
        } else {
            return null;
        }
    }

    /**
     * 获得APK文件信息
     *
     * @param context
     * @param path
     * @return
     */
    public static Resources getApkFileResources(Context context, String path) {
        Resources pRes = null;
        Object assetManager;
        try {
            // AssetManager's no-argument constructor and addAssetPath are not public API, so both
            // are reached by reflection; addAssetPath mounts the APK so that its resource table
            // can be read.
            Class<?> assetManagerClass = Class.forName("android.content.res.AssetManager");
            Constructor<?> assetManagerConstructor = assetManagerClass.getConstructor((Class[]) null);
            assetManager = assetManagerConstructor.newInstance((Object[]) null);
            Method addAssetPath = assetManagerClass.getDeclaredMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, path);

            // The app's own display metrics and configuration seed the new Resources, so density
            // and locale qualifiers resolve as they do for the running app. Because pRes is
            // assigned here, a failure in the next steps returns the app's own Resources, while a
            // failure earlier returns null.
            pRes = context.getResources();

            // The parameter types are taken from the runtime classes of the arguments, which
            // selects the Resources constructor taking an AssetManager, DisplayMetrics and
            // Configuration.
            Constructor<Resources> resourcesConstructor = Resources.class.getConstructor(assetManager.getClass(), pRes.getDisplayMetrics().getClass(),
                    pRes.getConfiguration().getClass());
            pRes = resourcesConstructor.newInstance(assetManager, pRes.getDisplayMetrics(), pRes.getConfiguration());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pRes;
    }

    /**
     * 获取Apk文件的ApplicationInfo
     *
     * @param apkFilePath
     * @return
     */
    @SuppressWarnings("unchecked")
    public static ApplicationInfo getApkFileApplicationInfo(String apkFilePath) {
        Object obj = null;
        try {
            // PackageParser is a hidden framework class whose constructor and parse method changed
            // signature at KITKAT_WATCH (API 20), so each step below picks the matching form by
            // SDK level.
            Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
            Constructor<?> packageParserConstructor = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                packageParserConstructor = packageParserClass.getConstructor();
            } else {
                packageParserConstructor = packageParserClass.getConstructor(String.class);
            }

            Object[] params = { apkFilePath };
            Object packageParser = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                packageParser = packageParserConstructor.newInstance();
            } else {
                packageParser = packageParserConstructor.newInstance(params);
            }

            // The metrics are only passed to the pre-API-20 parsePackage; the newer
            // parseMonolithicPackage takes just the file and the flags.
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();

            Method parseMethod = null;
            Class[] parameterTypes = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                parameterTypes = new Class[] { File.class, int.class };
            } else {
                parameterTypes = new Class[] { File.class, String.class, DisplayMetrics.class, int.class };
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                parseMethod =

                        packageParserClass.getDeclaredMethod("parseMonolithicPackage", parameterTypes);
            } else {
                parseMethod = packageParserClass.getDeclaredMethod("parsePackage", parameterTypes);
            }

            Object packageObj = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                packageObj = parseMethod.invoke(packageParser, new File(apkFilePath), 0);
            } else {
                packageObj = parseMethod.invoke(packageParser, new File(apkFilePath), apkFilePath, metrics, 0);
            }

            // The applicationInfo field of the parsed package holds the labelRes,
            // nonLocalizedLabel and icon used by the title and icon helpers. Any reflective
            // failure, such as a method that does not exist on the running platform, leaves obj
            // null, so null is returned.
            Field appInfoFld = packageObj.getClass().getDeclaredField("applicationInfo");
            obj = appInfoFld.get(packageObj);
        } catch (Exception e) {
        }
        return (ApplicationInfo) obj;
    }

}
