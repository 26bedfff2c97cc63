/*
 * Builds the business data a process form page needs: the instance, task, definition name, buttons
 * and form. It starts from an instance id, a definition id, a task id or a business id. Each
 * public builder calls resolveBusData to load the entities and wrap them in a BpmTaskBusData, then
 * calls initBusData. initBusData first fills the button list from the node or instance buttons
 * plus engine-supplied buttons, then picks a form: the start node form when no instance exists,
 * otherwise the form for the given node, falling back to the definition's default form.
 * getBizDataMap separately loads the business objects linked to an instance.
 */
package com.vellalin.bpm.api;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Pair;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.vellalin.base.common.enums.GlobalApiCodes;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.base.common.utils.BeanCopierUtils;
import com.vellalin.biz.api.persistence.IBizData;
import com.vellalin.biz.api.persistence.IBizDataService;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.FormClient;
import com.vellalin.bpm.api.enums.FormType;
import com.vellalin.bpm.api.model.BpmBusData;
import com.vellalin.bpm.core.dto.HandleButtonDTO;
import com.vellalin.bpm.core.entity.BpmBizRelation;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.manager.BpmBizRelationManager;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.core.manager.BpmTaskManager;
import com.vellalin.bpm.core.service.BpmProcessSupportService;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.ActionHandlerRegistry;
import com.vellalin.bpm.engine.action.handler.AbsActionHandler;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.data.BpmTaskBusData;
import com.vellalin.bpm.engine.data.DefaultBpmBusData;
import com.vellalin.bpm.engine.form.BpmUrlFormHandler;
import com.vellalin.bpm.engine.model.repostory.BpmButton;
import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.groovy.script.api.IGroovyScriptEngine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程业务数据接口的默认实现
 */
@Service
public class BpmBusDataApiImpl implements BpmBusDataService {

    /**
     * Created from getClass(), so a subclass logs under its own class name.
     */
    protected Logger LOG = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BpmInstanceManager bpmInstanceManager;
    @Autowired
    private BpmProcessDefManager bpmProcessDefManager;
    @Autowired
    private BpmTaskManager taskManager;
    @Autowired
    private IGroovyScriptEngine groovyScriptEngine;
    /**
     * Used here only to find out whether the definition has an ensure-candidate plugin.
     */
    @Autowired
    BpmProcessSupportService candidateService;
    @Autowired
    private BpmUrlFormHandler bpmUrlFormHandler;
    @Autowired
    private BpmBizRelationManager bpmBizRelationManager;
    @Autowired
    private IBizDataService bizDataService;

    /**
     * 获取流程实例数据
     *
     * @param instanceId          实例id
     * @param formClient          指定表单类型
     * @param nodeKey 节点id（》1、为start 则加载开始节点按钮表单数据,2、为null 则加载流程月模板默认数据）
     * @return {@link DefaultBpmBusData}
     */
    @SuppressWarnings("DuplicatedCode")
    public DefaultBpmBusData buildInstanceBusData(String instanceId, FormClient formClient, String nodeKey) {
        // Only the instance id is passed, so the definition comes from the instance and no task is
        // attached; a missing instance throws.
        Pair<BpmTaskBusData, BpmProcessDef> allData = resolveBusData(instanceId, null, null, null);
        BpmTaskBusData data = allData.getKey();
        BpmProcessDef processDef = allData.getValue();
        // A nodeKey equal to the start node type asks for the start node and is swapped for the
        // definition's real start node key; any other value, including null, is kept and later
        // selects a node form or, when empty, the instance form.
        if (NodeType.START.getType().equals(nodeKey)) {
            nodeKey = processDef.getStartEvent().getNodeKey();
        }
        // Read-only is forced to true, so the buttons come from the definition's instance button
        // list instead of the node's.
        initBusData(data, processDef, nodeKey, formClient, true, data.getBpmTask());
        return data;
    }

    /**
     * 获取业务数据
     *
     * @param defId      流程定义ID
     * @param instanceId 流程实例ID
     * @param formClient 表单类型
     * @return {@link DefaultBpmBusData}
     */
    @SuppressWarnings("DuplicatedCode")
    public DefaultBpmBusData buildStartBusData(String defId, String instanceId, FormClient formClient) {
        // A non-empty instanceId wins over defId, because resolveBusData reads defId back from the
        // loaded instance; with only defId, no instance is set and initBusData loads the start
        // form.
        Pair<BpmTaskBusData, BpmProcessDef> allData = resolveBusData(instanceId, defId, null, null);
        BpmTaskBusData data = allData.getKey();
        BpmProcessDef processDef = allData.getValue();
        BpmNodeDef startNode = processDef.getStartEvent();
        // Not read-only, so the start node's own buttons are used.
        initBusData(data, processDef, startNode.getNodeKey(), formClient, false, data.getBpmTask());
        return data;
    }

