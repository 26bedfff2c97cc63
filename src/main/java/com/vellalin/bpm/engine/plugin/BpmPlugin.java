/*
 * Base contract for all plugins: the events a plugin handles, and whether it is global (true by
 * default).
 */
package com.vellalin.bpm.engine.plugin;

import com.vellalin.bpm.api.plugin.enums.PluginEvent;

import java.util.List;

/**
 * 插件基础接口
 */
public interface BpmPlugin {

    List<PluginEvent> getSupportEvents();

    default boolean isGlobal() {
        return true;
    }
}
