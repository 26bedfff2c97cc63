/*
 * Holds the per-event models built by AbstractEventPlugin.parseConfig. execute looks up the model
 * for the firing PluginEvent here, and a missing key means nothing runs for that event.
 */
package com.vellalin.bpm.engine.plugin.common.event;

import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;
import com.vellalin.bpm.engine.plugin.common.model.BpmEventModel;

import java.util.Map;

public class BpmEventPluginDef implements BpmPluginDef {

    private Map<PluginEvent, BpmEventModel> pluginEventMap;

    public Map<PluginEvent, BpmEventModel> getPluginEventMap() {
        return pluginEventMap;
    }

    public void setPluginEventMap(Map<PluginEvent, BpmEventModel> pluginEventMap) {
        this.pluginEventMap = pluginEventMap;
    }

}
