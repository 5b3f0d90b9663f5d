/*
 * Checks and requests a fixed set of runtime permissions: phone state, coarse location, and
 * external storage write and read. It explains denials in dialogs and reports through
 * OnApplyPermissionListener once all are granted. applyPermission is the static entry: on API 23
 * or later it checks the set with a throwaway instance and, if anything is missing, launches
 * GamePermissionActivity. That activity creates its own instance, calls requestPermissionsSimple
 * and forwards its result callbacks here. Each denial either re-requests the whole set after a
 * rationale dialog or opens the app's system settings page, and the loop continues until every
 * permission is granted.
 */
package com.bridetra.platform.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bridetra.platform.permission.GamePermissionActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    private static final String TAG = "PermissionUtil";
    private MyLogger mLog = MyLogger.getLogger(TAG);

    /**
     * Rationale texts shown in the denial dialog, looked up per permission through
     * findPermissionExplain.
     */
    public static final String EXPLAIN_PHONE = "需要读取手机信息的权限来标识您的身份";
    public static final String EXPLAIN_LOCATION = "需要读取" + "地" + "理位置信息来定位应用使用情况";
    public static final String EXPLAIN_STORAGE = "需要您允许我们读写你的存储卡，以方便我们临时保存一些数据";

    /**
     * Group tags are stored in each bean's requestCode field; PERMISSION_PHONE_GROUP_TAG is also
     * the code used for the system request itself.
     */
    public static final int PERMISSION_PHONE_GROUP_TAG = 10001;
    public static final int PERMISSION_LOCATION_GROUP_TAG =  20001;
    public static final int PERMISSION_STORAGE_GROUP_TAG = 30001;

    private Activity mActivity;
    /**
     * Entries are only appended, never removed, so each call to setRequestPermissionsSimple adds
     * four more.
     */
    private List<PermissionBean> mPermissionBeans = new ArrayList<>();
    private OnApplyPermissionListener mOnApplyPermissionListener;
    /**
     * Matched in onActivityResult when the user comes back from the settings screen.
     */
    private static final int REQUEST_OPEN_APPLICATION_SETTINGS_CODE = 99;

    /**
     * Returns true only when it launched GamePermissionActivity. It returns false when activity is
     * null, when the API level is below 23, or when all four permissions are already granted, and
     * the listener is not called in any of those cases.
     */
    public static boolean applyPermission(Activity activity, OnApplyPermissionListener listener) {
        if ((activity == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            return false;
        }
        PermissionUtil permissionUtil = new PermissionUtil(activity);
        boolean[] result = permissionUtil.check();
        boolean needRequestPermission = false;
        // Stops at the first missing permission; for example, results {true,false,true,true} set
        // the flag at i=1 and end the loop.
        for (int i = 0; i < result.length && (needRequestPermission == false); i++) {
            if (!result[i]) {
                needRequestPermission = true;
            }
        }
        if (needRequestPermission) {
            Intent intent = new Intent(activity, GamePermissionActivity.class);
            // The callback must be stored before the activity starts, because the new activity
            // reads the static field once permissions complete.
            GamePermissionActivity.setCallBack(listener);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    public PermissionUtil(Activity activity) {
        mActivity = activity;
    }

    /**
     * Any permission other than phone or location falls through to the storage name, text and tag.
     */
    private PermissionBean createBean(String permission) {
        PermissionBean bean = null;
        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            bean = new PermissionBean("电话",permission,EXPLAIN_PHONE, PERMISSION_PHONE_GROUP_TAG);
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            bean = new PermissionBean("地理位置",permission,EXPLAIN_LOCATION, PERMISSION_LOCATION_GROUP_TAG);
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            bean = new PermissionBean("存储空间",permission,EXPLAIN_STORAGE, PERMISSION_STORAGE_GROUP_TAG);
        } else {
            bean = new PermissionBean("存储空间",permission,EXPLAIN_STORAGE, PERMISSION_STORAGE_GROUP_TAG);
        }
        return bean;
    }

    public void setOnApplyPermissionListener(OnApplyPermissionListener listener) {
        this.mOnApplyPermissionListener = listener;
    }

    /**
     * A null or empty array adds nothing.
     */
    private void setRequestPermissions(String[] permissionList) {
        if ((permissionList != null) && (permissionList.length != 0)) {
            for (String permission : permissionList) {
                mPermissionBeans.add(createBean(permission));
            }
        }
    }

    private void setRequestPermissionsSimple() {
        // Both storage entries share one name, text and tag, so dialogs for either permission look
        // the same.
        mPermissionBeans.add(new PermissionBean("电话", Manifest.permission.READ_PHONE_STATE, EXPLAIN_PHONE, PERMISSION_PHONE_GROUP_TAG));
        mPermissionBeans.add(new PermissionBean("地理位置", Manifest.permission.ACCESS_COARSE_LOCATION, EXPLAIN_LOCATION, PERMISSION_LOCATION_GROUP_TAG));
        mPermissionBeans.add(new PermissionBean("存储空间", Manifest.permission.WRITE_EXTERNAL_STORAGE, EXPLAIN_STORAGE, PERMISSION_STORAGE_GROUP_TAG));
        mPermissionBeans.add(new PermissionBean("存储空间",Manifest.permission.READ_EXTERNAL_STORAGE,EXPLAIN_STORAGE, PERMISSION_STORAGE_GROUP_TAG));
    }

    /**
     * Fills the bean list first, so result has one slot per bean in list order; a slot stays false
     * if mActivity is null.
     */
    private boolean[] check() {
        setRequestPermissionsSimple();
        boolean[] result = new boolean[mPermissionBeans.size()];
        for (int i = 0; i < mPermissionBeans.size(); i++) {
            if (mActivity != null) {
                result[i] = ContextCompat.checkSelfPermission(mActivity, mPermissionBeans.get(i).permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        return result;
    }

    //申请一组权限
    private void requestPermissions() {
        try {
            int[] requestCode = null;
            String[] list = new String[mPermissionBeans.size()];
            String[] explainList = new String[mPermissionBeans.size()];
            requestCode = new int[mPermissionBeans.size()];
            for (int i = 0; i < list.length; i++) {
                PermissionBean bean = mPermissionBeans.get(i);
                list[i] = bean.permission;
                explainList[i] = bean.explain;
                requestCode[i] = bean.requestCode;
            }
            // One missing permission is enough to request the whole list again, including entries
            // already granted.
            boolean requested = false;
            for (PermissionBean bean: mPermissionBeans) {
                if (ContextCompat.checkSelfPermission(mActivity, bean.permission) != PackageManager.PERMISSION_GRANTED) {
                    requested = true;
                    break;
                }
            }
            if (requested) {
                // Every request uses PERMISSION_PHONE_GROUP_TAG, so the answer lands in the first
                // case of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(mActivity, list, PERMISSION_PHONE_GROUP_TAG);
                return;
            }
            // Reached only when nothing is missing, so the listener is told at once without a
            // system prompt.
            if (mOnApplyPermissionListener != null) {
                mOnApplyPermissionListener.onAfterApplyAllPermission();
            }
        } catch (Throwable e) {
            mLog.e(e.getMessage());
        }
    }

    /**
     * Called by GamePermissionActivity; it builds the fixed set and asks only if something is
     * still missing.
     */
    public void requestPermissionsSimple() {
        setRequestPermissionsSimple();
        requestPermissions();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                      int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_PHONE_GROUP_TAG:
            case PERMISSION_STORAGE_GROUP_TAG:
                // Only the first denied entry is acted on: it shows one dialog and returns, so
                // later denials wait for the next round.
                for (int i = 0; i < grantResults.length; i++) {
                    if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                        String permission = permissions[i];
                        // 被拒绝但未选择“不再询问”时返回true
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(mActivity,permission);
                        if (showRationale) { //拒绝，并没有选择“不再询问”
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                                    .setTitle("权限申请")
                                    .setMessage(findPermissionExplain(permissions[i]))
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Once the user acknowledges the rationale, the full
                                            // set is requested again; the dialog is not
                                            // cancelable, so this button is the only way out.
                                            requestPermissions();
                                        }
                                    });
                            builder.setCancelable(false);
                            builder.show();
                        } else { //拒绝了，并且选择“不再询问”
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                                    .setTitle("权限申请")
                                    .setMessage("请在打开的窗口的权限中开启" + findPermissionName(permissions[i])  + "权限，以正常使用本应用")
                                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Settings is opened for a result so that
                                            // onActivityResult can recheck when the user returns.
                                            openApplicationSettings(REQUEST_OPEN_APPLICATION_SETTINGS_CODE);
                                        }
                                    });
                            builder.setCancelable(false);
                            builder.show();
                        }
                        return;
                    }
                }
                // No denial was seen in this callback, but the live state is checked again; if
                // anything is still missing, the request repeats.
                if (isAllRequestedPermissionGranted()) {
                    if (mOnApplyPermissionListener != null) {
                        mOnApplyPermissionListener.onAfterApplyAllPermission();
                    }
                } else {
                    requestPermissions();
                }
                break;
        }
    }

    /**
     * Only the settings request code is handled here; it rechecks and either reports success or
     * asks again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode){
            case REQUEST_OPEN_APPLICATION_SETTINGS_CODE:
                if (isAllRequestedPermissionGranted()) {
                    if (mOnApplyPermissionListener != null) {
                        mOnApplyPermissionListener.onAfterApplyAllPermission();
                    }
                } else {
                    requestPermissions();
                }
                break;
        }
    }

    /**
     * Below API 23 this returns true without checking. Otherwise it returns false at the first
     * bean not granted, and an empty bean list gives true.
     */
    public boolean isAllRequestedPermissionGranted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mLog.d("The api level of system is lower than 23, so run app logic directly.");
        } else {
            for (PermissionBean bean: mPermissionBeans) {
                if (ContextCompat.checkSelfPermission(mActivity, bean.permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens this app's detail page in system settings. It returns false and logs if starting the
     * screen throws, for example when nothing handles the intent.
     */
    private boolean openApplicationSettings(int requestCode) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + mActivity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            mActivity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    /**
     * Returns the first matching bean's rationale text, or null if no bean holds that permission.
     */
    private String findPermissionExplain(String permission) {
        if (mPermissionBeans != null) {
            for (PermissionBean bean: mPermissionBeans) {
                if (bean != null && bean.permission != null && bean.permission.equals(permission)) {
                    return bean.explain;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as findPermissionExplain, but returns the display name used in the
     * go-to-settings message.
     */
    private String findPermissionName(String permission) {
        if (mPermissionBeans != null) {
            for (PermissionBean bean: mPermissionBeans) {
                if (bean != null && bean.permission != null && bean.permission.equals(permission)) {
                    return bean.name;
                }
            }
        }
        return null;
    }


    /**
     * Fired once all requested permissions are granted, from requestPermissions,
     * onRequestPermissionsResult or onActivityResult.
     */
    public interface OnApplyPermissionListener {
        void onAfterApplyAllPermission();
    }

    /**
     * One permission with its display name, rationale text and group tag, the tag kept in
     * requestCode.
     */
    public static class PermissionBean {
        public String permission;
        public String explain;
        public int requestCode;
        public String name;

        public PermissionBean(String name, String permission, String explain, int requestCode) {
            this.name = name;
            this.permission = permission;
            this.explain = explain;
            this.requestCode = requestCode;
        }
    }

}
