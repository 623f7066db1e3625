/*
 * Runnable whose taskId picks one of three start-up jobs: 0 hands job 1 to a new executor, 1
 * writes the profile-installer profile, and any other value flushes runtime progress in the
 * background.
 */
package com.jp.runtime.shell.internal;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

import com.jp.runtime.web.RuntimeProgressReporter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class InitTask implements Runnable {

    public final Context context;

    public final int taskId;

    public InitTask(Context context, int taskType) {
        taskId = taskType;
        this.context = context;
    }

    @Override
    public final void run() {
        int i = taskId;

        Context context = this.context;
        switch (i) {
            case 0:
                // With core size 0, at most one thread and zero keep-alive, the worker thread
                // exits as soon as the queued job finishes.
                new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()).execute(new InitTask(context, 1));
                break;

            case 1:
                ProfileInstaller.writeProfile(context);
                break;

            default:
                RuntimeProgressReporter.flushInBackground(context);
        }
    }
}
