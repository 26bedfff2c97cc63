/*
 * A plugin that needs a definition: parseConfig turns its JSON config into a typed definition,
 * which execute receives again with each event.
 */
package com.vellalin.bpm.engine.plugin;

import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * 可配置的插件
 */
public interface BpmConfigPlugin<T extends BpmPluginDef> extends BpmPlugin {
    String getTitle();

    String getKey();

    T parseConfig(JsonNode jsonNode);



    void execute(PluginEvent eventType, T pluginDef, ActionModel actionModel);
}
