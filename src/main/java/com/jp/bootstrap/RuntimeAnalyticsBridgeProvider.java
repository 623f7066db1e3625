/*
 * Accepts "foreground" and "background" requests through ContentProvider.call and turns them into
 * Umeng MobclickAgent resume and pause events for the application. A shared AtomicBoolean in
 * AnalyticsState records the last reported state, so only real transitions reach Umeng. The query,
 * insert, update, delete and type methods are inert.
 */
package com.jp.bootstrap;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.jp.bootstrap.internal.AnalyticsState;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Content provider that lets other processes report foreground and background transitions, which
 * are forwarded to Umeng's MobclickAgent in this process.
 */
public final class RuntimeAnalyticsBridgeProvider extends ContentProvider {
    @Override
    public Cursor query(
            android.net.Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        // No data is served; callers interact only through call().
        return null;
    }

    @Override
    public String getType(android.net.Uri uri) {
        return null;
    }

    @Override
    public android.net.Uri insert(android.net.Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(
            android.net.Uri uri,
            String selection,
            String[] selectionArgs
    ) {
        return 0;
    }

    @Override
    public int update(
            android.net.Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs
    ) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here; analytics are initialised lazily in recordPage.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Without a context, for example before the provider is attached, the request gets an
        // empty Bundle and nothing is recorded.
        Context appContext = getContext() == null ? null : getContext().getApplicationContext();
        if (appContext == null) return new Bundle();
        switch (method) {
            case "foreground":
                recordPage(appContext, true);
                return new Bundle();
            case "background":
                recordPage(appContext, false);
                return new Bundle();
            default:
                // Unknown method names fall through to the default ContentProvider handling.
                return super.call(method, arg, extras);
        }
    }

    private static void recordPage(Context context, boolean foreground) {
        Application application = context.getApplicationContext() instanceof Application
                ? (Application) context.getApplicationContext()
                : null;
        if (application == null) return;
        // Initialisation is requested on every call; if it has not completed, the event is
        // dropped.
        AnalyticsState.init(application);
        if (!AnalyticsState.initialized.get()) return;
        AtomicBoolean inForeground = AnalyticsState.inForeground;
        boolean current = inForeground.get();
        Boolean wanted = null;
        // Only a change is acted on: foreground=true with current=false gives TRUE, while
        // foreground=true with current=true returns without reporting.
        if (foreground && !current) wanted = Boolean.TRUE;
        else if (!foreground && current) wanted = Boolean.FALSE;
        if (wanted == null) return;
        boolean change = wanted;
        // If another thread flipped the flag between the read and this point, the compare-and-set
        // fails and this call reports nothing, so each transition reaches Umeng once.
        if (!inForeground.compareAndSet(!change, change)) return;
        if (change) MobclickAgent.onResume(application);
        else MobclickAgent.onPause(application);
    }
}
