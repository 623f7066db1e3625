/*
 * Builds the locks that keep the device awake during downloads. A partial CPU wake lock is always
 * included, and a Wi-Fi lock is added only when it can be created. Each lock is wrapped as a
 * DownloadAwakeLock whose acquire and release check isHeld first. Because the raw locks are not
 * reference-counted, repeated acquire or release calls do not stack, and one release undoes any
 * number of acquires. A failure to create the Wi-Fi lock is logged and skipped.
 */
package com.jp.runtime.download;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.jp.bootstrap.internal.FailureResult;
import com.jp.bootstrap.internal.ResultHelpers;

import java.util.ArrayList;
import java.util.List;

public final class JpDownloadKeepAwakeKt {

    private static final String TAG = "JpFileDownloads";

    public static final List<DownloadAwakeLock> systemDownloadAwakeLocks(Context context) {
        context.getClass();
        // Locks are obtained from the application context rather than from the context the caller
        // passed in.
        Context app = context.getApplicationContext();
        // Capacity 2 fits the at most two locks added below, and the power lock always comes
        // first.
        ArrayList<DownloadAwakeLock> list = new ArrayList<DownloadAwakeLock>(2);
        Object powerObj = app.getSystemService("power");
        powerObj.getClass();
        list.add(JpDownloadKeepAwakeKt.powerWakeLock((PowerManager) powerObj));
        DownloadAwakeLock wifi = JpDownloadKeepAwakeKt.wifiAwakeLock(app);
        if (wifi != null) {
            list.add(wifi);
        }
        return list;
    }

    // Wi-Fi 锁创建失败时记录警告并返回 null
    private static final DownloadAwakeLock wifiAwakeLock(Context context) {
        Object res;
        try {
            Object obj = context.getSystemService("wifi");
            obj.getClass();
            WifiManager wm = (WifiManager) obj;
            // Mode 3 is WifiManager.WIFI_MODE_FULL_HIGH_PERF.
            WifiManager.WifiLock raw = wm.createWifiLock(3, "jp:download-wifi");
            raw.setReferenceCounted(false);
            WifiManager.WifiLock wifi = raw;
            res = new DownloadAwakeLock() {
                @Override
                public void acquire() {
                    WifiManager.WifiLock wifiLock = wifi;
                    if (!(wifiLock.isHeld())) {
                        wifi.acquire();
                    }
                }

                @Override
                public void release() {
                    WifiManager.WifiLock wifiLock = wifi;
                    if (wifiLock.isHeld()) {
                        wifi.release();
                    }
                }
            };
        } catch (Throwable e) {
            // Any throwable, such as a missing service or a failed cast, becomes a FailureResult
            // so the caller gets null instead of an exception.
            res = new FailureResult(e);
        }
        Throwable failure = ResultHelpers.exceptionOrNull(res);
        if (failure != null) {
            Log.w("JpFileDownloads", "Wi-Fi stay-awake unavailable", failure);
        }
        return (DownloadAwakeLock) (res instanceof FailureResult ? null : res);
    }

    private static final DownloadAwakeLock powerWakeLock(PowerManager manager) {
        // Level 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running while the screen
        // may turn off.
        PowerManager.WakeLock raw = manager.newWakeLock(1, "jp:download");
        raw.setReferenceCounted(false);
        PowerManager.WakeLock wake = raw;
        return new DownloadAwakeLock() {
            @Override
            public void acquire() {
                PowerManager.WakeLock wakeLock = wake;
                if (!(wakeLock.isHeld())) {
                    wake.acquire();
                }
            }

            @Override
            public void release() {
                PowerManager.WakeLock wakeLock = wake;
                if (wakeLock.isHeld()) {
                    wake.release();
                }
            }
        };
    }
}
