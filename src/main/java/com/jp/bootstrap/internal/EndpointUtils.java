package com.jp.bootstrap.internal;

import java.io.File;

/** Host helpers: map capacities and normalized files. */
public final class EndpointUtils {
    private EndpointUtils() {
    }

    public static int mapCapacity(int expectedSize) {
        return CapacityUtils.mapCapacity(expectedSize);
    }

    public static File normalize(File file) {
        return file.toPath().normalize().toFile();
    }
}
