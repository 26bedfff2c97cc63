/*
 * Works out which downstream nodes and candidate identities a user may pick when completing a task
 * or starting a process, and assigns a task to one user or undoes that assignment.
 * getFreeSelectNodes works from the definition's start event when no task id is given, and
 * otherwise from the task's node. Both paths build an AGREE TaskActionModel whose form data comes
 * from fillBizData and register it in ActionContext as an ActionCmd. They then walk outgoing nodes
 * through collectFreeNodes, collectGateWayNodes and toFreeNodeVO, and the ActionContext depth is
 * restored afterwards. redirectTask and rollbackTask keep the task status, its identity links and
 * its opinion's assign info in step.
 */
package com.vellalin.bpm.core.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.enums.IdentityType;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.biz.api.constant.BizPermissionType;
import com.vellalin.biz.api.form.IBizFormService;
import com.vellalin.biz.api.object.IBizObject;
import com.vellalin.biz.api.object.IBizObjectService;
import com.vellalin.biz.api.persistence.IBizData;
import com.vellalin.bpm.act.api.ActService;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.TaskStatus;
import com.vellalin.bpm.core.dto.action.TaskActionDTO;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskIdentitylink;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.BpmTaskIdentitylinkManager;
import com.vellalin.bpm.core.manager.BpmTaskManager;
import com.vellalin.bpm.core.manager.BpmTaskOpinionManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.core.service.BpmProcessSupportService;
import com.vellalin.bpm.core.service.BpmFreeSelectService;
import com.vellalin.bpm.core.vo.FreeNodeVO;
import com.vellalin.bpm.core.vo.FreeSelectNodeVO;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmBizModel;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmGateWay;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeProperties;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.bpm.engine.plugin.candidate.ExplainConfig;
import com.vellalin.bpm.engine.util.BpmActionUtil;
import com.vellalin.bpm.engine.util.IdentityUtil;
import com.vellalin.bpm.enums.BpmTaskIdentitylinkStatus;
import com.vellalin.org.api.UserApi;
import com.vellalin.org.api.model.IUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Every collaborator is field-injected by Spring, so the instance only works when obtained from
 * the container, not when constructed directly.
 */
@Service
public class BpmTaskServiceImpl implements BpmFreeSelectService {

    /**
     * Used only by toFreeNodeVO, to record candidate computation failures without rethrowing them.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BpmTaskServiceImpl.class);
    @Autowired
    private BpmProcessDefManager bpmProcessDefManager;
    @Autowired
    private BpmTaskManager bpmTaskManager;
    @Autowired
    private BpmTaskOpinionManager bpmTaskOpinionManager;
    @Autowired
    private BpmInstanceManager bpmInstanceManager;
    /**
     * Supplies hasEnsureCandidate, getEnsureCandidatePlugin and getOptionalCandidates, which drive
     * the start-node root choice and every per-node candidate list.
     */
    @Autowired
    private BpmProcessSupportService freeSelectCandidateService;
    @Autowired
    private UserApi userApi;
    @Autowired
    BpmTaskIdentitylinkManager bpmTaskIdentitylinkManager;
    @Autowired
    protected IBizObjectService bizObjectService;
    @Autowired
    protected IBizFormService bizFormService;
    @Autowired
    ActService bpmActService;

    @Override
    public FreeSelectNodeVO getFreeSelectNodes(TaskActionDTO taskActionDTO) {
        // The depth is recorded before resolution so the finally block pops the ActionCmd pushed
        // by getFreeSelectNodeByDef or findFreeNodes, even when an exception escapes; otherwise a
        // stale command would stay in the context.
        int depth = ActionContext.size();
        try {
            return resolveFreeSelectNodes(taskActionDTO);
        } finally {
            ActionContext.popTo(depth);
        }
    }

