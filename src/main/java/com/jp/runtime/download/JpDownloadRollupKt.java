/*
 * Checks download prefixes of the form kind:key:, where kind is work, short or adult and key
 * contains no colon, and extracts kind and key from such a prefix.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.BatchCounts;
import com.jp.bootstrap.internal.CompiledRegex;
import com.jp.bootstrap.internal.MatchGroups;
import com.jp.bootstrap.internal.RegexMatch;

import java.util.regex.Matcher;

// 下载前缀校验与作品标识（类型、键）抽取
public final class JpDownloadRollupKt {

    /**
     * WORK_IDENTITY only needs that shape at the start, so "work:42:ep3" yields kind "work" and
     * key "42" but fails WORK_PREFIX, which must end right after the key's colon.
     */
    private static final CompiledRegex WORK_IDENTITY = new CompiledRegex("^(work|short|adult):([^:]+):");
    private static final CompiledRegex WORK_PREFIX = new CompiledRegex("^(work|short|adult):[^:]+:$");

    public static final boolean downloadPrefixValid(String prefix) {
        prefix.getClass();
        return WORK_PREFIX.matches(prefix);
    }

    public static final BatchCounts<String, String> downloadWorkIdentity(String prefix) {
        prefix.getClass();
        CompiledRegex compiledRegex = WORK_IDENTITY;
        compiledRegex.getClass();
        Matcher matcher = compiledRegex.pattern.matcher(prefix);
        matcher.getClass();
        // With the ^ anchor, a string that does not start with the pattern gives null.
        RegexMatch mr = (matcher.find(0)) ? (new RegexMatch(matcher, prefix)) : null;
        if (mr == null) return null;
        Object kind = ((MatchGroups) mr.groups()).get(1);
        Object key = ((MatchGroups) mr.groups()).get(2);
        // The pair is returned as a BatchCounts holding kind first, then key.
        return new BatchCounts<String, String>((String) kind, (String) key);
    }
}
