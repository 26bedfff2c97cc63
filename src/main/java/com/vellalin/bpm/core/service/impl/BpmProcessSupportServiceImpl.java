/*
 * Reads plugin settings from process and node definitions and picks task candidates for the
 * engine. hasEnsureCandidate, getEnsureCandidatePlugin, isNodeSkip and getBpmVariables look up the
 * definitions' plugin maps under ensureCandidateKey, nodeSkipKey and bpmVariableKey. getCandidates
 * prefers identities that the bottom ActionContext command named for the node.
 * getOptionalCandidates instead resolves the node's user rule from the definition's stored JSON
 * setting. UserTaskEventListener calls getCandidates first and calls getOptionalCandidates only
 * when that result is empty.
 */
package com.vellalin.bpm.core.service.impl;

import cn.hutool.core.collection.CollUtil;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.api.constants.NodeConstants;
import com.vellalin.bpm.core.entity.BpmByteArray;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.manager.BpmByteArrayManager;
import com.vellalin.bpm.core.service.BpmProcessSupportService;
import com.vellalin.bpm.core.vo.BpmTaskOpinionVO;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.BpmVariable;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.plugin.candidate.ExplainConfig;
import com.vellalin.bpm.engine.plugin.global.variable.BpmVariablePluginDef;
import com.vellalin.bpm.engine.plugin.identityresolver.BpmIdentityResolverStrategy;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 流程执行支持：候选人、节点跳过、流程变量等插件配置的读取
 */
@Service
public class BpmProcessSupportServiceImpl implements BpmProcessSupportService {
    /**
     * Loads the stored setting of a definition, keyed by the definition id.
     */
    @Autowired
    private BpmByteArrayManager bpmByteArrayManager;
    @Lazy
    @Autowired
    private BpmIdentityResolverStrategy bpmIdentityResolverStrategy;

    @Override
    public boolean hasEnsureCandidate(BpmProcessDef processDef) {
        // Only the presence of the key counts; a key mapped to null still returns true.
        return processDef.getBpmPluginDefMap().containsKey(ensureCandidateKey);
    }

    @Override
    public ExplainConfig getEnsureCandidatePlugin(BpmProcessDef processDef) {
        // Null when the plugin is not configured; the cast assumes the entry under this key is an
        // ExplainConfig.
        return (ExplainConfig) processDef.getBpmPluginDefMap().get(ensureCandidateKey);
    }

    /**
     * 提交命令为该节点指定的候选人；回到驳回节点时为动作模型上的候选人
     */
    @Override
    public List<SysIdentity> getCandidates(BpmNodeDef callerNode, ActionModel actionModel) {
        // submitActionCmd is the bottom of the thread's command stack, the first command
        // submitted, so identities chosen there also apply to tasks created by nested actions.
        ActionCmd<ActionModel> actionCmd = ActionContext.submitActionCmd();
        List<SysIdentity> identities = actionCmd == null ? null : actionCmd.getIdentitysByNodeKey(callerNode.getNodeKey());
        // The back-node check restricts the model's own identity list to the one node the flow is
        // returning to; any other node gets nothing here.
        if (CollUtil.isEmpty(identities) && actionModel instanceof TaskActionModel && ((TaskActionModel) actionModel).getBpmTask() != null
                && callerNode.getNodeKey().equals(((TaskActionModel) actionModel).getBpmTask().getBackNode())) {
            identities = ((TaskActionModel) actionModel).getTaskIdentityList();
        }
        // May return null or an empty list; callers treat both as no candidates.
        return identities;
    }

    /**
     * 节点配置（nodeMap.节点.nodeUser）的人员规则解析出的候选人
     */
    @Override
    public List<SysIdentity> getOptionalCandidates(BpmNodeDef callerNode, ActionModel actionModel) {
        // The setting is fetched by the definition entity's id, so every node of one definition
        // reads the same JSON document.
        String defId = callerNode.getBpmProcessDef().getBpmDefinition().getId();
        String setting = Optional.ofNullable(bpmByteArrayManager.getById(defId)).map(BpmByteArray::getBytes).orElse(null);
        // path() yields a missing node rather than null for an absent nodeMap or node key. Only
        // the final get can therefore return null, and that null is passed to parseIdentityConfigs
        // as is.
        return bpmIdentityResolverStrategy.resolveIdentities(actionModel, bpmIdentityResolverStrategy.parseIdentityConfigs(
                JsonUtils.toJSONNode(setting).path("nodeMap").path(callerNode.getNodeKey()).get(NodeConstants.NODE_USER)));
    }

    @Override
    public boolean isNodeSkip(BpmNodeDef bpmNodeDef) {
        // A node without a plugin map is never skipped.
        return bpmNodeDef.getBpmPluginDefMap() != null && bpmNodeDef.getBpmPluginDefMap().containsKey(nodeSkipKey);
    }

    /**
     * 确认候选人插件生成的意见；本模块没有该插件，不生成意见
     */
    @Override
    public List<BpmTaskOpinionVO> convertOpinions(BpmInstance instance, List<BpmTaskOpinion> opinionList) {
        // Returns an immutable empty list whatever the arguments, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public List<BpmVariable> getBpmVariables(BpmProcessDef processDef) {
        BpmVariablePluginDef pluginDef = (BpmVariablePluginDef) processDef.getBpmPluginDefMap().get(bpmVariableKey);
        // A missing variable plugin yields an immutable empty list rather than null.
        return pluginDef == null ? Collections.emptyList() : pluginDef.getVariables();
    }
}
