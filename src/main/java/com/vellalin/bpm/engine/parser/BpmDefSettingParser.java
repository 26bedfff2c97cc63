/*
 * Applies the non-BPMN settings JSON to a definition whose node list is already built. Top-level
 * fields overwrite the defaults only when present and non-null, while plugins are always replaced
 * by a freshly parsed map. Each nodeMap entry is matched to a node by key and offered to every
 * BaseNodeParser bean, which reads its own field, parses it, checks it and applies it. Parsers and
 * plugins come from the Spring context, so the context must be running before parse is called.
 */
package com.vellalin.bpm.engine.parser;

import cn.hutool.extra.spring.SpringUtil;

import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.engine.model.repostory.BpmBizModel;
import com.vellalin.bpm.engine.model.repostory.BpmButton;
import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeInit;
import com.vellalin.bpm.engine.parser.node.BaseNodeParser;
import com.vellalin.bpm.engine.plugin.BpmConfigPlugin;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流程定义配置 JSON（非 BPMN 部分）的解析：全局表单、按钮、插件，以及 nodeMap 中每个节点的配置
 */
public class BpmDefSettingParser {
    private static final Logger LOG = LoggerFactory.getLogger(BpmDefSettingParser.class);

    private BpmDefSettingParser() {
    }

    public static void parse(BpmProcessDef bpmProcessDef, JsonNode json) {
        if (json.hasNonNull("bizModeList")) {
            bpmProcessDef.setBizModeList(JsonUtils.parseArray(json.get("bizModeList"), BpmBizModel.class));
        }
        if (json.hasNonNull("defaultForm")) {
            bpmProcessDef.setDefaultForm(JsonUtils.parseObject(json.get("defaultForm"), BpmForm.class));
        }
        if (json.hasNonNull("instForm")) {
            bpmProcessDef.setInstForm(JsonUtils.parseObject(json.get("instForm"), BpmForm.class));
        }
        if (json.hasNonNull("printForm")) {
            bpmProcessDef.setPrintForm(JsonUtils.parseObject(json.get("printForm"), BpmForm.class));
        }
        if (json.hasNonNull("instanceBtnList")) {
            bpmProcessDef.setInstanceBtnList(JsonUtils.parseArray(json.get("instanceBtnList"), BpmButton.class));
        }
        if (json.hasNonNull("nodeInitList")) {
            bpmProcessDef.setNodeInitList(JsonUtils.parseArray(json.get("nodeInitList"), BpmNodeInit.class));
        }
        // This runs even when plugins is absent, so a missing field yields an empty map instead of
        // keeping the previous one.
        bpmProcessDef.setBpmPluginDefMap(parseGlobalPlugins(json.get("plugins")));

        JsonNode nodeMap = json.get("nodeMap");
        // A missing nodeMap, or one that is not an object, leaves every node with its defaults.
        if (nodeMap == null || !nodeMap.isObject()) {
            return;
        }
        // Parser beans are fetched once per call and reused for every node.
        Collection<BaseNodeParser> parsers = SpringUtil.getBeansOfType(BaseNodeParser.class).values();
        Iterator<Map.Entry<String, JsonNode>> it = nodeMap.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> nodeEntry = it.next();
            // Needs the node list built by BpmDefNodeHandler; without it every entry is logged as
            // missing and skipped.
            BpmNodeDef nodeDef = bpmProcessDef.getBpmNodeDef(nodeEntry.getKey());
            if (nodeDef == null) {
                LOG.warn("流程配置中的节点 {} 在 BPMN 中不存在，已忽略", nodeEntry.getKey());
                continue;
            }
            parseNode(parsers, nodeDef, nodeEntry.getValue());
        }
    }

    private static void parseNode(Collection<BaseNodeParser> parsers, BpmNodeDef nodeDef, JsonNode nodeJson) {
        for (BaseNodeParser parser : parsers) {
            JsonNode value = nodeJson.get(parser.getKey());
            // A parser is skipped when its field is absent or JSON null, when it is disabled, or
            // when isNodeSupported rejects this node. An empty node object therefore changes
            // nothing.
            if (value == null || value.isNull() || !parser.isEnabled() || !parser.isNodeSupported(nodeDef)) {
                continue;
            }
            Object parsed = parser.parseJson(nodeDef, value);
            // The check runs on the parsed value before it is applied, so a check that throws
            // leaves this parser's change unapplied. Parsers that ran earlier have already applied
            // theirs.
            parser.checkJson(nodeDef, parsed, value);
            parser.applyToNode(nodeDef, parsed);
        }
    }

    /**
     * 全局插件按 getKey() 找到对应的 BpmConfigPlugin 解析
     */
    private static Map<String, BpmPluginDef> parseGlobalPlugins(JsonNode plugins) {
        Map<String, BpmPluginDef> pluginDefMap = new HashMap<>();
        if (plugins == null || !plugins.isObject()) {
            return pluginDefMap;
        }
        Collection<BpmConfigPlugin> configPlugins = SpringUtil.getBeansOfType(BpmConfigPlugin.class).values();
        Iterator<Map.Entry<String, JsonNode>> it = plugins.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> pluginJson = it.next();
            // Only global plugins are candidates, matched case-insensitively on the JSON field
            // name; for example, a field "ABC" finds a plugin keyed "abc".
            BpmConfigPlugin<?> plugin = configPlugins.stream().filter(BpmConfigPlugin::isGlobal)
                    .filter(o -> o.getKey().equalsIgnoreCase(pluginJson.getKey())).findFirst().orElse(null);
            if (plugin == null) {
                // Unknown plugins are logged and skipped rather than failing the whole parse.
                LOG.error("插件解析失败，不支持的插件：{}", pluginJson.getKey());
                continue;
            }
            // The entry is stored under the plugin's own key, not the JSON spelling. If two fields
            // match the same plugin, the later one wins.
            pluginDefMap.put(plugin.getKey(), plugin.parseConfig(pluginJson.getValue()));
        }
        return pluginDefMap;
    }
}
