/*
 * Holds a parsed process definition: the stored definition record, the node graph, the title rule,
 * forms, buttons, global plugins and node init scripts. Collections and the default form start
 * non-null, so the settings parser may skip their setters when the JSON omits them. Lookups scan
 * the lists linearly and return the first match.
 */
package com.vellalin.bpm.engine.model.repostory;

import com.vellalin.bpm.api.model.BpmDef;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeInit;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 流程定义模型：定义、节点与配置
 */
@Getter
@Setter
public class BpmProcessDef implements BpmDef {
    private static final long serialVersionUID = 1L;

    private BpmDefinition bpmDefinition;
    private List<BpmNodeDef> bpmNodeDefList = new ArrayList<>();
    /**
     * 标题规则
     */
    private String subjectRule;
    private List<String> summary;
    private List<BpmBizModel> bizModeList = new ArrayList<>();
    private BpmForm defaultForm = new BpmForm();
    private BpmForm instForm;
    private BpmForm printForm;
    private List<BpmButton> instanceBtnList = new ArrayList<>();
    /**
     * 全局插件，按插件 key
     */
    private Map<String, BpmPluginDef> bpmPluginDefMap = new HashMap<>();
    private List<BpmNodeInit> nodeInitList = new ArrayList<>();

    /**
     * The first start node, or null.
     */
    public BpmNodeDef getStartEvent() {
        // With embedded subprocesses this is the outer start event, because BpmDefNodeHandler
        // lists outer elements before nested ones.
        return bpmNodeDefList.stream().filter(o -> NodeType.START == o.getType()).findFirst().orElse(null);
    }

    public BpmNodeDef getBpmNodeDef(String nodeKey) {
        // Returns null when no node has the key.
        return bpmNodeDefList.stream().filter(o -> o.getNodeKey().equals(nodeKey)).findFirst().orElse(null);
    }

    public List<BpmNodeInit> getNodeInitList(String nodeKey) {
        // Returns every init entry for the node, which may be an empty list but is never null.
        return nodeInitList.stream().filter(o -> nodeKey.equals(o.getNodeKey())).collect(Collectors.toList());
    }
}
