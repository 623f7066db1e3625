/*
 * Holds the constants of a launch exchange: protocol version 2, string keys that all begin with
 * "jp.", and two integer result codes.
 */
package com.jp.runtime.contract;

public final class RuntimeLaunchExtras {

    public static final RuntimeLaunchExtras INSTANCE = new RuntimeLaunchExtras();

    public static final int PROTOCOL_VERSION = 2;

    public static final String VISIBILITY_MESSENGER = "jp.visibilityMessenger";

    public static final String LAUNCH_ID = "jp.launchId";

    public static final String LAUNCH_LEASE_PATH = "jp.launchLeasePath";

    public static final String RESULT_LAUNCH_ID = "jp.resultLaunchId";

    /**
     * The two result codes are distinct: 1 for a visible UI and 0 for an error.
     */
    public static final int RESULT_UI_VISIBLE = 1;

    public static final int RESULT_ERROR = 0;

    public static final String RESULT_RELEASE_SET_ID = "jp.resultReleaseSetId";

    private RuntimeLaunchExtras() {
    }
}