    private FreeSelectNodeVO resolveFreeSelectNodes(TaskActionDTO taskActionDTO) {

        // A definition id without a task id means no task exists yet, so the start event drives
        // the lookup; for example taskId "" with defId "d1" goes to getFreeSelectNodeByDef.
        if (StrUtil.isEmpty(taskActionDTO.getTaskId()) && StrUtil.isNotBlank(taskActionDTO.getDefId())) {
            return getFreeSelectNodeByDef(taskActionDTO);
        }

        //获取任务相关
        BpmTask task = bpmTaskManager.getById(taskActionDTO.getTaskId());
        if (task == null) {
            throw new BusinessMessage(BpmStatusCode.TASK_NOT_FOUND);
        }
        //获取流程定义
        BpmProcessDef bpmProcessDef = bpmProcessDefManager.getProcessDef(task.getDefId());
        //获取节点定义
        BpmNodeDef nodeDef = bpmProcessDef.getBpmNodeDef(task.getNodeKey());

        FreeSelectNodeVO result = new FreeSelectNodeVO();
        // A task carrying a back node gets user type "no" and no node list, before any node
        // properties are read.
        if (StrUtil.isNotEmpty(task.getBackNode())) {
            result.setNodeUserType("no");
            return result;
        }

        //节点人员选择方式
        String freeSelectUser = nodeDef.getBpmProperties().getCustNodeUser();
        result.setNodeUserType(freeSelectUser);
        //是否自由选择下级节点
        boolean freeSelectNode = nodeDef.getBpmProperties().getCustGatewayRouter();
        result.setCustGatewayRouter(freeSelectNode);

        // The list is built when users may be chosen (any value other than "no") or the route may
        // be chosen; with "no" and false, the result holds only those two settings.
        if (!"no".equals(freeSelectUser) || freeSelectNode) {
            List<FreeNodeVO> freeNodeVOList = this.findFreeNodes(task, nodeDef, freeSelectNode, taskActionDTO);
            result.setFreeNodeList(freeNodeVOList);
        }

        return result;
    }

    /**
     * Throws BusinessException when the task or the user is not found; otherwise status, links and
     * opinion are updated in that order.
     */
    @Override
    public void redirectTask(String taskId, String userId) {
        BpmTask task = bpmTaskManager.getById(taskId);
        Assert.notNull(task, () -> new BusinessException(BpmStatusCode.TASK_NOT_FOUND));

        IUser user = userApi.getByUserId(userId);
        Assert.notNull(user, () -> new BusinessException(BpmStatusCode.ERROR_UNKNOWN.formatDefaultMessage("找不到对应的人员信息，请检查userId")));

        //改成任务指定状态
        this.updateTaskStatus(task, TaskStatus.DESIGNATE, user.getFullName());

        //判断改任务是否是多候选人指派任务，有则锁死其他候选人
        List<BpmTaskIdentitylink> linkList = bpmTaskIdentitylinkManager.getByTaskId(taskId);
        // Existing candidates are locked rather than deleted, so rollbackTask can later delete the
        // links still in DEFAULT status and set these back to DEFAULT.
        if (CollUtil.isNotEmpty(linkList)) {
            bpmTaskIdentitylinkManager.updateStatusByTaskId(taskId, BpmTaskIdentitylinkStatus.LOCK);
        }

        // 指定人员和任务创建关联
        bpmTaskIdentitylinkManager.createIdentityLink(task, ListUtil.toList(new SysIdentity(user)));

        //更新意见
        BpmTaskOpinion taskOpinion = bpmTaskOpinionManager.getByTaskId(taskId);
        // The assign info joins the identity type key, full name and user id with "/", for example
        // key K, name F and id u1 give "K/F/u1".
        taskOpinion.setAssignInfo(StrUtil.join("/", IdentityType.USER.getKey(), user.getFullName(), userId));
        bpmTaskOpinionManager.update(taskOpinion);
    }