    /**
     * 获取流程任务业务数据
     *
     * @param taskId     任务的id
     * @param formClient 表单设备类型
     * @return {@link BpmTaskBusData}
     */
    public BpmTaskBusData buildTaskBusData(String taskId, FormClient formClient) {
        // The task is loaded and its instance and definition are taken from it; a missing task or
        // instance throws.
        Pair<BpmTaskBusData, BpmProcessDef> allData = resolveBusData(null, null, taskId, null);
        BpmTaskBusData taskData = allData.getKey();
        // The task's current node decides both the buttons and the form, and the task is handed to
        // the button handlers.
        initBusData(taskData, allData.getValue(), taskData.getBpmTask().getNodeKey(), formClient, false, taskData.getBpmTask());
        return taskData;
    }

    /**
     * 获取流程业务数据
     *
     * @param bizId      业务id
     * @param formClient 表单允许类型
     * @param isReadOnly 是否只读表单
     * @return {@link DefaultBpmBusData}
     */
    @SuppressWarnings("DuplicatedCode")
    public DefaultBpmBusData buildBizBusData(String bizId, FormClient formClient, Boolean isReadOnly) {
        // The instance is found by business id; when none is found it throws with the id in the
        // message.
        Pair<BpmTaskBusData, BpmProcessDef> allData = resolveBusData(null, null, null, bizId);
        DefaultBpmBusData data = allData.getKey();
        BpmProcessDef processDef = allData.getValue();
        BpmNodeDef startNode = processDef.getStartEvent();
        resetNode(data, startNode.getNodeKey());
        // No task is passed even though the node is the start node, and the caller's isReadOnly
        // chooses between instance buttons and start node buttons.
        initBusData(data, processDef, startNode.getNodeKey(), formClient, isReadOnly, null);
        return data;
    }

    /**
     * 设置开始节点的表单数据
     *
     * @param flowData      流程数据
     * @param bpmProcessDef 流程定义
     * @param formClient    表单允许类型
     */
    private void setupStartData(DefaultBpmBusData flowData, BpmProcessDef bpmProcessDef, FormClient formClient) {
        String defId = flowData.getDefId();
        BpmNodeDef startNode = bpmProcessDef.getStartEvent();
        loadForm(flowData, defId, startNode.getNodeKey(), formClient, false);
        BpmForm form = (BpmForm) flowData.getBpmForm();
        // The instance is null here because this path runs only when the bus data has no instance.
        resolveFormUrls(form, bpmProcessDef.getBpmDefinition(), null);
    }

    private void setupInstanceData(DefaultBpmBusData flowData, String nodeKey, FormClient formClient, boolean isReadOnly) {
        BpmInstance instance = flowData.getBpmInstance();
        loadForm(flowData, instance.getDefId(), nodeKey, formClient, isReadOnly);
        BpmForm form = (BpmForm) flowData.getBpmForm();
        if (FormType.INNER.value().equals(form.getType())) {
        }
        // The definition is fetched again by the instance's defId to get the BpmDefinition used
        // when filling URL variables.
        BpmProcessDef bpmProcessDef = bpmProcessDefManager.getProcessDef(instance.getDefId());
        resolveFormUrls(form, bpmProcessDef.getBpmDefinition(), instance);
    }


