/*
 * Serves workflow instance data to callers: form and business data in several viewing modes,
 * approval opinion lists, flow diagram details, and the forced ending of whole instance trees.
 * getInstanceBusData picks a loader by the requested data type; each loader checks the instance or
 * opinion and the caller's rights, then hands off to BpmBusDataService. getFlowImage resolves
 * instance and definition, adds opinions and task stacks, then walks the first BPMN process to
 * build per-node diagram info. updateInstanceStatus starts at the top instance, pushes the action
 * onto ActionContext and ends child instances before their parent inside an Activiti command
 * context, reusing one ActionCmd that is rebound to each instance in turn.
 */
package com.vellalin.bpm.core.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.IterChain;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.Pair;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.vellalin.base.common.enums.GlobalApiCodes;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.base.common.utils.BeanCopierUtils;
import com.vellalin.base.common.utils.ThreadMapUtil;
import com.vellalin.base.common.utils.ThreadNowUtil;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.bpm.act.api.ActService;
import com.vellalin.bpm.api.BpmBusDataService;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.FormClient;
import com.vellalin.bpm.api.enums.InstanceStatus;
import com.vellalin.bpm.api.enums.OpinionStatus;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.core.dto.GetBpmInstanceDataDTO;
import com.vellalin.bpm.core.dto.GetFlowImageDTO;
import com.vellalin.bpm.core.dto.GetOpinionDTO;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.entity.BpmTaskStack;
import com.vellalin.bpm.core.event.InstanceEndEvent;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.core.manager.BpmTaskIdentitylinkManager;
import com.vellalin.bpm.core.manager.BpmTaskManager;
import com.vellalin.bpm.core.manager.BpmTaskOpinionManager;
import com.vellalin.bpm.core.manager.BpmTaskStackManager;
import com.vellalin.bpm.core.service.BpmInstanceDataService;
import com.vellalin.bpm.core.service.BpmProcessSupportService;
import com.vellalin.bpm.core.vo.BpmTaskOpinionVO;
import com.vellalin.bpm.core.vo.FlowElementVO;
import com.vellalin.bpm.core.vo.FlowImageInfoVO;
import com.vellalin.bpm.core.vo.NodeInfoVO;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.data.BpmTaskBusData;
import com.vellalin.bpm.engine.data.DefaultBpmBusData;
import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmCallActivity;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.bpm.engine.plugin.BpmPluginExecutor;
import com.vellalin.org.api.model.IUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.context.Context;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BpmInstanceServiceImpl implements BpmInstanceDataService {
    @Autowired
    private BpmTaskManager          bpmTaskManager;
    @Autowired
    private BpmDefinitionManager    bpmDefinitionManager;
    @Autowired
    private BpmInstanceManager      bpmInstanceManager;
    @Autowired
    private BpmTaskOpinionManager   bpmTaskOpinionManager;
    @Autowired
    private RepositoryService       repositoryService;
    @Autowired
    private BpmBusDataService       busDataService;
    @Autowired
    private BpmTaskStackManager     taskStackManager;
    @Autowired
    private BpmProcessDefManager    bpmProcessDefManager;
    /**
     * Despite the field name, this service supplies the extra opinions appended in
     * loadOpinionsWithTrace and the skip test used to flag nodes in fillNodeInfo.
     */
    @Autowired
    private BpmProcessSupportService candidateService;

    /**
     * 跳过校验的线程变量Key
     */
    private static final String                       skipValidateKey      = "skipValidate";

    @Autowired
	private BpmPluginExecutor pluginExecutor;


	@Autowired
	private ActService actService;

	@Autowired
	private BpmTaskIdentitylinkManager identityLinkManager;

    private static final Logger log = LoggerFactory.getLogger(BpmInstanceServiceImpl.class);

    /**
     * Dispatches on the DTO's data type, and dto.getId() means something different per branch: an
     * instance id for draft and apply views, an opinion id for opinion detail, and whatever id the
     * bus data service expects for BIZ_DETAIL and the default. The draft, opinion and BIZ_DETAIL
     * branches parse the client from its string form, while the others use getFormClientEnums().
     */
    @Override
    public DefaultBpmBusData getInstanceBusData(GetBpmInstanceDataDTO dto) {
        FormClient formClient = FormClient.fromValue(dto.getFormClient());
        switch (dto.getInstanceDataType()) {
            case DRAFT_START:
                return loadDraftData(dto.getId(), formClient);
            case START_FLOW:
                return loadStartFlowData(dto.getDefKey(), dto.getFormClientEnums());
            case OPINION_DETAIL:
                return loadOpinionDetail(dto.getId(), formClient);
            case BIZ_DETAIL:
                return (DefaultBpmBusData) busDataService
                    .getBusDataWithFlag(dto.getId(), formClient, dto.getReadonly());
            case APPLY_DETAIL:
                return loadApplyDetail(dto.getId(), dto.getFormClientEnums());
            default:
                // With no node key given, the default branch loads data as seen from the start
                // node.
                String nodeKey = dto.getNodeKey() == null ? NodeType.START.getType() : dto.getNodeKey();
                return (DefaultBpmBusData) busDataService.loadBusData(dto.getId(), dto.getFormClientEnums(), nodeKey);
        }
    }

    /**
     * Only the user who created the instance passes this check, and this path has no super-admin
     * exemption. Data is loaded for the start node, which shows the application as it was
     * submitted.
     */
    private DefaultBpmBusData loadApplyDetail(String instanceId, FormClient formClient) {
        BpmInstance instance = bpmInstanceManager.getById(instanceId);
        Assert.notNull(instance, () -> new BusinessMessage(BpmStatusCode.INST_LOST.formatDefaultMessage(instanceId)));
        Assert.isTrue(UserContextUtils.getUserId().equals(instance.getCreateBy()),
            () -> new BusinessMessage(BpmStatusCode.NO_PERMISSION.formatDefaultMessage("查看实例详情")));
        return (DefaultBpmBusData) busDataService.loadBusData(instanceId, formClient, NodeType.START.getType());
    }

    /**
     * A blank key fails before any lookup. The form is then chosen from the definition id with a
     * null instance id, because no instance exists yet.
     */
    private DefaultBpmBusData loadStartFlowData(String defKey, FormClient formClient) {
        Assert.notBlank(defKey, () -> new BusinessMessage(GlobalApiCodes.PARAMETER_INVALID.formatDefaultMessage("流程启动需要流程Key")));
        BpmDefinition bpmDefinition = bpmDefinitionManager.getByKey(defKey);
        Assert.notNull(bpmDefinition, () -> new BusinessMessage(BpmStatusCode.DEF_LOST));
        return (DefaultBpmBusData) busDataService.loadBusDataByFormType(bpmDefinition.getId(), null, formClient);
    }

    /**
     * The caller must be the instance creator or a super admin. Here the definition id is null and
     * the instance id is passed instead, the reverse of loadStartFlowData.
     */
    private DefaultBpmBusData loadDraftData(String instanceId, FormClient formClient) {
        BpmInstance instance = bpmInstanceManager.getById(instanceId);
        if (instance == null) {
            throw new BusinessMessage(BpmStatusCode.INST_LOST.formatDefaultMessage("根据 Id" + instanceId + "未找到对应的流程实例"));
        }
        if (!UserContextUtils.isSuperAdmin() && !UserContextUtils.getUserId().equals(instance.getCreateBy())) {
            throw new BusinessMessage(BpmStatusCode.NO_PERMISSION.formatDefaultMessage("发起流程"));
        }
        return (DefaultBpmBusData) busDataService.loadBusDataByFormType(null, instanceId, formClient);

    }


    /**
     * The caller must be the opinion's approver or a super admin. Data is loaded at the opinion's
     * node, and the cast requires loadBusData to return a BpmTaskBusData here, or it throws
     * ClassCastException.
     */
    private DefaultBpmBusData loadOpinionDetail(String opinionId, FormClient formClient) {
        BpmTaskOpinion opinion = bpmTaskOpinionManager.getById(opinionId);

        if (opinion == null) {
            throw new BusinessMessage(BpmStatusCode.OPINION_LOST.formatDefaultMessage(opinionId));
        }

        if (!UserContextUtils.isSuperAdmin() && !UserContextUtils.getUserId().equals(opinion.getApprover())) {
            throw new BusinessMessage(BpmStatusCode.NO_PERMISSION.formatDefaultMessage("查看该审批意见"));
        }
        BpmTaskBusData data = (BpmTaskBusData) busDataService.loadBusData(opinion.getInstId(), formClient,
            opinion.getTaskDefKey());

        // A transient task holding only the node key and instance id is attached, so consumers
        // know which node the read-only data belongs to without a live task existing.
        BpmTask bpmTask = new BpmTask();
        bpmTask.setNodeKey(opinion.getTaskDefKey());
        bpmTask.setInstId(opinion.getInstId());
        data.setBpmTask(bpmTask);
        return data;
    }

    @Override
    public List<BpmTaskOpinion> getOpinions(GetOpinionDTO dto) {
        return loadOpinionsWithTrace(dto.getInstanceId(), dto.getTaskId(), dto.getIsManager())
            .getValue();
    }

    @Override
    public List<BpmTaskOpinion> getOpinionsByInstId(String instanceId) {
        // Passes no task id, so no trace filter is applied, and always appends the extra opinions
        // from the support service.
        return loadOpinionsWithTrace(instanceId, null, true).getValue();
    }

    @Override
    public DefaultBpmBusData getInstanceBusDataForTask(GetBpmInstanceDataDTO dto) {
        // The DTO id is looked up as a business id. A missing instance, or one not yet started in
        // the engine (empty actInstId), falls back to the definition's blank form.
        BpmInstance instance = bpmInstanceManager.getByBizId(dto.getId());
        if (instance == null || StrUtil.isEmpty(instance.getActInstId())) {
            return (DefaultBpmBusData) busDataService.loadBusDataByFormType(dto.getDefId(), null, FormClient.fromValue(dto.getFormClient()));
        }
        String taskId = findCurrentTaskId(instance);
        // When the user can handle a current task, that task's editable data is returned;
        // otherwise the instance data is read at the requested node key.
        if (taskId != null) {
            return (DefaultBpmBusData) busDataService.getBusData(taskId, FormClient.fromValue(dto.getFormClient()));
        }
        return (DefaultBpmBusData) busDataService.loadBusData(instance.getId(), FormClient.fromValue(dto.getFormClient())
                , dto.getNodeKey());
    }

    @Override
    public DefaultBpmBusData getInstanceBusDataForView(GetBpmInstanceDataDTO dto) {
        // The flag lets downstream loaders skip validation for this read-only view. The finally
        // block clears the thread map so the flag does not linger on a reused thread.
        ThreadMapUtil.put(skipValidateKey, true);
        try {
            DefaultBpmBusData flowData = getInstanceBusData(dto);
            BpmProcessDef processDef = bpmProcessDefManager.getProcessDef(dto.getDefId());
            BpmForm printForm = processDef.getPrintForm();
            if (printForm == null) {
                return flowData;
            }
            return flowData;
        } finally {
            ThreadMapUtil.remove();
        }
    }

    // 当前用户可办理的第一个任务，没有时返回 null
    private String findCurrentTaskId(BpmInstance instance) {
        // Tasks are tried in the order the manager returns them. checkUserPermission signals
        // refusal by throwing BusinessMessage, which is logged at debug level and swallowed, so
        // one refused task never stops the search.
        String userId = UserContextUtils.getUserId();
        List<BpmTask> tasks = bpmTaskManager.getByInstId(instance.getId());
        for (BpmTask task : tasks) {
            try {
                bpmTaskManager.checkUserPermission(task);
                return task.getId();
            } catch (BusinessMessage e) {
                log.debug("用户 {} 不能办理任务 {}", userId, task.getId());
            }
        }
        return null;
    }

    private List<BpmTaskStack> listTaskStacks(String taskId, String instanceId) {
        if (StrUtil.isNotEmpty(taskId)) {
            BpmTaskOpinion op = bpmTaskOpinionManager.getByTaskId(taskId);
            return taskStackManager.getByInstIdAndTrace(instanceId, op.getTrace());
        }
        return taskStackManager.getByInstanceId(instanceId);
    }

    /**
     * 获取审批信息
     *
     * @param instanceId            实例id
     * @param taskId                任务Id
     * @param needEnsureCandidate   是否需要确保生成的审批意见
     */
    private Pair<String, List<BpmTaskOpinion>> loadOpinionsWithTrace(String instanceId, String taskId, boolean needEnsureCandidate) {
        // The returned pair carries the trace used (null when no task id is given or no opinion
        // exists for it) as the key, and the opinion list as the value. The extra opinions are
        // appended only when needEnsureCandidate is set and at least one opinion was found, so an
        // instance with no opinions gets none added.
        String trace = null;
        if (StrUtil.isNotEmpty(taskId)) {
            // 有任务ID的按任务TRACE 进行获取opinion列表
            BpmTaskOpinion opinion = bpmTaskOpinionManager.getByTaskId(taskId);
            if (opinion != null) {
                trace = opinion.getTrace();
            }

        }
        // The task's trace narrows the list to the branch that task belongs to; a null trace is
        // passed through unchanged.
        List<BpmTaskOpinion> taskOpinions = bpmTaskOpinionManager.getByInst(instanceId, null, null, trace);
        if (needEnsureCandidate && CollUtil.isNotEmpty(taskOpinions)) {
            List<BpmTaskOpinionVO> ensureGenerateOpinions = candidateService
                .convertOpinions(bpmInstanceManager.getById(instanceId), taskOpinions);
            taskOpinions.addAll(ensureGenerateOpinions);
        }
        return new Pair<>(trace, taskOpinions);
    }

    /**
     * The task takes precedence over the DTO's instance id, and the instance's definition takes
     * precedence over the DTO's defId. The DTO is updated in place because fillFlowImage later
     * reads defId and instanceId from it. Example: taskId T1 in instance I1 whose defId is D2,
     * with dto defId D0, leaves the DTO holding I1 and D2. An unknown task id leaves instanceId
     * untouched.
     */
    private Pair<BpmInstance, BpmDefinition> resolveFlowDefinition(GetFlowImageDTO dto) {
        BpmInstance bpmInstance = null;
        BpmDefinition bpmDefinition = null;
        String defId = dto.getDefId();


        if (StrUtil.isNotBlank(dto.getTaskId())) {
            BpmTask task = bpmTaskManager.getById(dto.getTaskId());
            if (task != null) {
                dto.setInstanceId(task.getInstId());
            }

        }
        if (StrUtil.isNotEmpty(dto.getInstanceId())) {
            bpmInstance = bpmInstanceManager.getById(dto.getInstanceId());
            if (bpmInstance != null) {
                defId = bpmInstance.getDefId();
            }
        }
        if (StrUtil.isNotEmpty(defId)) {
            bpmDefinition = bpmDefinitionManager.getById(defId);
        }
        if (bpmDefinition == null) {
            // Thrown whenever no definition can be resolved, including when neither an id nor a
            // task leads to one.
            throw new BusinessMessage(BpmStatusCode.DEF_LOST);
        }
        dto.setDefId(defId);
        return new Pair<>(bpmInstance, bpmDefinition);
    }

    @Override
    public FlowImageInfoVO getFlowImage(GetFlowImageDTO dto) {
        FlowImageInfoVO result = new FlowImageInfoVO();

        // 根据实例 或任务提前实例和查询的定义ID
        Pair<BpmInstance, BpmDefinition> bpmInfo = resolveFlowDefinition(dto);
        // 实例不为空的情况需要加载审批信息、当前审批的任务堆栈信息
        BpmInstance bpmInstance = bpmInfo.getKey();
        // Without an instance, only the static diagram is returned, with no opinions or stacks.
        if (bpmInfo.getKey() != null) {
            Pair<String, List<BpmTaskOpinion>> pair = loadOpinionsWithTrace(bpmInstance.getId(), dto.getTaskId(), true);
            List<BpmTaskOpinion> opinionList = pair.getValue();
            // Opinions are grouped by node key so the front end can show each node's approval
            // history next to that node.
            Map<String, List<BpmTaskOpinion>> opinionMap = opinionList.stream()
                .collect(Collectors.groupingBy(BpmTaskOpinion::getTaskDefKey));
            result.setOpinionMap(opinionMap);
            // 查询任务堆栈信息
            result.setStacks(taskStackManager.getByInstIdAndTrace(bpmInstance.getId(), pair.getKey()));
        }
        fillFlowImage(result, bpmInfo.getValue().getActDefId(), dto);
        return result;
    }


    /**
     * Any exception rolls back the database changes for the whole tree of instances. The depth is
     * recorded before pushing, so popTo restores the ActionContext stack even when ending fails.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateInstanceStatus(ActionCmd actionCmd, InstanceStatus instanceStatus) {
        BpmInstance bpmInstance = actionCmd.getActionModel().getBpmInstance();
        Assert.notNull(bpmInstance,
            () -> new BusinessException(BpmStatusCode.INST_LOST.formatDefaultMessage(actionCmd.getInstanceId())));

        // 获取顶层实例 递归结束所有的子实例
        BpmInstance topInstance = ObjectUtils.defaultIfNull(bpmInstanceManager.getTopInstance(bpmInstance), bpmInstance);

        int depth = ActionContext.size();
        ActionContext.setActionModel(actionCmd);
        try {
            // Ending runs inside an engine command context because bindActionContext reads the
            // execution from Context.getCommandContext().
            actService.runInCommandContext(() -> recursionEndInstance(topInstance, actionCmd, instanceStatus));
        } finally {
            ActionContext.popTo(depth);
        }
    }

    /**
     * Depth-first: all child instances are ended before this one, so a parent is never marked
     * finished while its children are still open. Each recursion rebinds the shared ActionCmd to
     * its own instance, and the binding happens after the children return, so the plugin call and
     * finishInstance see this instance rather than the last child.
     */
    private void recursionEndInstance(BpmInstance instance, ActionCmd actionCmd, InstanceStatus instanceStatus) {
    	log.debug("终止实例 实例编号: {} 实例标题: {}", instance.getId(), instance.getTitle());
        
        List<BpmInstance> subBpmInstanceList = bpmInstanceManager.getByParentId(instance.getId());
        CollUtil.forEach(
            subBpmInstanceList, (subBpmInstance, index) -> recursionEndInstance(subBpmInstance, actionCmd,
                instanceStatus));

        // 设置Action 上下文
        bindActionContext(instance, actionCmd);
        // 触发手动终止事件
        pluginExecutor.execute(PluginEvent.PROCESS_MANUALEND, actionCmd.getActionModel());
        // 事件
        SpringUtil.publishEvent(new InstanceEndEvent(instance));
        finishInstance(actionCmd, instanceStatus);
    }

    /**
     * 绑定动作参数
     */
    private void bindActionContext(BpmInstance instance, ActionCmd actionCmd) {
        // Instance id, definition, engine variable scope and business data are all replaced, so
        // nothing from the previously ended instance leaks into this one. The same action model
        // and its opinion text are reused across all instances in the tree.
        actionCmd.setInstanceId(instance.getId());
        actionCmd.getActionModel().setBpmInstance(instance);
        actionCmd.setDefId(instance.getDefId());
        actionCmd.getActionModel().setBpmProcessDef(bpmProcessDefManager.getProcessDef(instance.getDefId()));
        // Only valid inside runInCommandContext; outside a command context Activiti has no current
        // context to read from.
        actionCmd.getActionModel().setVariableScope(Context.getCommandContext().getExecutionEntityManager().findById(instance.getActInstId()));
        actionCmd.getActionModel().setBizDataMap(busDataService.getBizDataMap(instance.getId()));
    }

    /**
     * Only the first process in the BPMN model is read. Every diagram element with layout
     * information gets an entry keyed by its id; entries without a matching flow element keep only
     * the copied geometry and definition data.
     */
    private void fillFlowImage(FlowImageInfoVO result, String actDefId, GetFlowImageDTO dto) {
        BpmnModel bpmnModel = repositoryService.getBpmnModel(actDefId);
        Process process = bpmnModel.getProcesses().get(0);

        result.setArtifacts(process.getArtifacts());
        result.setLanes(process.getLanes());
        result.setPools(bpmnModel.getPools());
        result.setFlowLocation(bpmnModel.getFlowLocationMap());
        Map<String, FlowElement> flowElementMap = collectFlowElements(result, bpmnModel);
        Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
        BpmProcessDef bpmProcessDef = bpmProcessDefManager.getProcessDef(dto.getDefId());

        // 填充类型、图片id 和所有的已有任务
        Map<String, NodeInfoVO> nodeMap = MapUtil.newHashMap();
        for (Map.Entry<String, GraphicInfo> entry : locationMap.entrySet()) {

            NodeInfoVO nodeInfo = BeanCopierUtils.transformBean(entry.getValue(), NodeInfoVO.class);
            FlowElement flowElement = flowElementMap.get(entry.getKey());
            if (flowElement != null) {
                nodeInfo.setType(flowElement.getClass().getSimpleName());
                nodeInfo.setDesc(flowElement.getDocumentation());
                // Elements whose id starts with CatchTimerEvent are reported as boundary timers,
                // whatever their actual class is.
                if (flowElement.getId().startsWith("CatchTimerEvent")) {
                    nodeInfo.setType("BoundaryTimerEvent");
                }
            }
            fillNodeInfo(entry.getKey(), nodeInfo, bpmProcessDef, dto.getInstanceId());
            nodeMap.put(entry.getKey(), nodeInfo);
        }

        result.setNodeMap(nodeMap);

    }

    private Map<String, FlowElement> collectFlowElements(FlowImageInfoVO result, BpmnModel bpmnModel) {
        Process process = bpmnModel.getProcesses().get(0);
        // Both collections are sized from the top-level element count only; nested subprocess
        // elements make them grow past that.
        List<FlowElementVO> list = new ArrayList<>(process.getFlowElements().size());
        Map<String, FlowElement> flowElementMap = MapUtil.newHashMap(process.getFlowElements().size());
        for (FlowElement fe : flattenFlowElements(process)) {
            flowElementMap.put(fe.getId(), fe);
            FlowElementVO vo = BeanCopierUtils.transformBean(fe, FlowElementVO.class);
            vo.setType(fe.getClass().getSimpleName());
            list.add(vo);
        }
        result.setFlowElements(list);
        return flowElementMap;
    }

    /**
     * Lazily chains the process's own elements with those of every nested subprocess, breadth
     * first. Example: process [A, S1], S1 [B, S2], S2 [C] yields A, S1, B, S2, C; subprocesses
     * appear both as elements and as sources of further elements.
     */
    private Iterable<FlowElement> flattenFlowElements(Process process) {
        IterChain<FlowElement> iterChain = new IterChain<>(process.getFlowElements().iterator()) ;
        LinkedList<SubProcess> subProcesses = process.getFlowElements().stream().filter(flowElement -> flowElement instanceof SubProcess).map(flowElement -> (SubProcess) flowElement).collect(Collectors.toCollection(LinkedList::new));
        while (!subProcesses.isEmpty()) {
            SubProcess subProcess = subProcesses.pop();
            iterChain.addChain(subProcess.getFlowElements().iterator());
            subProcess.getFlowElements().stream().filter(flowElement -> flowElement instanceof SubProcess).map(flowElement -> (SubProcess) flowElement).forEach(subProcesses::add);
        }
        return CollUtil.asIterable(iterChain);
    }

    private void fillNodeInfo(String location, NodeInfoVO nodeInfo, BpmProcessDef bpmProcessDef, String instanceId) {
        BpmNodeDef nodeDef = bpmProcessDef.getBpmNodeDef(location);
        if (nodeDef == null) return;
        if (StrUtil.isNotEmpty(nodeDef.getImageId())) {
            nodeInfo.setImagId(nodeDef.getImageId());
        }
        // The image type is the node key's prefix before the first underscore, for example
        // "userTask_3" gives "userTask"; a key with no underscore falls back to the node
        // definition's type.
        int typeIndex = nodeDef.getNodeKey().indexOf("_");
        if (typeIndex != -1) {
            nodeInfo.setImagType(nodeDef.getNodeKey().substring(0, typeIndex));
        } else {
            nodeInfo.setImagType(nodeDef.getType().getType());
        }

        if (nodeDef == null) { return; }
        // When the instance already has child instances started from this call-activity node, they
        // are attached and the method returns, so neither the sub-definition lookup nor the skip
        // flag is applied. Otherwise the called definition is looked up by its key.
        if (nodeDef instanceof BpmCallActivity) {
            if (StrUtil.isNotEmpty(instanceId)) {
                List<BpmInstance> instanceList = bpmInstanceManager.getByParentId(instanceId);

                List<BpmInstance> callActivityNodes = instanceList.stream().filter(item -> nodeDef.getNodeKey().equals(item.getSuperTaskDefKey())).collect(Collectors.toList());
                if(!CollectionUtil.isEmpty(callActivityNodes)) {
                    nodeInfo.setSubInstanceList(callActivityNodes);
                    return;
                }
            }
            BpmCallActivity node = (BpmCallActivity) nodeDef;
            // 查询子流程
            BpmDefinition def = bpmDefinitionManager.getByKey(node.getDefKey());
            nodeInfo.setSubDefinition(def);
        }
        // Nodes the support service reports as skipped are flagged with "1".
        if(candidateService.isNodeSkip(nodeDef)) {
            nodeInfo.setSignTask("1");
        }
    }




	/**
	 * 流程实例结束
	 */
	private void finishInstance(ActionCmd actionCmd, InstanceStatus instanceStatus) {
		// Steps run in a fixed order: end the engine instance, close pending opinions, delete
		// tasks and identity links, then save the end status. The engine call is made only while
		// the engine instance still exists, so instances whose engine process has already ended
		// are still cleaned up here.
		ActionModel actionModel = actionCmd.getActionModel();
		BpmInstance bpmInstance = actionModel.getBpmInstance();

        if(actService.getProcessInstance(bpmInstance.getActInstId()) != null) {
            // 终止流程任务
            actService.endProcessInstance(bpmInstance.getActInstId(), actionModel.getOpinion());
        }

		/**
		 * 清除审批，实例任务的身份数据
		 */
        finishOpinions(bpmInstance, actionModel.getOpinion(), instanceStatus);
        bpmTaskManager.removeByInstId(bpmInstance.getId());
		identityLinkManager.removeByInstId(bpmInstance.getId());

		saveEndStatus(bpmInstance, instanceStatus);
	}

	/**
	 * Duration is end minus creation time in milliseconds; for example, created at 10:00:00.000
	 * and ended at 10:00:05.000 gives 5000. A null create time makes this throw.
	 */
	private void saveEndStatus(BpmInstance bpmInstance, InstanceStatus instanceStatus) {
		// 更新流程实例
		bpmInstance.setStatus(instanceStatus.getKey());
		bpmInstance.setEndTime(new Date());
		bpmInstance.setDurationMs(bpmInstance.getEndTime().getTime() - bpmInstance.getCreateTime().getTime());
		bpmInstanceManager.update(bpmInstance);
	}

	private void finishOpinions(BpmInstance bpmInstance, String opinion, InstanceStatus instanceStatus) {
		// Only opinions still awaiting a decision are closed; opinions that are already complete
		// keep their recorded outcome.
		List<BpmTaskOpinion> bpmTaskOpinionList = bpmTaskOpinionManager.getNoOpinionTaskByInstanceId(bpmInstance.getId());
		if(CollUtil.isEmpty(bpmTaskOpinionList)) {
		    return;
        }

        // 终止审批记录
        IUser currentUser = UserContextUtils.getUser().orElse(null);
        bpmTaskOpinionList.forEach(bpmTaskOpinion -> {
			bpmTaskOpinion.setOpinion(opinion);
			bpmTaskOpinion.setStatus(OpinionStatus.MANUAL_END);
            bpmTaskOpinion.setApproveTime(ThreadNowUtil.getNow());

            if(currentUser != null) {
                bpmTaskOpinion.setApprover(currentUser.getUserId());
                bpmTaskOpinion.setApproverName(currentUser.getFullName());
            }

            // For a revoke, the status becomes REVOKER and the approver id is cleared, while the
            // approver name set just above is kept.
            if(InstanceStatus.REVOKE_END.equals(instanceStatus)) {
                bpmTaskOpinion.setStatus(OpinionStatus.REVOKER);
                bpmTaskOpinion.setApprover(null);
            }
            // Opinion duration is measured from opinion creation to this closing time, taken from
            // ThreadNowUtil.
            bpmTaskOpinion.setDurationMs(bpmTaskOpinion.getApproveTime().getTime() - bpmTaskOpinion.getCreateTime().getTime());
			bpmTaskOpinionManager.update(bpmTaskOpinion);
		});
	}


}
