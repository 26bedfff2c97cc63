/*
 * Builds and caches the runtime process definition for a definition id. getProcessDef reads the
 * BPM_PROCESS_DEF cache. On a miss, or on a cached entry that fails to deserialize, it falls
 * through to a per-id locked load that reads the definition record and its stored JSON settings,
 * then calls createProcessDef. createProcessDef combines the engine's BPMN model (with each node's
 * outgoing flows wrapped), the node parser and the JSON settings into one object. The BPMN lookup
 * sets aside any operations pending on the current Activiti agenda and plans them again
 * afterwards, so the surrounding engine command keeps its queue.
 */
package com.vellalin.bpm.core.manager.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.Singleton;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.cache.ICache;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.core.entity.BpmByteArray;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.manager.BpmByteArrayManager;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.engine.activiti.flow.DestinationFlowList;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.parser.BpmDefNodeHandler;
import com.vellalin.bpm.engine.parser.BpmDefSettingParser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.engine.ActivitiEngineAgenda;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.yaml.snakeyaml.serializer.SerializerException;

@Service
public class BpmProcessDefManagerImpl implements BpmProcessDefManager {

    protected final static Logger log = LoggerFactory.getLogger(BpmProcessDefManager.class);

    @Autowired
    ICache iCache;

    @Autowired
    BpmDefinitionManager bpmDefinitionManager;

    @Autowired
    BpmByteArrayManager bpmByteArrayManager;

    @Autowired
    BpmDefNodeHandler bpmDefNodeHandler;

    @Autowired
    RepositoryService repositoryService;


    @Override
    public BpmProcessDef getProcessDef(String defId) {
        BpmProcessDef bpmProcessDef = null;
        try {
            // A SerializerException here only logs and clears this id's entry; bpmProcessDef stays
            // null, so the load below rebuilds and re-caches it.
            bpmProcessDef = (BpmProcessDef) iCache.getIfPresent("BPM_PROCESS_DEF", defId);
        } catch (SerializerException e) {
            // 反序列化异常时清除缓存，重新生成
            log.error("流程反序列化异常，请注意：" + defId, e);
            iCache.invalidate("BPM_PROCESS_DEF", defId);
        }
        if (bpmProcessDef != null) {
            return bpmProcessDef;
        }
        return loadProcessDefByDefId(defId);
    }

    private BpmProcessDef loadProcessDefByDefId(String defId) {
        BpmProcessDef bpmProcessDef = (BpmProcessDef) iCache.getIfPresent("BPM_PROCESS_DEF", defId);
        if (bpmProcessDef != null) {
            return bpmProcessDef;
        }
        // The key embeds the class name and defId, so only concurrent loads of the same id share
        // one Singleton-held lock object. For example, two threads asking for id A wait on each
        // other, while a thread for id B proceeds.
        String lockKey = this.getClass().getName() + "loadProcessDefByDefId" + defId;
        Object lock = Singleton.get(lockKey, Object::new);
        synchronized (lock) {
            try {
                // 二次校验是否在进入同步的时候 存放进去了 如果存放了 说明已经生成了 直接返回
                bpmProcessDef = (BpmProcessDef) iCache.getIfPresent("BPM_PROCESS_DEF", defId);
                if (bpmProcessDef != null) {
                    return bpmProcessDef;
                }
                // A missing definition row throws before anything is cached, so the next call
                // tries again.
                BpmDefinition bpmDefinition = bpmDefinitionManager.getById(defId);
                if (bpmDefinition == null) {
                    throw new BusinessException(BpmStatusCode.DEF_LOST.formatDefaultMessage(defId));
                }

                if (StrUtil.isEmpty(bpmDefinition.getActDefId())) {
                    BusinessException.te(BpmStatusCode.DEF_LOST.formatDefaultMessage("bpmDefinition actDefId cannot empty ！ 可能原因为：尚未完成流程设计，请检查流程定义 "));
                }

                // A missing byte-array record yields null settings, which createProcessDef rejects
                // with a DEF_LOST error naming the definition.
                String settingConfigBytesJsonStr = Optional.ofNullable(bpmByteArrayManager.getById(defId)).map(BpmByteArray::getBytes)
                    .orElse(null);
                bpmProcessDef = createProcessDef(bpmDefinition, settingConfigBytesJsonStr);
                // The definition is cached only after a full build, so any exception above leaves
                // the cache untouched.
                iCache.put("BPM_PROCESS_DEF", defId, bpmProcessDef);
            } finally {
                // Dropping the lock object from the Singleton registry after each load keeps the
                // registry from holding one entry per id ever loaded; a later caller for the same
                // id gets a fresh object.
                Singleton.remove(lockKey);
            }
        }
        return bpmProcessDef;
    }