    /**
     * Stores the chosen form on flowData and, for a node, also the node's computed properties; it
     * throws when neither the chosen form nor the default form has content for the client.
     */
    private Object loadForm(DefaultBpmBusData flowData, String defId, String nodeKey, FormClient formClient, boolean isReadOnly) {
        BpmForm form = null;
        // Only the Mobile client sets isMobile; any other value, including null, tests form
        // emptiness with false.
        boolean isMobile = FormClient.Mobile == formClient;
        BpmProcessDef processDef = bpmProcessDefManager.getProcessDef(defId);
        String nodeName;
        // An empty node key selects the instance-level form, and no node config is set.
        if (StrUtil.isEmpty(nodeKey)) {
            form = processDef.getInstForm();
            nodeKey = "instance";
            nodeName = "实例";
        } else {
            BpmNodeDef nodeDef = processDef.getBpmNodeDef(nodeKey);
            form = nodeDef.getNodeForm();
            nodeName = nodeDef.getName();
            flowData.setBpmNodeConfig(nodeDef.getComputedBpmProperties());
        }
        // Set on every call before the form check, so the flag is already on flowData even when
        // the method then throws.
        flowData.setEnsureCandidate(this.candidateService.getEnsureCandidatePlugin(processDef) != null);
        // Example: a node whose form is empty for mobile, requested with Mobile, uses the default
        // form; if that is also empty, the error names the global label rather than the node name.
        if (form == null || form.isFormEmpty(isMobile)) {
            // 节点表单为空时使用全局表单
            form = processDef.getDefaultForm();
            nodeKey = "global";
            nodeName = "全局";
        }
        if (form != null && !form.isFormEmpty(isMobile)) {
            // The form stored on flowData is the result of BeanCopierUtils.transformBean, and
            // resolveFormUrls later rewrites the URLs on that stored object.
            BpmForm cloneForm = BeanCopierUtils.transformBean(form, BpmForm.class);
            if (FormType.INNER.value().equals(form.getType())) {
            }
            flowData.setBpmForm(cloneForm);
            return null;
        }
        throw new BusinessException(BpmStatusCode.FLOW_FORM_LOSE.formatDefaultMessage(processDef.getBpmDefinition().getName(), nodeName));
    }


    private void resetNode(BpmBusData flowData, String nodeId) {
    }

