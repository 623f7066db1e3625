package com.jp.runtime.contract;

public final class RuntimeRoutes {

    public static final RuntimeRoutes INSTANCE = new RuntimeRoutes();

    public static final String SHORTS = "jp://shorts";

    public static final String HOME = "jp://home";

    public static final String PROFILE = "jp://profile";

    private RuntimeRoutes() {
    }
}