    @Override
    public BpmProcessDef createProcessDef(BpmDefinition bpmDefinition, String settingConfigJsonStr) {
        // Null or empty settings JSON fails here, before the BPMN model is fetched.
        Assert.notEmpty(settingConfigJsonStr, () -> new BusinessException(BpmStatusCode.DEF_LOST.formatDefaultMessage(String.format("流程定义配置丢失，请检查 BpmByteArray ：%s %s", bpmDefinition.getName(), bpmDefinition.getId()))));

        BpmProcessDef bpmProcessDef = new BpmProcessDef();
        bpmProcessDef.setBpmDefinition(bpmDefinition);
        // modeler xml
        BpmnModel bpmnModel = getBpmnModel(bpmDefinition);

        // 封装出口线和 目的地
        wrapOutgoingFlows(bpmnModel);

        // Only the first process of the model feeds the node parser, while the wrapping above
        // covers every process.
        org.activiti.bpmn.model.Process process = bpmnModel.getProcesses().get(0);
        bpmDefNodeHandler.parseNodeDefs(bpmProcessDef, process.getFlowElements());

        final JsonNode nodeJSON = Objects.requireNonNull(JsonUtils.toJSONNode(settingConfigJsonStr));
        // subjectRule is set only when the key is present and its text is non-empty, so a missing
        // or blank rule leaves the object's own value.
        Optional.ofNullable(nodeJSON.get("subjectRule")).map(JsonNode::asText).filter(CharSequenceUtil::isNotEmpty).ifPresent(bpmProcessDef::setSubjectRule);

        // 摘要规则
        if (nodeJSON.has("summary")) {
            // summary is read as a list of strings whenever the key exists.
            List<String> summary = JsonUtils.parseArray(nodeJSON.get("summary"), String.class);
            bpmProcessDef.setSummary(summary);
        }

        // 处理非xml信息
        BpmDefSettingParser.parse(bpmProcessDef, nodeJSON);
        return bpmProcessDef;
    }

    /**
     * 获取 BpmnModel 为了不影响当前流程
     */
    private BpmnModel getBpmnModel(BpmDefinition bpmDefinition) {
        // Context.getCommandContext() is non-null only when this runs inside an Activiti command,
        // which is the only case where an agenda with queued operations can exist.
        final CommandContext commandContext = Context.getCommandContext();
        final ActivitiEngineAgenda agenda = commandContext == null ? null : commandContext.getAgenda();
        LinkedList<Runnable> runnables = null;
        if (agenda != null && !agenda.isEmpty()) {
            // 如果能获取到 agenda 说明在工作流中 暂存agenda中的所有未执行操作
            runnables = new LinkedList<>();
            // Draining appends at the tail, so the list keeps the agenda's order: operations X
            // then Y are stored as [X, Y].
            while (!agenda.isEmpty()) {
                runnables.add(agenda.getNextOperation());
            }
        }
        try {
            return repositoryService.getBpmnModel(bpmDefinition.getActDefId());
        } finally {
            // 如果在流程沙盒中 同时 存在 待处理实践 将其重新放入进取
            if (agenda != null && CollUtil.isNotEmpty(runnables)) {
                while (!runnables.isEmpty()) {
                    agenda.planOperation(runnables.pop());
                }
            }
        }
    }

    private void wrapOutgoingFlows(BpmnModel bpmnModel) {
        // Processes are streamed in parallel, and each FlowNode's outgoing list is replaced in
        // place with a DestinationFlowList built from the model, the node and its original flows.
        bpmnModel.getProcesses().parallelStream().flatMap(o -> o.getFlowElements().stream()).filter(o -> o instanceof FlowNode).forEach(o -> {
            FlowNode flowNode = (FlowNode) o;
            flowNode.setOutgoingFlows(new DestinationFlowList(bpmnModel, flowNode, flowNode.getOutgoingFlows()));
        });
    }

}