    /**
     * Undoes redirectTask and is allowed only when the status equals DESIGNATE ignoring case and
     * the task has identity links; otherwise it throws BusinessMessage.
     */
    @Override
    public void rollbackTask(String taskId) {
        BpmTask task = bpmTaskManager.getById(taskId);
        Assert.notNull(task, () -> new BusinessException(BpmStatusCode.TASK_NOT_FOUND));
        Assert.isTrue(TaskStatus.DESIGNATE.getKey().equalsIgnoreCase(task.getStatus()), () -> new BusinessMessage(BpmStatusCode.BPM_NODE_NOT_SUPPORT_ACTION.formatDefaultMessage("取消任务指派")));

        List<BpmTaskIdentitylink> linkList = bpmTaskIdentitylinkManager.getByTaskId(task.getId());

        Assert.notEmpty(linkList, () -> new BusinessMessage(BpmStatusCode.BPM_NODE_NOT_SUPPORT_ACTION.formatDefaultMessage("该任务并非多候选人状态，无效的操作")));

        //删除指派出来的默认人
        List<BpmTaskIdentitylink> defaultLinkList = linkList.stream().filter(e -> BpmTaskIdentitylinkStatus.DEFAULT.getKey().equals(e.getStatus())).collect(Collectors.toList());
        // Order matters: the DEFAULT links are the ones added by the designation, because the
        // earlier candidates were LOCKed, so they are deleted before the reset; resetting first
        // would make the candidates DEFAULT and they would be deleted too.
        bpmTaskIdentitylinkManager.removeByIds(defaultLinkList.stream().map(BpmTaskIdentitylink::getId).collect(Collectors.toList()));

        //刷新指派状态
        bpmTaskIdentitylinkManager.updateStatusByTaskId(taskId, BpmTaskIdentitylinkStatus.DEFAULT);

        // The links are re-read after the delete and reset, so the names and assign info come from
        // the restored candidates rather than the stale list.
        linkList = bpmTaskIdentitylinkManager.getByTaskId(task.getId());
        List<SysIdentity> sysIdentityList = Optional.ofNullable(linkList).map(Collection::stream).orElseGet(Stream::empty).map(IdentityUtil::transToSysIdentity).collect(Collectors.toList());

        this.updateTaskStatus(task, TaskStatus.NORMAL, IdentityUtil.getAssignNames(sysIdentityList));

        //更新意见
        BpmTaskOpinion taskOpinion = bpmTaskOpinionManager.getByTaskId(taskId);
        taskOpinion.setAssignInfo(IdentityUtil.getAssignInfo(sysIdentityList));
        bpmTaskOpinionManager.update(taskOpinion);
    }

    /**
     * Mutates the passed entity before persisting it, so callers keep working with the updated
     * instance.
     */
    private void updateTaskStatus(BpmTask task, TaskStatus status, String assigneeNames) {
        task.setAssigneeNames(assigneeNames);
        task.setStatus(status.getKey());
        bpmTaskManager.update(task);
    }

    private FreeSelectNodeVO getFreeSelectNodeByDef(TaskActionDTO taskDTO) {
        FreeSelectNodeVO result = new FreeSelectNodeVO();

        //获取流程定义
        BpmProcessDef bpmProcessDef = bpmProcessDefManager.getProcessDef(taskDTO.getDefId());
        // A missing definition throws BusinessException with DEF_LOST formatted with the
        // definition id.
        Assert.notNull(bpmProcessDef, () -> new BusinessException(BpmStatusCode.DEF_LOST.formatDefaultMessage(taskDTO.getDefId())));

        //开始节点
        BpmNodeDef startNode = bpmProcessDef.getStartEvent();
        List<BpmNodeDef> firstNodes = startNode.getOutcomeNodes();
        // With no node after the start event, the result comes back with no user type, router flag
        // or list set.
        if (CollUtil.isEmpty(firstNodes)) {
            return result;
        }

        //根节点
        BpmNodeDef firstNode = startNode;
        boolean hasEnsureCandidate = freeSelectCandidateService.hasEnsureCandidate(bpmProcessDef);
        // The root moves to the start event's successor only when an ensure-candidate exists and
        // there is exactly one outgoing node; for start→A→B the list then comes from A's outcomes
        // (B) instead of from A itself.
        if (hasEnsureCandidate && startNode.getOutcomeNodes().size() == 1) {
            //把开始节点直接连的节点设为根节点
            firstNode = startNode.getOutcomeNodes().get(0);
        }
        ExplainConfig ensureCandidatePluginDef
                = freeSelectCandidateService.getEnsureCandidatePlugin(bpmProcessDef);
        // The router flag and user-choice mode always come from the start event's computed
        // properties, even when the root has moved to its successor.
        BpmNodeProperties startNodeBpmProperties = bpmProcessDef.getStartEvent().getComputedBpmProperties();
        result.setCustGatewayRouter(startNodeBpmProperties.getCustGatewayRouter());

        //没有任何人选可以选直接返回
        if ("no".equals(startNodeBpmProperties.getCustNodeUser()) && !startNodeBpmProperties.getCustGatewayRouter() && ensureCandidatePluginDef == null) {
            return result;
        }

        //构造任务对象
        BpmInstance instance = bpmInstanceManager.genInstanceByDefinition(bpmProcessDef.getBpmDefinition());
        TaskActionModel taskModel = new TaskActionModel(ActionType.AGREE.getKey(), null, instance, bpmProcessDef);
        //填充业务
        fillBizData(taskModel, taskDTO.getData());
        instance.setTitle(BpmActionUtil.genInstanceTitle(taskModel));
        instance.setBizId(taskDTO.getBizId());
        //设置预设参数
        ActionCmd<TaskActionModel> cmd = new ActionCmd<>();
        cmd.setActionName(taskModel.getActionName());
        cmd.setActionModel(taskModel);
        cmd.setPresetVariable(taskDTO.getPresetVariable());
        // The command is placed in ActionContext before candidates are computed;
        // getFreeSelectNodes' finally block removes it.
        ActionContext.setActionModel(cmd);

        /** 开始节点的候选人 **/
        result.setNodeUserType(startNodeBpmProperties.getCustNodeUser());
        // When only the plugin kept the method running, the result carries the user type but no
        // node list.
        if ("no".equals(startNodeBpmProperties.getCustNodeUser())
                && !startNodeBpmProperties.getCustGatewayRouter()) {
            return result;
        }

        List<FreeNodeVO> freeNodeList = collectFreeNodes(firstNode, taskModel, startNodeBpmProperties.getCustGatewayRouter());

        //设置自由选择节点
        result.setFreeNodeList(freeNodeList);

        // 根节点的唯一下级是包容网关时设置成多选
        if (firstNode.getOutcomeNodes().size() == 1 && firstNode.getOutcomeNodes().get(0).getType() == NodeType.INCLUSIVEGATEWAY) {
            result.setMultiple(true);
        }

        return result;
    }

