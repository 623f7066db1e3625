/*
 * Gives the fully qualified name of the container activity and decides whether launching it needs
 * a new task: a new task is needed only when the launching activity has no task.
 */
package com.jp.runtime.contract;

public final class PluginContainerLaunchPolicy {

    public static final PluginContainerLaunchPolicy INSTANCE = new PluginContainerLaunchPolicy();

    public static final String CONTAINER_ACTIVITY =
        "com.jp.runtime.container.JpPluginContainerActivity";

    private PluginContainerLaunchPolicy() {
    }

    /**
     * Returns true exactly when activityHasTask is false.
     */
    public final boolean requiresNewTask(final boolean activityHasTask) {
        return !activityHasTask;
    }
}
