/*
 * Lists the runtime permissions that gallery export needs for an SDK level, and which of them are
 * not yet granted. isGranted is true when none are missing.
 */
package com.jp.runtime.shell

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.jp.bootstrap.internal.ewixtcncjt

/**
 * 导出系统相册的权限边界。
 *
 * Android 10 及以上无需申请运行时权限；
 * Android 9 及以下需要 WRITE_EXTERNAL_STORAGE。
 */
internal object GalleryWritePermission {
    /** 当前系统导出系统相册所需的运行时权限集合；为空表示无需动态申请。 */
    fun required(sdkInt: Int = Build.VERSION.SDK_INT): Array<String> =
        if (sdkInt >= Build.VERSION_CODES.Q) {
            // From Q (API 29) upward the list is empty, so isGranted is always true there.
            emptyArray()
        } else {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

    /** 必需权限集合中仍未授予的项；空数组表示可以直接导出。 */
    fun missing(context: Context, sdkInt: Int = Build.VERSION.SDK_INT): Array<String> =
        required(sdkInt).filter {
            // Any result from ewixtcncjt.bnqkps other than PERMISSION_GRANTED counts as missing.
            ewixtcncjt.bnqkps(context, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

    /** 系统导出系统相册的权限真相。 */
    fun isGranted(context: Context, sdkInt: Int = Build.VERSION.SDK_INT): Boolean =
        missing(context, sdkInt).isEmpty()
}
