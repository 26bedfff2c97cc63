/*
 * Decides whether the node-guidance button appears, and where, based on the NodeExplainPluginDef
 * stored in a process definition's plugin map under the NODEEXPLAIN key. isDisplay checks the
 * current node definition. isSuperAddition checks the current task's node and falls back to
 * start-node matching when there is no task. The action itself has empty before and after hooks
 * and reports no supported node type.
 */
package com.vellalin.bpm.engine.plugin.global.nodeexplain.handler;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.bpm.api.IActionType;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.core.dto.HandleButtonDTO;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.handler.task.AbstractTaskActionHandler;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.bpm.engine.plugin.global.nodeexplain.NodeExplain;
import com.vellalin.bpm.engine.plugin.global.nodeexplain.NodeExplainPluginDef;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NodeExplainActionHandler extends AbstractTaskActionHandler {

    @Autowired
    private BpmProcessDefManager bpmProcessDefManager;

    public ActionType getNodeExplainActionType() {
        return ActionType.NODEEXPLAIN;
    }

    @Override
    public Boolean isDisplay(HandleButtonDTO handleButtonDTO) {
        NodeExplainPluginDef def = new NodeExplainPluginDef();
        // The def comes from the DTO's process definition when that definition has plugins, and
        // otherwise from the definition loaded by the instance's defId. With neither, the empty
        // def set above makes the method return false.
        if (ObjectUtil.isNotEmpty(handleButtonDTO.getBpmProcessDef()) && MapUtil.isNotEmpty(handleButtonDTO.getBpmProcessDef().getBpmPluginDefMap())) {
            // This yields null if the map lacks the key, and the null check below then hides the
            // button.
            def = (NodeExplainPluginDef) handleButtonDTO.getBpmProcessDef().getBpmPluginDefMap()
                    .get(ActionType.NODEEXPLAIN.getKey());
        } else if (ObjectUtil.isNotEmpty(handleButtonDTO.getBpmInstance())) {
            BpmProcessDef bpmProcessDef = bpmProcessDefManager.getProcessDef(handleButtonDTO.getBpmInstance().getDefId());
            def = bpmProcessDef.getBpmPluginDefMap().containsKey(ActionType.NODEEXPLAIN.getKey()) ? (NodeExplainPluginDef) bpmProcessDef.getBpmPluginDefMap().get(ActionType.NODEEXPLAIN.getKey()) : new NodeExplainPluginDef();

        }
        // 流程没有流程指引配置时直接不显示
        if (!ObjectUtil.isNotEmpty(def) || CollUtil.isEmpty(def.getNodeExplainList())) {
            return false;
        }
        // The first match wins. Example: with entries for node ids A and B and a current node key
        // of B, the second entry returns true. An entry with an empty id returns true for any
        // node.
        for (NodeExplain nodeExplain : def.getNodeExplainList()) {
            // 未配置节点或配置的节点为当前节点时显示该按钮
            if (StrUtil.isEmpty(nodeExplain.getNodeId())) {
                return true;
            } else if (StrUtil.isNotEmpty(nodeExplain.getNodeId())) {
                if (nodeExplain.getNodeId().equals(handleButtonDTO.getBpmNodeDef().getNodeKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int isSuperAddition(HandleButtonDTO handleButtonDTO) {
        // With no task, nodeKey is null, which lets entries for the start node match.
        if (matchesNodeExplain(handleButtonDTO.getBpmProcessDef(), ObjectUtil.isNull(handleButtonDTO.getBpmTask()) ? null : handleButtonDTO.getBpmTask().getNodeKey())) {
            return 6;
        }
        return -1;
    }

    private boolean matchesNodeExplain(BpmProcessDef bpmProcessDef, String nodeKey) {
        if (!bpmProcessDef.getBpmPluginDefMap().containsKey(ActionType.NODEEXPLAIN.getKey())) {
            return false;
        }
        NodeExplainPluginDef def = (NodeExplainPluginDef) bpmProcessDef.getBpmPluginDefMap().get(ActionType.NODEEXPLAIN.getKey());

        if (CollUtil.isEmpty(def.getNodeExplainList())) {
            return false;
        } else {
            for (NodeExplain nodeExplain : def.getNodeExplainList()) {
                // 配置为开始节点时,如果是 开始节点或则为空，会触发该按钮
                if (StrUtil.isEmpty(nodeExplain.getNodeId())) {
                    return true;
                } else if (StrUtil.isNotBlank(nodeKey)) {
                    if (nodeExplain.getNodeId().equals(nodeKey)) {
                        return true;
                    }
                } else if (nodeKey == null && nodeExplain.getNodeId().contains(NodeType.START.getType())){
                    return true;

                }
            }
            return false;
        }
    }

    @Override
    protected void doActionBefore(ActionCmd<TaskActionModel> actionCmd) {

    }


    @Override
    protected void doActionAfter(ActionCmd<TaskActionModel> actionCmd) {

    }

    @Override
    public Boolean isSupport(NodeType nodeType) {
        // The action reports itself unsupported for every node type.
        return Boolean.FALSE;
    }

    @Override
    public IActionType getActionType() {
        return getNodeExplainActionType();
    }
}
