package com.jp.runtime.download;

import com.jp.bootstrap.internal.CollectionHelpers;
import com.jp.bootstrap.internal.CompiledRegex;
import com.jp.bootstrap.internal.ListFactory;
import com.jp.bootstrap.internal.StringTrimmer;
import java.util.ArrayList;
import java.util.List;

public final class JpDownloadExportNames {

    public static final int $stable = 0;
    public static final JpDownloadExportNames INSTANCE = new JpDownloadExportNames();

    private JpDownloadExportNames() {
    }

    private static final CompiledRegex unsafeChars = new CompiledRegex("[\\\\/:*?\"<>|\\u0000-\\u001f]");

    // 标题与剧集名用 "-" 连接，替换非法字符，截断到 80 字符
    public final String displayName(String title, String episodeTitle) {
        String t = (title != null) ? (StringTrimmer.trim(title).toString()) : null;
        if (t != null && t.length() <= 0) t = null;
        String ep = (episodeTitle != null) ? (StringTrimmer.trim(episodeTitle).toString()) : null;
        if (ep != null && ep.length() <= 0) ep = null;
        List<String> parts = new ArrayList<>(ListFactory.asList(new String[]{t, ep}));
        parts.removeIf(p -> p == null);
        String joined = CollectionHelpers.joinToString(parts, "-", null, null, null, 62);
        String unsafe = unsafeChars.replace(joined, "_");
        String usable = StringTrimmer.replaceChars(unsafe, '.', ' ', '_');
        String cut = StringTrimmer.truncate(80, usable);
        String safe = (cut.length() == 0) ? "视频" : cut;
        return safe + ".mp4";
    }
}