    /**
     * Builds the final button list in two passes: first the configured buttons, filtered by
     * handler visibility and Groovy script, then the engine handlers that ask to be added at a
     * position.
     */
    private void loadButtons(DefaultBpmBusData flowData, BpmProcessDef bpmProcessDef, String nodeKey, boolean isReadOnly, BpmTask task) {

        // Script parameters are filled by putScriptParams on the first button that has a script,
        // and reused for the rest.
        Map<String, Object> param = MapUtil.newHashMap(5);
        //获取节点
        BpmNodeDef nodeDef = bpmProcessDef.getBpmNodeDef(nodeKey);

        ArrayList<BpmButton> newBtnList = new ArrayList<>();
        List<BpmButton> bpmBtnList = null;

        // Read-only views use the definition's instance buttons; otherwise the node's own buttons
        // are used, so a node must exist for nodeKey.
        if (isReadOnly) {
            bpmBtnList = bpmProcessDef.getInstanceBtnList();
        } else {
            bpmBtnList = nodeDef.getButtonList();
        }
        HandleButtonDTO handleButtonDTO = new HandleButtonDTO(bpmProcessDef, isReadOnly);
        handleButtonDTO.setBpmInstance(flowData.getBpmInstance());
        handleButtonDTO.setBpmNodeDef(nodeDef);
        handleButtonDTO.setBpmTask(task);
        for (BpmButton btn : bpmBtnList) {
            // Buttons whose action has no registered handler skip the visibility check and are
            // kept unless their script rejects them.
            AbsActionHandler actionHandler = ActionHandlerRegistry.getActionHandler(btn.getActionName());

            if (actionHandler != null && !actionHandler.isDisplay(handleButtonDTO)) {
                continue;
            }

            if (StrUtil.isNotBlank(btn.getGroovyScript())) {
                putScriptParams(param, flowData, nodeDef, bpmProcessDef);
                if (!checkButtonScript(btn, param))
                    continue;
            }
            newBtnList.add(btn);
        }

        // 引擎内置按钮
        List<Pair<Integer, AbsActionHandler>> addList = new ArrayList<>();
        for (Map.Entry<String, AbsActionHandler<? extends ActionModel>> entry : ActionHandlerRegistry.getActionHandlers().entrySet()) {
            AbsActionHandler handler = entry.getValue();
            // A negative index means the handler adds no button; zero or more gives the position
            // it wants.
            int index = handler.isSuperAddition(handleButtonDTO);
            if (index < 0) {
                continue;
            }
            addList.add(new Pair<Integer, AbsActionHandler>(index, handler));
        }

        // Handlers are placed in ascending index order, so each insert sees the list as already
        // grown by the earlier ones.
        CollUtil.sort(addList, new Comparator<Pair<Integer, AbsActionHandler>>() {
            @Override
            public int compare(Pair<Integer, AbsActionHandler> o1, Pair<Integer, AbsActionHandler> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        }).forEach(p -> {
            final int index = p.getKey();

            // Example: list [A,B,C] with handlers Y at 0, X at 1 and Z at 5. Y is appended, giving
            // [A,B,C,Y]; X is inserted at 1, giving [A,X,B,C,Y]; Z, with 5 not below the size 5,
            // is appended last. Index 0 appends rather than prepends.
            if (index == 0 || index >= newBtnList.size()) {
                newBtnList.add(new BpmButton(p.getValue()));
            } else if (index > 0)
                newBtnList.add(index, new BpmButton(p.getValue()));
        });
        flowData.setButtonList(newBtnList);
    }


    /**
     * Runs the button's Groovy script with the shared parameters plus the button itself; a true
     * result keeps the button.
     */
    private Boolean checkButtonScript(BpmButton btn, Map<String, Object> param) {
        boolean result = true;
        if (StrUtil.isNotEmpty(btn.getGroovyScript())) {
            try {
                // btn is overwritten for each button, while the other entries stay from the first
                // fill.
                param.put("btn", btn);
                // A null or non-Boolean result fails the unboxing into the primitive or the cast,
                // and the catch turns that into a BusinessException carrying the script text.
                result = (Boolean) this.groovyScriptEngine.evaluate(btn.getGroovyScript(), param);
                LOG.debug("任务节点按钮Groovy脚本{},执行结果{}", btn.getGroovyScript(), result);
            } catch (Exception e) {
                throw new BusinessException(BpmStatusCode.FLOW_DATA_GET_BUTTONS_ERROR.formatDefaultMessage("按钮脚本执行失败，脚本："
                        + btn.getGroovyScript()), e);
            }
        }
        return result;
    }


    /**
     * Fills the shared map only once; the presence of bpmProcessDef marks it as already filled.
     */
    private void putScriptParams(Map<String, Object> param, DefaultBpmBusData flowData, BpmNodeDef nodeDef, BpmProcessDef bpmProcessDef) {
        if (param.containsKey("bpmProcessDef")) {
            return;
        }
        param.put("bpmProcessDef", bpmProcessDef);
        param.put("bpmNodeDef", nodeDef);

        BpmInstance bpmInstance = null;
        BpmTask task = null;
        // With a task, the instance is reloaded by the task's instance id and exposed as
        // bpmInstance, and the task is exposed as both task and bpmTask. Without one, the bus
        // data's own instance, which is null for a start form, is exposed as instance and
        // bpmInstance.
        if (flowData instanceof BpmTaskBusData && ((BpmTaskBusData) flowData).getBpmTask() != null) {
            task = ((BpmTaskBusData) flowData).getBpmTask();

            param.put("task", task);
            param.put("bpmTask", task);

            bpmInstance = this.bpmInstanceManager.getById(task.getInstId());
            param.put("bpmInstance", bpmInstance);
        } else if (flowData instanceof DefaultBpmBusData) {

            bpmInstance = flowData.getBpmInstance();
            param.put("instance", bpmInstance);
            param.put("bpmInstance", bpmInstance);
        }
    }

    /**
     * Inner forms and a null form are left alone; for other forms, each non-empty PC and mobile
     * URL is replaced with its variables resolved against the definition and the instance.
     */
    private void resolveFormUrls(BpmForm form, BpmDefinition bpmDefinition, BpmInstance instance) {
        if (form == null || FormType.INNER.equalsWithValue(form.getType()))
            return;
        if (StrUtil.isNotEmpty(form.getPcUrl())) {
            form.setPcUrl(this.bpmUrlFormHandler.resolveUrlVariables(form.getPcUrl(), bpmDefinition, instance));
        }
        if (StrUtil.isNotEmpty(form.getMbUrl())) {
            form.setMbUrl(this.bpmUrlFormHandler.resolveUrlVariables(form.getMbUrl(), bpmDefinition, instance));
        }
    }

    /**
     * Throws BusinessMessage with the id in the message when no instance exists.
     */
    private BpmInstance getInstanceOrThrow(String instanceId) {
        BpmInstance instance = this.bpmInstanceManager.getById(instanceId);
        if (instance == null) {
            throw new BusinessMessage(BpmStatusCode.INST_LOST.formatDefaultMessage(instanceId));
        }
        return instance;
    }

    private BpmProcessDef getProcessDefOrThrow(String defId) {
        BpmProcessDef bpmProcessDef = this.bpmProcessDefManager.getProcessDef(defId);
        if (bpmProcessDef == null) {
            throw new BusinessMessage(BpmStatusCode.DEF_LOST.formatDefaultMessage(defId));
        }
        return bpmProcessDef;
    }

    private BpmTask getTaskOrThrow(String taskId) {
        BpmTask task = this.taskManager.getById(taskId);
        if (task == null) {
            // A missing task throws the plain not-found code, without the id.
            throw new BusinessMessage(BpmStatusCode.TASK_NOT_FOUND);
        }
        return task;
    }

    /**
     * Loads the entities for whichever ids are given. Later sources override earlier ones in the
     * order instance, task, business id, so with several ids the last non-empty one decides the
     * instance and definition; defId itself is used only when the other three are empty.
     */
    private Pair<BpmTaskBusData, BpmProcessDef> resolveBusData(String instanceId, String defId, String taskId, String bizId) {
        // Called before the argument check, so it runs even when the arguments are then rejected.
        ActionContext.cleanTread();
        if (StrUtil.isAllEmpty(instanceId, defId, taskId, bizId))
            throw new BusinessMessage(GlobalApiCodes.PARAMETER_INVALID
                    .formatDefaultMessage("获取流程业务数据参数不合法,请检查instanceId,defId"));
        BpmInstance instance = null;
        BpmTask task = null;
        if (StrUtil.isNotEmpty(instanceId)) {
            instance = getInstanceOrThrow(instanceId);
            defId = instance.getDefId();
        }
        if (StrUtil.isNotEmpty(taskId)) {
            task = getTaskOrThrow(taskId);
            defId = task.getDefId();
            // The task's instance id must point to an existing instance, otherwise it throws.
            instance = getInstanceOrThrow(task.getInstId());
        }
        if (StrUtil.isNotEmpty(bizId)) {
            instance = this.bpmInstanceManager.getByBizId(bizId);
            if (instance == null)
                throw new BusinessMessage(
                        BpmStatusCode.INST_LOST.formatDefaultMessage("根据bizId【" + bizId + "】未找到对应的流程实例"));
            defId = instance.getDefId();
        }
        BpmProcessDef bpmProcessDef = getProcessDefOrThrow(defId);
        // A BpmTaskBusData is built even without a task, so every builder, including those typed
        // as DefaultBpmBusData, can read getBpmTask.
        BpmTaskBusData data = new BpmTaskBusData();
        data.setBpmInstance(instance);
        data.setDefId(defId);
        data.setDefName(bpmProcessDef.getBpmDefinition().getName());
        data.setBpmTask(task);
        return new Pair<>(data, bpmProcessDef);
    }

    /**
     * Buttons are loaded before the form. A form already set on the bus data is kept; otherwise no
     * instance means the start node form, and an instance means the form for nodeKey.
     */
    private void initBusData(DefaultBpmBusData busData, BpmProcessDef bpmProcessDef, String nodeKey, FormClient formClient, boolean isReadOnly, BpmTask task) {

        loadButtons(busData, bpmProcessDef, nodeKey, isReadOnly, task);
        if (busData.getBpmForm() != null)
            return;
        if (busData.getBpmInstance() == null) {
            setupStartData(busData, bpmProcessDef, formClient);
        } else {
            setupInstanceData(busData, nodeKey, formClient, isReadOnly);
        }
    }
    @Override
    public Map<String, IBizData> getBizDataMap(String instanceId) {
        // Selects only the business id and object code of the relations for this instance.
        List<BpmBizRelation> bizRelationList = this.bpmBizRelationManager.selectByWrapper(Wrappers.lambdaQuery(BpmBizRelation.class).select(BpmBizRelation::getBizId, BpmBizRelation::getBizObjectCode).eq(BpmBizRelation::getInstId, instanceId));
        if (CollUtil.isEmpty(bizRelationList)) {
            // With no relations it returns an empty mutable map rather than null.
            return new HashMap<>();
        }
        // Keys are business object codes; each value is the business data object built from that
        // code and its business id.
        return CollUtil.toMap(bizRelationList, MapUtil.newHashMap(bizRelationList.size()), BpmBizRelation::getBizObjectCode, o -> this.bizDataService.createBizData(o.getBizObjectCode(), o.getBizId()));
    }

    /**
     * Like the three overrides below, only forwards to a builder: by business id here, then by
     * task id, by definition or instance id, and by instance with node key.
     */
    @Override
    public BpmBusData getBusDataWithFlag(String bizId, FormClient formClient, Boolean isReadOnly) {
        return buildBizBusData(bizId, formClient, isReadOnly);
    }

    @Override
    public BpmBusData getBusData(String taskId, FormClient formClient) {
        return buildTaskBusData(taskId, formClient);
    }

    @Override
    public BpmBusData loadBusDataByFormType(String defId, String instanceId, FormClient formClient) {
        return buildStartBusData(defId, instanceId, formClient);
    }

    @Override
    public BpmBusData loadBusData(String instanceId, FormClient formClient, String nodeKey) {
        return buildInstanceBusData(instanceId, formClient, nodeKey);
    }
}
