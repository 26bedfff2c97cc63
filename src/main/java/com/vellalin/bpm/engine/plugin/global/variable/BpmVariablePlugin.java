/*
 * Applies configured process variables when a process starts, and copies variables back to a
 * parent process when a sub-process finishes. execute casts the plugin definition and hands off to
 * applyVariables, and parseConfig maps JSON onto BpmVariablePluginDef. On PROCESS_STARTED, the
 * parent's "share" values and the typed defaults are set on the variable scope. On the other two
 * supported events, the parent definition's "share" keys and the configured "writeBack" keys are
 * read from the child scope and set on the parent's engine instance.
 */
package com.vellalin.bpm.engine.plugin.global.variable;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Opt;
import cn.hutool.core.lang.Pair;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.enums.DataType;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.act.api.ActService;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.core.service.BpmProcessSupportService;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmVariable;
import com.vellalin.bpm.engine.plugin.BpmConfigPlugin;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.activiti.engine.delegate.VariableScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 设置全局变量
 */
@Component("bpmVariablePlugin")
public class BpmVariablePlugin implements BpmConfigPlugin {
    private static final Logger logger = LoggerFactory.getLogger(BpmVariablePlugin.class);
    private final ActService actInstanceApi;
    private final BpmInstanceManager bpmInstanceManager;
    private final BpmProcessDefManager bpmProcessDefManager;
    private final BpmProcessSupportService bpmPluginService;

    public BpmVariablePlugin(ActService actInstanceApi, BpmInstanceManager bpmInstanceManager, BpmProcessDefManager bpmProcessDefManager, BpmProcessSupportService bpmPluginService) {
        this.actInstanceApi = actInstanceApi;
        this.bpmInstanceManager = bpmInstanceManager;
        this.bpmProcessDefManager = bpmProcessDefManager;
        this.bpmPluginService = bpmPluginService;
    }

    @Override
    public String getTitle() {
        return "流程变量";
    }

    @Override
    public String getKey() {
        return BpmProcessSupportService.bpmVariableKey;
    }

    public BpmVariablePluginDef toPluginDef(JsonNode config) {
        return JsonUtils.parseObject(config, BpmVariablePluginDef.class);
    }


    /**
     * 流程启动时设置流程变量，子流程结束时回写父流程变量
     */
    public void applyVariables(PluginEvent pluginEvent, BpmVariablePluginDef pluginDef, ActionModel actionModel) {
        // A missing or empty variable list makes every event a no-op, including the write-back to
        // a parent.
        if (pluginDef == null || CollUtil.isEmpty(pluginDef.getVariables())) {
            return;
        }
        List<BpmVariable> variables = pluginDef.getVariables();
        VariableScope variableScope = actionModel.getVariableScope();
        // A parent id that is null, empty or "0" means there is no parent. A lookup that returns
        // null also leaves the Opt empty.
        Opt<BpmInstance> parentInstance = Opt.ofNullable(actionModel.getBpmInstance().getParentId()).filter(id -> StrUtil.isNotEmpty(id) && !"0".equals(id)).map(bpmInstanceManager::getById);
        // The parent's variable definitions come from its process definition. An empty list counts
        // as absent, so the sized empty map below is used instead.
        Opt<List<BpmVariable>> parentVariables = parentInstance.map(BpmInstance::getDefId).map(bpmProcessDefManager::getProcessDef).map(bpmPluginService::getBpmVariables).filter(CollUtil::isNotEmpty);
        //1、流程启动
        if (PluginEvent.PROCESS_STARTED.equals(pluginEvent)) {
            // Only the parent's "share" definitions with a non-null runtime value are kept, so a
            // null from the parent never reaches the child. Two share definitions with the same
            // key would make Collectors.toMap throw.
            Map<String, Object> runtimeVariableMap = parentVariables.map(bpmVariables -> {
                Map<String, Object> parentRuntimeVariableMap = parentInstance.map(BpmInstance::getActInstId).map(actInstanceApi::getVariables).orElse(Collections.emptyMap());
                return bpmVariables.stream().filter(bpmVariable -> "share".equals(bpmVariable.getShareType())).map(bpmVariable -> {
                    Object value = parentRuntimeVariableMap.get(bpmVariable.getKey());
                    return value == null ? null : Pair.of(bpmVariable.getKey(), value);
                }).filter(Objects::nonNull).collect(Collectors.toMap(Pair::getKey, Pair::getValue));
            }).orElseGet(() -> MapUtil.newHashMap(variables.size()));
            for (BpmVariable variable : variables) {
                // Defaults fill only keys that are neither already in the scope nor supplied by
                // the parent. For example, with "amount" absent everywhere, its default is parsed
                // by varType. Parent share values are put even when the scope already holds that
                // key.
                if (!variableScope.hasVariable(variable.getKey()) && !runtimeVariableMap.containsKey(variable.getKey())) {
                    Object defaultValue = DataType.parseValueByType(variable.getVarType(), variable.getDefaultValue());
                    runtimeVariableMap.put(variable.getKey(), defaultValue);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("instId:{} 流程启动设置流程变量: {}", actionModel.getBpmInstance().getId(), JsonUtils.toJSONString(runtimeVariableMap));
            }
            //设置流程变量
            variableScope.setVariables(runtimeVariableMap);
        } else {
            // With no parent instance, the completed and manual-end events do nothing.
            parentInstance.ifPresent(instance -> {
                Map<String, Object> runtimeVariableMap = parentVariables.map(bpmVariables -> {
                    return bpmVariables.stream().filter(bpmVariable -> "share".equals(bpmVariable.getShareType())).map(bpmVariable -> {
                        // Values are read from the finishing child scope, keyed by the parent
                        // definition's share keys. Null values are dropped.
                        Object value = variableScope.getVariable(bpmVariable.getKey());
                        return value == null ? null : Pair.of(bpmVariable.getKey(), value);
                    }).filter(Objects::nonNull).collect(Collectors.toMap(Pair::getKey, Pair::getValue));
                }).orElseGet(() -> MapUtil.newHashMap(variables.size()));
                for (BpmVariable variable : variables) {
                    // "writeBack" matches case-insensitively, whereas "share" above is
                    // case-sensitive. Here the value is put even when it is null, and it overrides
                    // a share value with the same key.
                    if ("writeBack".equalsIgnoreCase(variable.getShareType())) {
                        runtimeVariableMap.put(variable.getKey(), variableScope.getVariable(variable.getKey()));
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("instId:{} 子流程结束回写流程变量: {}", actionModel.getBpmInstance().getId(), JsonUtils.toJSONString(runtimeVariableMap));
                }
                // The values are written to the parent's engine instance through its act instance
                // id.
                actInstanceApi.setVariables(instance.getActInstId(), runtimeVariableMap);
            });

        }
    }


    @Override
    public List<PluginEvent> getSupportEvents() {
        // Every event here other than PROCESS_STARTED takes the write-back branch in
        // applyVariables.
        return Arrays.asList(PluginEvent.PROCESS_STARTED, PluginEvent.PROCESS_COMPLETED, PluginEvent.PROCESS_MANUALEND);
    }

    @Override
    public void execute(PluginEvent event, BpmPluginDef def, ActionModel model) {
        // The cast holds for definitions produced by parseConfig of this plugin.
        applyVariables(event, (BpmVariablePluginDef) def, model);
    }

    @Override
    public BpmPluginDef parseConfig(JsonNode node) {
        return toPluginDef(node);
    }
}