    /**
     * Sets ActionContext without restoring it; getFreeSelectNodes pops it afterwards, and any
     * other caller must restore the depth itself. The task is passed into the model, so
     * fillBizData picks node-level permission.
     */
    public List<FreeNodeVO> findFreeNodes(BpmTask task, BpmNodeDef nodeDef, boolean freeSelectNode, TaskActionDTO taskActionDTO) {
        BpmInstance instance = bpmInstanceManager.getById(task.getInstId());
        BpmProcessDef processDef = bpmProcessDefManager.getProcessDef(task.getDefId());

        TaskActionModel taskModel = new TaskActionModel(ActionType.AGREE.getKey(), task, instance, processDef);
        fillBizData(taskModel, taskActionDTO.getData());

        ActionCmd<TaskActionModel> cmd = new ActionCmd<>();
        cmd.setActionName(taskModel.getActionName());
        cmd.setActionModel(taskModel);
        cmd.setPresetVariable(taskActionDTO.getPresetVariable());
        ActionContext.setActionModel(cmd);

        return collectFreeNodes(nodeDef, taskModel, freeSelectNode);
    }

    /**
     * Starts with the user-task, end and call-activity targets reached from the outcome nodes.
     * When route choice is off and the first outgoing node is an exclusive or inclusive gateway,
     * that list is replaced entirely by the gateway's branch nodes. This needs at least one
     * outgoing node, or get(0) fails.
     */
    private List<FreeNodeVO> collectFreeNodes(BpmNodeDef nodeDef, TaskActionModel taskModel, boolean freeSelectNode) {
        List<FreeNodeVO> freeNodeList = new ArrayList<>();
        for (BpmNodeDef node : nodeDef.getTargetNodesFromOutcomeNodes(NodeType.USERTASK, NodeType.END, NodeType.CALLACTIVITY)) {
            FreeNodeVO freeNode = toFreeNodeVO(node, taskModel);
            freeNodeList.add(freeNode);
        }
        if (!freeSelectNode) {
            List<FreeNodeVO> gateWayNode = new ArrayList<>();
            //非自由选择节点要获取下级节点的前置兄弟排他网关下的节点可以选择
            BpmNodeDef outNode = nodeDef.getOutcomeNodes().get(0);
            if (outNode.getType() == NodeType.EXCLUSIVEGATEWAY || outNode.getType() == NodeType.INCLUSIVEGATEWAY) {
                collectGateWayNodes(gateWayNode, (BpmGateWay) outNode, taskModel);
                freeNodeList = gateWayNode;
            }
        }
        return freeNodeList;
    }

