/*
 * Turns a node's "plugins" JSON object into a map from plugin key to plugin definition and stores
 * that map on the node. The constructor indexes only the non-global configurable plugins by key,
 * ignoring case. parseJson walks each field of the JSON, finds the plugin named by the field and
 * has it parse its own config. applyToNode then sets the resulting map on the BpmNodeDef.
 */
package com.vellalin.bpm.engine.parser.node;

import cn.hutool.core.map.CaseInsensitiveMap;
import cn.hutool.core.map.MapUtil;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.model.BpmDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.plugin.BpmConfigPlugin;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 插件解析器
 */
@Component
public class NodePluginsParser extends BaseNodeParser {

    private final Map<String, BpmConfigPlugin<?>> pluginsByKey;

    public NodePluginsParser(Collection<BpmConfigPlugin<?>> bpmConfigPlugins) {
        // Collectors.toMap throws IllegalStateException if two plugins share a key; the
        // CaseInsensitiveMap wrapper lets "Sign" and "sign" reach the same plugin.
        pluginsByKey = new CaseInsensitiveMap<>(bpmConfigPlugins.stream().filter(o -> !o.isGlobal()).collect(Collectors.toMap(BpmConfigPlugin::getKey, Function.identity())));
    }

    public Object parsePlugins(BpmNodeDef nodeDef, JsonNode json) {

        Map<String, BpmPluginDef> pluginMap = MapUtil.newHashMap(json.size());

        Iterator<Map.Entry<String, JsonNode>> it = json.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> pluginJson = it.next();

            // The JSON field name is matched ignoring case; unknown or global plugins are logged
            // and skipped, so the parse continues without them.
            BpmConfigPlugin bpmPlugin = this.pluginsByKey.get(pluginJson.getKey());
            if (bpmPlugin == null) {
                LOG.error("插件解析失败，不支持的插件：{}", pluginJson.getKey());
                continue;
            }

            // A failing parseConfig fails the parse with PARSER_PLUGIN_ERROR.
            try {
                // Stored under the plugin's own registered key, so a field written "SIGN" still
                // ends up under the plugin's getKey() spelling.
                pluginMap.put(bpmPlugin.getKey(), bpmPlugin.parseConfig(pluginJson.getValue()));
            } catch (Exception e) {
                throw new BusinessException(BpmStatusCode.PARSER_PLUGIN_ERROR.formatDefaultMessage(bpmPlugin.getTitle(), e.getMessage()), e);
            }
        }


        return pluginMap;
    }

    @Override
    public String getKey() {
        return "plugins";
    }

    @Override
    public String formatValue(Object o) {
        return super.formatValue(o);
    }

    public void applyPlugins(BpmNodeDef nodeDef, Object object) {
        Map<String, BpmPluginDef> bpmPluginDefMap = (Map<String, BpmPluginDef>) object;
        nodeDef.setBpmPluginDefMap(bpmPluginDefMap);
    }

    @Override
    public Object parseJson(BpmDef def, JsonNode node) {
        return parsePlugins((BpmNodeDef) def, node);
    }

    @Override
    public void applyToNode(BpmDef def, Object o) {
        applyPlugins((BpmNodeDef) def, o);
    }

}
