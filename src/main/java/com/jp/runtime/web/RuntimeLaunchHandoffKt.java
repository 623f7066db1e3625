/*
 * Ties an activity to a launch lease named in its intent extras. requireActiveRuntimeLaunch acts
 * as a gate: it lets activities without a launch id through and finishes those whose lease is
 * neither active nor accepted. reportRuntimeVisibleAfterFirstFrame waits for the first drawn frame
 * and then, if the lease is still active, sends the launch and release-set ids through a Messenger
 * taken from the intent.
 */
package com.jp.runtime.web;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewTreeObserver;

import com.jp.runtime.contract.RuntimeLaunchLease;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RuntimeLaunchHandoffKt {

    /**
     * Returns true for a plain launch with no "jp.launchId". With a launch id but no lease path it
     * returns false without finishing the activity, leaving that to the caller; with a lease path,
     * the activity is finished only when the lease is neither active nor accepted for that id.
     */
    public static final boolean requireActiveRuntimeLaunch(Activity activity) {
        activity.getClass();
        String launchId = activity.getIntent().getStringExtra("jp.launchId");
        if (launchId == null) {
            return true;
        }

        String launchLeasePath = activity.getIntent().getStringExtra("jp.launchLeasePath");
        if (launchLeasePath == null) {
            return false;
        }

        File leaseFile = new File(launchLeasePath);
        boolean valid = RuntimeLaunchLease.INSTANCE.isActive(leaseFile, launchId)
                || RuntimeLaunchLease.INSTANCE.isAccepted(leaseFile, launchId);
        if (!valid) {
            activity.finish();
        }

        return valid;
    }

    /**
     * Each missing extra (launch id, lease path, release-set id, messenger) ends the call
     * silently. An accepted but no longer active lease also ends it without a report, while a
     * lease in neither state finishes the activity.
     */
    public static final void reportRuntimeVisibleAfterFirstFrame(Activity activity) {
        activity.getClass();
        String launchId = activity.getIntent().getStringExtra("jp.launchId");
        if (launchId == null) {
            return;
        }

        String launchLeasePath = activity.getIntent().getStringExtra("jp.launchLeasePath");
        if (launchLeasePath == null) {
            return;
        }

        File leaseFile = new File(launchLeasePath);
        boolean active = RuntimeLaunchLease.INSTANCE.isActive(leaseFile, launchId);
        if (!active) {
            if (!RuntimeLaunchLease.INSTANCE.isAccepted(leaseFile, launchId)) {
                activity.finish();
            }
            return;
        }

        String releaseSetId = activity.getIntent().getStringExtra("jp.releaseSetId");
        if (releaseSetId == null) {
            return;
        }

        Messenger messenger = visibilityMessenger(activity);
        if (messenger == null) {
            return;
        }

        View decorView = activity.getWindow().getDecorView();
        decorView.getClass();
        // A draw listener fires on every frame; the flag lets only the first one schedule the
        // report.
        AtomicBoolean delivered = new AtomicBoolean(false);
        ViewTreeObserver.OnDrawListener listener = new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                if (!delivered.compareAndSet(false, true)) {
                    return;
                }

                // The listener is removed in a posted task because a draw listener cannot be
                // removed while the tree is dispatching onDraw.
                decorView.post(() -> {
                    ViewTreeObserver observer = decorView.getViewTreeObserver();
                    observer = observer.isAlive() ? observer : null;
                    if (observer != null) {
                        observer.removeOnDrawListener(this);
                    }

                    // The lease is checked again since it may have changed before the first frame.
                    // Errors from send, such as a dead receiver, are swallowed, and the messenger
                    // extra is removed in every case so a later call finds none and reports
                    // nothing.
                    try {
                        boolean launchIsActive = RuntimeLaunchLease.INSTANCE.isActive(leaseFile, launchId);
                        if (!launchIsActive) {
                            if (!RuntimeLaunchLease.INSTANCE.isAccepted(leaseFile, launchId)) {
                                activity.finish();
                            }
                            return;
                        }

                        Message message = Message.obtain(null, 1);
                        Bundle bundle = new Bundle();
                        bundle.putString("jp.resultLaunchId", launchId);
                        bundle.putString("jp.resultReleaseSetId", releaseSetId);
                        message.setData(bundle);
                        messenger.send(message);
                    } catch (Throwable ignored) {
                    } finally {
                        activity.getIntent().removeExtra("jp.visibilityMessenger");
                    }
                });
            }
        };

        decorView.getViewTreeObserver().addOnDrawListener(listener);
        // Requesting a layout schedules a traversal, so a draw pass follows even if nothing else
        // has invalidated the window.
        decorView.requestLayout();
    }

    /**
     * The typed getParcelableExtra overload exists from API 33; older releases use the untyped one
     * with a cast.
     */
    private static final Messenger visibilityMessenger(Activity activity) {
        return Build.VERSION.SDK_INT >= 33
                ? (Messenger) activity.getIntent().getParcelableExtra("jp.visibilityMessenger", Messenger.class)
                : (Messenger) activity.getIntent().getParcelableExtra("jp.visibilityMessenger");
    }
}
