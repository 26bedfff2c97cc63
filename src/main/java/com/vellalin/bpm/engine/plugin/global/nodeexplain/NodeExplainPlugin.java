/*
 * Registers a prototype-scoped plugin that stores per-node guidance entries parsed from a JSON
 * array. It subscribes to no events and its execute step performs no work, so the parsed
 * NodeExplainPluginDef is read elsewhere, for example by NodeExplainActionHandler when it decides
 * whether to show its button.
 */
package com.vellalin.bpm.engine.plugin.global.nodeexplain;

import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.plugin.BpmConfigPlugin;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class NodeExplainPlugin implements BpmConfigPlugin {

    @Override
    public String getTitle() {
        return "流程指引";
    }

    @Override
    public String getKey() {
        return "nodeExplain";
    }

    public NodeExplainPluginDef parseNodeExplains(JsonNode config) {
        NodeExplainPluginDef nodeExplainPluginDef = new NodeExplainPluginDef();
        // config must be non-null, and the list is pre-sized to its element count. Each element
        // becomes a NodeExplain in array order, and an empty array yields an empty list rather
        // than null.
        List<NodeExplain> nodeExplainList = new ArrayList<>(config.size());

        Iterator<JsonNode> iterator = config.elements();
        while (iterator.hasNext()) {
            JsonNode nodeExplainJsonNode = iterator.next();
            NodeExplain nodeExplain = JsonUtils.parseObject(nodeExplainJsonNode, NodeExplain.class);
            nodeExplainList.add(nodeExplain);
        }
        nodeExplainPluginDef.setNodeExplainList(nodeExplainList);
        return nodeExplainPluginDef;
    }

    public void doExecute(PluginEvent pluginEvent, NodeExplainPluginDef pluginDef, ActionModel actionModel) {
    }

    @Override
    public List<PluginEvent> getSupportEvents() {
        return new ArrayList<>();
    }

    @Override
    public void execute(PluginEvent event, BpmPluginDef def, ActionModel model) {
        // The cast expects the def produced by this plugin's parseConfig.
        doExecute(event, (NodeExplainPluginDef) def, model);
    }

    @Override
    public BpmPluginDef parseConfig(JsonNode node) {
        return parseNodeExplains(node);
    }
}
