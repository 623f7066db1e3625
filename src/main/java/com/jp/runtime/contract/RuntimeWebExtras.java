/*
 * Collects six string keys, each prefixed "jp.", that name a web root path, bundle version, host
 * external files root, health proof path, update status path and release set id.
 */
package com.jp.runtime.contract;

public final class RuntimeWebExtras {

    public static final RuntimeWebExtras INSTANCE = new RuntimeWebExtras();

    public static final String WEB_ROOT_PATH = "jp.webRootPath";

    public static final String WEB_BUNDLE_VERSION = "jp.webBundleVersion";

    public static final String HOST_EXTERNAL_FILES_ROOT_PATH = "jp.hostExternalFilesRootPath";

    public static final String WEB_HEALTH_PROOF_PATH = "jp.webHealthProofPath";

    public static final String RUNTIME_UPDATE_STATUS_PATH = "jp.runtimeUpdateStatusPath";

    public static final String RELEASE_SET_ID = "jp.releaseSetId";

    private RuntimeWebExtras() {
    }
}
