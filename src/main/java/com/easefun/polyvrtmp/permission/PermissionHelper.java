/*
 * Requests Android runtime permissions for two scenarios: play needs camera, audio recording and
 * external storage writing, and share needs only storage writing. Each permission's name is a key
 * in the default SharedPreferences, where false marks a permission that has already been sent to
 * the system so it is not requested directly again. requestPermissions must run first, because it
 * sets the activity, preferences and permission lists that the other methods read. It sends the
 * requestable permissions to the system, offers a dialog that clears the flags when only flagged
 * ones are missing, and otherwise calls the callback. hasPermissions then checks the result using
 * the same request code.
 */
package com.easefun.polyvrtmp.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Android 6.0（API 23）开始的动态权限管理
 */
public class PermissionHelper {

    // 权限类型
    public enum PermissionType {
        play(100),
        share(101),
        ;

        private final int requestCode;

        private PermissionType(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public static PermissionType fromRequestCode(int requestCode) {
            // Any code other than 100 or 101 maps to null, so hasPermissions(102) returns false.
            return requestCode == play.getRequestCode() ? play : requestCode == share.getRequestCode() ? share : null;
        }
    }

    /**
     * 无需再申请权限时的回调
     */
    public interface PermissionCallback {
        public void onDenied();
    }

    /**
     * Called on pre-23 devices and when every permission is already granted, even though it is
     * named onDenied.
     */
    private PermissionCallback callback = null;

    private SharedPreferences preferences = null;
    private Activity activity = null;
    /**
     * Both lists are rebuilt by each requestPermissions call and read later by the dialog click
     * listeners, so they reflect only the most recent call.
     */
    private ArrayList<String> pendingPermissions = null;
    private ArrayList<String> deniedPermissions = null;

    /**
     * 请求权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(Activity activity, PermissionType type) {
        this.activity = activity;
        // 兼容低版本
        if (!isRuntimePermissionSupported()) {
            // 无需申请权限的回调
            if (callback != null)
                callback.onDenied();
            return;
        }

        ArrayList<String> permissions = new ArrayList<String>();
        // 应用所有的权限
        int requestCode = 0;
        switch (type) {
            case play:
                permissions.add(Manifest.permission.CAMERA);
                permissions.add(Manifest.permission.RECORD_AUDIO);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                requestCode = PermissionType.play.getRequestCode();
                break;
            case share:
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                requestCode = PermissionType.share.getRequestCode();
                break;
        }

        // Flags live in the app-wide default preferences, so they persist across helper instances
        // and restarts.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The two lists split the ungranted permissions by flag. On a first play call with nothing
        // granted, all three are pending. If the user later grants only the camera, the next call
        // finds nothing pending and puts audio and storage in the denied list.
        pendingPermissions = getPendingPermissions(permissions);
        deniedPermissions = getDeniedPermissions(permissions);

        // 需要返回权限请求弹窗
        if (pendingPermissions.size() > 0) {
            // Flagging happens right after the request is issued, whatever the user answers, so
            // the next call treats a still-ungranted permission as denied rather than asking
            // again.
            activity.requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]),
                    requestCode);
            // 记录已申请过的权限，下次不再直接申请
            for (String permission : pendingPermissions) {
                markDenied(permission);
            }
        } // 已申请过但仍未获得的权限，提示用户是否允许再次申请
        else if (deniedPermissions.size() > 0) {
            // Accepting the dialog only resets the flags; the system request is made on the
            // following requestPermissions call.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("提示");
            builder.setMessage("需要权限被拒绝，是否允许再次提示权限申请？");
            builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (String permission : deniedPermissions) {
                        clearDenied(permission);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", null);
            builder.setCancelable(true);
            builder.show();
        } // 任务可以执行
        else {
            // 权限均已具备的回调
            if (callback != null)
                callback.onDenied();
        }
    }

    /**
     * 是否有权限
     */
    public boolean hasPermissions(int requestCode) {
        boolean result = false;
        // Expects the request code that requestPermissions passed to the system; unknown codes
        // leave result false.
        PermissionType type = PermissionType.fromRequestCode(requestCode);
        if (type != null) {
            switch (type) {
                case play:
                    result = false;
                    if (hasPermission(Manifest.permission.CAMERA))
                        if (hasPermission(Manifest.permission.RECORD_AUDIO))
                            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                result = true;
                    break;
                case share:
                    result = false;
                    if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * 是否有权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String permission) {
        // 兼容低版本
        if (!isRuntimePermissionSupported())
            return true;

        // Requires activity to have been set by a prior requestPermissions call on API 23 and
        // above.
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 是否需要继续申请权限
     * <p>
     * 已经申请过的权限会被标记，不再直接申请
     *
     * @param permission 权限
     * @return 是否需要申请
     */
    private boolean shouldRequest(String permission) {
        // A missing key defaults to true, so a permission that has never been flagged counts as
        // requestable.
        return preferences.getBoolean(permission, true);
    }

    /**
     * 标记权限拒绝
     *
     * @param permission 权限
     */
    private void markDenied(String permission) {
        preferences.edit().putBoolean(permission, false).apply();
    }

    /**
     * 清除权限拒绝标记
     *
     * @param permission 权限
     */
    private void clearDenied(String permission) {
        preferences.edit().putBoolean(permission, true).apply();
    }

    /**
     * 获取需要申请的权限列表
     *
     * @param permissions 权限
     * @return 权限
     */
    private ArrayList<String> getPendingPermissions(ArrayList<String> permissions) {
        ArrayList<String> outPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            // Granted permissions are never added to either list, whatever their flag.
            if (!hasPermission(permission) && shouldRequest(permission))
                outPermissions.add(permission);
        }
        return outPermissions;
    }

    /**
     * 获取已申请过但仍未获得的权限列表
     *
     * @param permissions 权限
     * @return 权限
     */
    private ArrayList<String> getDeniedPermissions(ArrayList<String> permissions) {
        ArrayList<String> outPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (!hasPermission(permission) && !shouldRequest(permission))
                outPermissions.add(permission);
        }
        return outPermissions;
    }

    /**
     * 是否支持运行时权限
     */
    public static boolean isRuntimePermissionSupported() {
        // True from API 23 (Marshmallow) onward, since LOLLIPOP_MR1 is 22.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /*
     * 显示权限被拒绝提示
     */
    public void showPermissionDeniedDialog() {
        // Relies on requestPermissions having set activity and both lists; unlike the inline
        // dialog, the allow button also clears the flags of the permissions just requested, so all
        // of them become requestable again.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setMessage("需要权限被拒绝，是否允许再次提示权限申请？");
        builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This uses the lists of the most recent requestPermissions call: the permissions it
                // asked the system for were flagged too.
                for (String permission : deniedPermissions) {
                    clearDenied(permission);
                }
                for (String permission : pendingPermissions) {
                    clearDenied(permission);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * 设置回调
     */
    public void setCallback(PermissionCallback callback) {
        // Replaces any previous callback, and passing null suppresses the notifications.
        this.callback = callback;
    }

}
