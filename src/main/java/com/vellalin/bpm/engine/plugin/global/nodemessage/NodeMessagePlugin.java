/*
 * Sends configured messages when workflow process or task events occur. parseConfig turns the JSON
 * array of message entries into a NodeMessagePluginDef, with each entry's userRules parsed by the
 * identity resolver strategy. execute casts that definition and calls handleEvent, which first
 * checks whether the plugin should run and finds the current node id. It then filters every entry
 * by event, node id and optional Groovy condition, and builds one MsgDTO per match with its
 * receivers. All matches go to MsgApi in a single batch.
 */
package com.vellalin.bpm.engine.plugin.global.nodemessage;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Pair;
import cn.hutool.core.text.escape.Html4Unescape;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.constats.InnerMsgEnum;
import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.api.enums.TaskSkipType;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.plugin.BpmConfigPlugin;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;
import com.vellalin.bpm.engine.plugin.identityresolver.BpmIdentityResolverStrategy;
import com.vellalin.bpm.engine.util.BpmActionUtil;
import com.vellalin.component.msg.api.MsgApi;
import com.vellalin.component.msg.api.dto.MsgDTO;
import com.vellalin.groovy.script.api.IGroovyScriptEngine;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 【流程插件】节点消息插件
 */
@Component("nodeMessagePlugin")
public class NodeMessagePlugin implements BpmConfigPlugin {

    private final static Logger logger = LoggerFactory.getLogger(NodeMessagePlugin.class);

    /**
     * 身份源解析策略
     */
    private final BpmIdentityResolverStrategy identityResolverStrategy;
    /**
     * 消息推送 API
     */
    private final MsgApi msgApi;
    /**
     * Groovy 脚本引擎 API
     */
    private final IGroovyScriptEngine groovyScriptEngine;

    private final Html4Unescape html4Unescape = new Html4Unescape();

    public NodeMessagePlugin(BpmIdentityResolverStrategy bpmIdentityResolverStrategy, MsgApi msgApi, IGroovyScriptEngine groovyScriptEngine) {
        this.identityResolverStrategy = bpmIdentityResolverStrategy;
        this.msgApi = msgApi;
        this.groovyScriptEngine = groovyScriptEngine;
    }

    @Override
    public String getTitle() {
        return "节点消息";
    }

    @Override
    public String getKey() {
        return "nodeMessage";
    }

    @Override
    public List<PluginEvent> getSupportEvents() {
        // The five events declared for this plugin; which of them a given entry reacts to is set
        // by that entry's own event field, compared in matchesNodeMessage.
        return Arrays.asList(
                PluginEvent.TASK_CREATED,
                PluginEvent.TASK_COMPLETED,
                PluginEvent.PROCESS_STARTED,
                PluginEvent.PROCESS_MANUALEND,
                PluginEvent.PROCESS_COMPLETED
        );
    }

    /**
     * 解析 {@link NodeMessagePluginDef}
     *
     * @param config 配置
     * @return {@link NodeMessagePluginDef}
     */
    public NodeMessagePluginDef parseNodeMessagePluginDef(JsonNode config) {
        NodeMessagePluginDef nodeMessagePluginDef = new NodeMessagePluginDef();
        // Presized to the element count; a non-container node has size 0 and no elements, so it
        // yields an empty list, which shouldExecute later treats as nothing to do.
        List<NodeMessage> nodeMessageList = new ArrayList<>(config.size());
        Iterator<JsonNode> iterator = config.elements();
        while (iterator.hasNext()) {
            JsonNode elementJsonNode = iterator.next();
            NodeMessage nodeMessage = JsonUtils.parseObject(elementJsonNode, NodeMessage.class);
            // The setter replaces whatever the generic JSON mapping put in userRules with the
            // resolver strategy's parse of the raw "userRules" field.
            nodeMessage.setUserRules(identityResolverStrategy.parseIdentityConfigs(elementJsonNode.get("userRules")));
            nodeMessageList.add(nodeMessage);
        }
        nodeMessagePluginDef.setNodeMessageList(nodeMessageList);
        return nodeMessagePluginDef;
    }