    /**
     * Recurses through nested exclusive gateways only; any other node, including an inclusive
     * gateway, is added as it is. Results go into the caller's list and duplicates are kept.
     */
    private void collectGateWayNodes(List<FreeNodeVO> freeNodeList, BpmGateWay gateNode, TaskActionModel taskModel) {
        List<BpmNodeDef> nodes = gateNode.preOutGoingNodes();
        nodes.forEach(node -> {
            if (node.getType() == NodeType.EXCLUSIVEGATEWAY) {
                collectGateWayNodes(freeNodeList, (BpmGateWay) node, taskModel);
            } else {
                freeNodeList.add(toFreeNodeVO(node, taskModel));
            }
        });
    }

    /**
     * A failing candidate computation leaves identityList unset but still returns the node, so one
     * bad node does not fail the whole lookup.
     */
    private FreeNodeVO toFreeNodeVO(BpmNodeDef nodeDef, TaskActionModel taskModel) {
        FreeNodeVO freeNode = new FreeNodeVO();
        freeNode.setNodeKey(nodeDef.getNodeKey());
        freeNode.setName(nodeDef.getName());

        // 候选人计算异常时只记录日志
        try {
            freeNode.setIdentityList(freeSelectCandidateService.getOptionalCandidates(nodeDef, taskModel));
        } catch (Exception e) {
            LOGGER.error("自由选择候选人计算异常：" + ExceptionUtil.getMessage(e));
        }
        return freeNode;
    }

    /*
     * 填充表单数据
     *
     */
    public void fillBizData(ActionModel actionModel, Map<String, Object> data) {
        BpmInstance instance = actionModel.getBpmInstance();
        BpmProcessDef def = actionModel.getBpmProcessDef();


        List<BpmBizModel> dataModels = new ArrayList<BpmBizModel>();
        dataModels.addAll(def.getBizModeList());

        // 子流程时，加载父业务数据
        if (StrUtil.isNotEmpty(instance.getParentId())) {
            BpmInstance pInstance = bpmInstanceManager.getById(instance.getParentId());
            if (pInstance != null) {
                BpmProcessDef parentDef = bpmProcessDefManager.getProcessDef(pInstance.getDefId());
                dataModels.addAll(parentDef.getBizModeList());
            }
        }

        // 设置权限信息 权限信息为 流程定义key + 节点key + keyType
        String defKey = def.getBpmDefinition().getKey();
        BizPermissionType permissionType = null;
        String permissionValue = null;
        // A TaskActionModel without a task counts as the start case, so the start event's form
        // decides the permission.
        if (actionModel instanceof TaskActionModel && ((TaskActionModel) actionModel).getBpmTask() != null) {
            TaskActionModel taskModel = (TaskActionModel) actionModel;
            if (ObjectUtil.isNotNull(taskModel.getNodeDef().getNodeForm()) && !taskModel.getNodeDef().getNodeForm().isFormEmpty()) {
                permissionType = BizPermissionType.FLOW_NODE;
                permissionValue = defKey + "-" + taskModel.getBpmTask().getNodeKey() + "-default";
            }
        } else {
            if (!def.getStartEvent().getNodeForm().isFormEmpty()) {
                permissionType = BizPermissionType.FLOW_NODE;
                permissionValue = defKey + "-" + def.getStartEvent().getNodeKey() + "-default";
            }
        }
        if (permissionValue == null && !def.getDefaultForm().isFormEmpty()) {
            permissionType = BizPermissionType.FLOW;
            permissionValue = defKey + "-default";
        }

        // The map is replaced on each call, so earlier entries are dropped. data must not be null,
        // and codes absent from it are skipped.
        actionModel.setBizDataMap(MapUtil.newHashMap());
        for (BpmBizModel dataModel : dataModels) {
            String boCode = dataModel.getCode();
            if (data.containsKey(boCode)) {
                IBizObject bo = bizObjectService.getFillObject(boCode);
                // Each value must be a Map; anything else throws ClassCastException. When a code
                // appears in both definitions, the later conversion overwrites the earlier one.
                Map<String, Object> boData = (Map<String, Object>) data.get(boCode);

                IBizData bizData = bizFormService.fromBoData(boData, bo.getRel(), permissionType, permissionValue);
                actionModel.getBizDataMap().put(boCode, bizData);
            }
        }
    }

}
