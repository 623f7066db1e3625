/*
 * Concrete final subclass of Shadow's PluginProcessService that adds no members or overrides.
 */
package com.jp.bootstrap;

import com.tencent.shadow.dynamic.host.PluginProcessService;

public final class JpPluginProcessService extends PluginProcessService {
}
