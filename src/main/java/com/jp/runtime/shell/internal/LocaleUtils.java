/*
 * Thin static wrappers that parse language tags into a LocaleList and apply a LocaleList to a
 * TextView's text locales.
 */
package com.jp.runtime.shell.internal;

import android.os.LocaleList;
import android.widget.TextView;

public abstract class LocaleUtils {
    public static LocaleList parseLocaleList(String str) {
        return LocaleList.forLanguageTags(str);
    }

    public static void applyTextLocales(TextView textView, LocaleList localeList) {
        textView.setTextLocales(localeList);
    }
}
