/*
 * Sets up each process of the application at start-up. It binds the application context as the
 * download host context, registers host services and a logger factory, and then works out the
 * current process name, which decides what else runs. A process whose name ends in ":plugin" gets
 * its own WebView data directory suffix and either uses up a one-shot skip-recovery marker or
 * recovers the dynamic runtime. Every process builds the release slot store under the files
 * directory. Only the process named after the package sets up analytics, creates and starts the
 * runtime update, and launches a daemon warm-up thread.
 */
package com.jp.bootstrap;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.jp.bootstrap.internal.DownloadManagerHolder;
import com.jp.bootstrap.internal.Assertions;
import com.jp.bootstrap.internal.RuntimeUpdate;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.IdRunnable;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.ResultUtils;
import com.jp.bootstrap.internal.StringUtil;
import com.jp.bootstrap.internal.Files2;
import com.jp.bootstrap.internal.LogFactory;
import com.jp.release.JvmAtomicFileSystem;
import com.jp.release.ReleaseSlotStore;
import com.tencent.shadow.core.common.LoggerFactory;
import com.tencent.shadow.dynamic.host.DynamicRuntime;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;

import kotlin.Unit;
import java.util.Iterator;
import java.util.List;

public final class JpApplication extends Application {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Assigned in onCreate in every process before the main-process branch reads it; null until
     * then.
     */
    public ReleaseSlotStore releaseSlots;
    /**
     * Stays null outside the main process, or when creating the runtime update failed.
     */
    public RuntimeUpdate runtime;

    @Override
    public final void onCreate() {
        super.onCreate();
        DownloadManagerHolder holder = DownloadManagerHolder.INSTANCE;
        Context hostContext = getApplicationContext();
        // The download host context may only be bound once per process.
        synchronized (holder) {
            // The check compares references, so storing the same context object again passes and
            // only a different object throws.
            Context current = DownloadManagerHolder.hostContext;
            if (current != null && current != hostContext) {
                throw new IllegalStateException("download_host_context_changed");
            }
            DownloadManagerHolder.hostContext = hostContext;
        }
        JpHostServices.INSTANCE.bind(this);
        LoggerFactory.setILoggerFactory(new LogFactory(13));
        String processName;
        // From API 28 the name is read directly; older versions scan the running processes for the
        // entry whose pid matches this process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            Object service = getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager activityManager = (ActivityManager) service;
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            Object currentProcess = null;
            if (processes != null) {
                Iterator iterator = processes.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Object next = iterator.next();
                    if (((ActivityManager.RunningAppProcessInfo) next).pid == android.os.Process.myPid()) {
                        currentProcess = next;
                        break;
                    }
                }
                ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) currentProcess;
                // When no entry matches, or its name is null, the package name is used, so this
                // process is then handled as the main process below.
                if (process == null) {
                    processName = getPackageName();
                } else {
                    if (process.processName == null) {
                        processName = getPackageName();
                    } else {
                        processName = process.processName;
                    }
                }
            } else {
                processName = getPackageName();
            }
        }
        if (processName.endsWith(":plugin")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Keeps the plugin process's WebView data in its own directory, separate from the
                // main process.
                WebView.setDataDirectorySuffix("plugin");
            }
            SharedPreferences prefs = getSharedPreferences("jp-runtime-process-control", DEFAULT_FLAGS);
            // The skip-recovery marker is one-shot: when present it is removed with a synchronous
            // commit and recovery is skipped for this start only. A failed commit throws rather
            // than leave the marker in place for later starts.
            if (prefs.getString("skip-recovery-uuid", null) != null) {
                if (!prefs.edit().remove("skip-recovery-uuid").commit()) {
                    throw new IllegalStateException("Check failed.");
                }
            } else {
                DynamicRuntime.recoveryRuntime(this);
            }
        }

        File files = this.getFilesDir();
        // Built before the main-process branch because createRuntimeUpdate takes it.
        this.releaseSlots = new ReleaseSlotStore(Files2.resolve(files, "runtime-releases"), new JvmAtomicFileSystem());

        if (processName.equals(getPackageName())) {
            String umengAppKey = StringUtil.normalize("YOUR_UMENG_APP_KEY").toString();
            // A key that is empty after normalization skips analytics set-up entirely.
            if (umengAppKey.length() != 0) {
                Object initResult;
                try {
                    UMConfigure.setLogEnabled(false);
                    UMConfigure.init(this, umengAppKey, "JP", 1, "");
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                    initResult = Unit.INSTANCE;
                } catch (Throwable e) {
                    initResult = new Failure(e);
                }
                Throwable failureOrNull = ResultUtils.exceptionOf(initResult);
                // An analytics failure is only logged, and start-up continues to the runtime
                // update.
                if (failureOrNull != null) {
                    Log.e("JpBootstrap", "Umeng analytics initialization failed", failureOrNull);
                }
            }
            Object runtimeResult;
            try {
                ReleaseSlotStore slots = this.releaseSlots;
                if (slots == null) {
                    ObjectUtils.throwUninitialized("releaseSlots");
                    throw null;
                }
                runtimeResult = Assertions.createRuntimeUpdate(this, slots);
            } catch (Throwable e) {
                runtimeResult = new Failure(e);
            }
            Throwable failureOrNull = ResultUtils.exceptionOf(runtimeResult);
            if (failureOrNull != null) {
                Log.e("JpBootstrap", "Runtime update initialization failed", failureOrNull);
            }
            // A Failure leaves runtime null, so start() runs only for an update that was created.
            this.runtime = runtimeResult instanceof Failure ? null : (RuntimeUpdate) runtimeResult;
            if (runtime != null) {
                runtime.start();
            }
            Thread warmer = new Thread(new IdRunnable(17, this), "jp-api-endpoint-warm");
            // A daemon thread does not hold the process open while the warm-up runs.
            warmer.setDaemon(true);
            warmer.start();
        }
    }
}