    /**
     * Runs the whole send flow for one event; any early return means no message is sent for this
     * event.
     */
    public void handleEvent(PluginEvent pluginEvent, NodeMessagePluginDef pluginDef, ActionModel actionModel) {
        // 1. 检测
        if (!shouldExecute(pluginDef, actionModel)) {
            return;
        }
        // 2. 获取节点标识如果不存在，则无法定位节点消息
        Pair<String, String> activitiId = BpmActionUtil.getActivitiId(actionModel);
        if (activitiId == null) {
            logger.debug("【节点消息插件】跳过执行，因为未获取到节点标识");
            return;
        }
        // 3. Groovy 脚本上下文
        Map<String, Object> modelVariableMap = actionModel.getModelVariableMap();
        // 4. 校验并解析节点消息
        List<MsgDTO> msgDTOList = new LinkedList<>();
        // Entries are checked independently, so several can match one event and each produces its
        // own message.
        for (NodeMessage nodeMessage : pluginDef.getNodeMessageList()) {
            // An entry matches when its event equals the current event key, its node id is empty
            // or equals the current node, and its condition is empty or evaluates to true.
            if (this.matchesNodeMessage(pluginEvent, modelVariableMap, activitiId.getKey(), nodeMessage)) {
                // Receivers are resolved per matched entry; the bpm instance id goes in as well,
                // together with the WF_NODE_MESSAGE key as text, and the comma-separated msgType,
                // so "x,y" becomes two channel entries.
                msgDTOList.add(new MsgDTO(nodeMessage.getDesc(),
                        nodeMessage.getTemplateCode(),
                        this.resolveReceivers(actionModel, nodeMessage),
                        actionModel.getBpmInstance().getId(),
                        String.valueOf(InnerMsgEnum.WF_NODE_MESSAGE.getKey()),
                        StrUtil.split(nodeMessage.getMsgType(), ","),
                        modelVariableMap
                ));
            }
        }
        // 5. 发送消息
        if (CollUtil.isNotEmpty(msgDTOList)) {
            // One call per event covering every matched entry; when nothing matched, MsgApi is not
            // called at all.
            msgApi.sendMsg(msgDTOList);
        }
    }

    /**
     * 检测当前插件是否应该执行
     *
     * @param pluginDef   插件定义
     * @param actionModel 动作参数
     * @return 是否应该执行
     */
    private boolean shouldExecute(NodeMessagePluginDef pluginDef, ActionModel actionModel) {
        if (pluginDef == null || CollUtil.isEmpty(pluginDef.getNodeMessageList())) {
            return false;
        }
        if (actionModel instanceof TaskActionModel) {
            TaskActionModel taskActionModel = (TaskActionModel) actionModel;
            // A null skip type counts as not skipped; any other value besides NO_SKIP means the
            // task was skipped automatically, so no messages are sent for it.
            if (taskActionModel.getSkipType() != null && !TaskSkipType.NO_SKIP.equals(taskActionModel.getSkipType())) {
                logger.debug("【节点消息插件】跳过执行，因为当前节点自动跳过");
                return false;
            }
        }
        return true;
    }

    /**
     * 解析接收人名单
     * <p>
     * 1. 如果身份源配置不为空，则以身份源配置解析出的身份作为接收人名单<br/>
     * 2. 否则若为任务动作，则以任务的候选身份作为接收人名单<br/>
     * 3. 以上都没有时返回空名单
     *
     * @param actionModel 动作参数
     * @param nodeMessage 节点消息
     * @return 接收人名单
     */
    private List<SysIdentity> resolveReceivers(ActionModel actionModel, NodeMessage nodeMessage) {
        List<SysIdentity> bpmIdentities = null;
        // Configured rules win even for task actions; the task's own identities are used only when
        // the entry has no rules.
        if (CollUtil.isNotEmpty(nodeMessage.getUserRules())) {
            bpmIdentities = identityResolverStrategy.resolveAndRefreshIdentities(actionModel, nodeMessage.getUserRules());
        } else if (actionModel instanceof TaskActionModel) {
            bpmIdentities = ((TaskActionModel) actionModel).getTaskIdentityList();
        }
        // Never returns null: an empty list comes back when neither source applies or the chosen
        // source gives null.
        return ObjectUtil.defaultIfNull(bpmIdentities, Collections.emptyList());
    }

    /**
     * 校验是否符合消息条件
     *
     * @param pluginEvent          流程事件
     * @param modelVariableMap     groovy规则参数
     * @param currentActivitiId    节点id
     * @param nodeMessage          消息规则配置
     * @return 是否符合条件
     */
    private boolean matchesNodeMessage(PluginEvent pluginEvent, Map<String, Object> modelVariableMap, String currentActivitiId, NodeMessage nodeMessage) {
        // 验证事件
        if (!StrUtil.equalsIgnoreCase(pluginEvent.getKey(), nodeMessage.getEvent())) {
            // The event comparison ignores case, so an entry whose event is written in lower case
            // still matches the corresponding event key.
            return false;
        }
        // 验证节点是否一致
        if (StrUtil.isNotEmpty(nodeMessage.getNodeId()) && !StrUtil.equalsIgnoreCase(currentActivitiId, nodeMessage.getNodeId())) {
            // An empty nodeId makes the entry apply to every node; otherwise it must equal the
            // current node id, ignoring case, so "Task1" matches "task1".
            return false;
        }
        // 验证groovy脚本
        return StrUtil.isEmpty(nodeMessage.getCondition()) || (Boolean) groovyScriptEngine.evaluate(nodeMessage.getCondition(), modelVariableMap);
    }

    @Override
    public void execute(PluginEvent event, BpmPluginDef def, ActionModel model) {
        // The cast requires the definition produced by this plugin's parseConfig; any other
        // BpmPluginDef type throws ClassCastException.
        this.handleEvent(event, (NodeMessagePluginDef) def, model);
    }

    @Override
    public BpmPluginDef parseConfig(JsonNode node) {
        return this.parseNodeMessagePluginDef(node);
    }
}
