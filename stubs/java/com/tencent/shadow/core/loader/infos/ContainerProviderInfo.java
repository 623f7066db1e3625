/*
 * Stand-in for Tencent Shadow's container provider description (Shadow is served by no registry here).
 */
package com.tencent.shadow.core.loader.infos;

public final class ContainerProviderInfo {
    public final String className;
    public final String authority;

    public ContainerProviderInfo(String className, String authority) {
        this.className = className;
        this.authority = authority;
    }
}
