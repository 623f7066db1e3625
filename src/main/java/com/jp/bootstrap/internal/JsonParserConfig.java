package com.jp.bootstrap.internal;

/** Parser settings of a JsonTokener: the nesting limit and whether duplicate keys overwrite. */
public final class JsonParserConfig {
    public final int maxNestingDepth;
    public final boolean overwriteDuplicateKey;

    public JsonParserConfig(int maxNestingDepth, boolean overwriteDuplicateKey) {
        this.maxNestingDepth = maxNestingDepth;
        this.overwriteDuplicateKey = overwriteDuplicateKey;
    }
}
