/*
 * Covers BpmInstanceServiceImpl: getInstanceBusData for each InstanceDataType, the task and view
 * variants, opinion lists and flow images. Tests first start leave instances or save a draft, then
 * call through dto(). dto() always fills defKey from the shared key, client pc and readonly true,
 * while type and id vary per case. Permission checks run after logging in as another user. The
 * flow-image tests first finish an instance or deploy a call-activity parent.
 */
package com.vellalin.bpm.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.vellalin.base.common.utils.ThreadMapUtil;
import com.vellalin.bpm.core.dto.GetBpmInstanceDataDTO;
import com.vellalin.bpm.core.dto.GetBpmInstanceDataDTO.InstanceDataType;
import com.vellalin.bpm.core.dto.GetFlowImageDTO;
import com.vellalin.bpm.core.dto.GetOpinionDTO;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.service.impl.BpmInstanceServiceImpl;
import com.vellalin.bpm.core.vo.FlowImageInfoVO;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.data.BpmTaskBusData;
import com.vellalin.bpm.engine.data.DefaultBpmBusData;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class InstanceDataTest extends DataTestBase {
    @Autowired
    BpmInstanceServiceImpl instanceService;

    @Test
    void instanceDataOfEachKindOnDraftAndRunningInstance() {
        BpmInstance running = startLeave(5);
        // The draft action is given a defKey and data but no task, and creates an instance in
        // draft status; its id is read back from the action model.
        ActionCmd<ActionModel> draft = cmd("draft");
        draft.setDefKey(key);
        draft.setData(Map.of("leave", Map.of("days", 9)));
        execute(draft);
        String draftId = draft.getActionModel().getBpmInstance().getId();

        // DRAFT_START reloads the draft with the start-node buttons.
        DefaultBpmBusData draftData = data(InstanceDataType.DRAFT_START, draftId);
        assertThat(draftData.getBpmInstance().getStatus()).isEqualTo("draft");
        assertThat(actions(draftData.getButtonList())).containsExactly("start", "draft");
        // START_FLOW with a null id gives a fresh start view with no instance.
        assertThat(data(InstanceDataType.START_FLOW, null).getBpmInstance()).isNull();
        // APPLY_DETAIL shows the instance buttons of the running instance.
        assertThat(actions(data(InstanceDataType.APPLY_DETAIL, running.getId()).getButtonList())).containsExactly("flowImage", "manualEnd");
        // BIZ_DETAIL takes the business id, whereas INSTANCE_DETAIL on the next line takes the
        // instance id.
        assertThat(data(InstanceDataType.BIZ_DETAIL, running.getBizId()).getBpmInstance().getId()).isEqualTo(running.getId());
        assertThat(data(InstanceDataType.INSTANCE_DETAIL, running.getId()).getBpmInstance().getId()).isEqualTo(running.getId());
        String opinionId = jdbc.queryForObject("select id from bpm_task_opinion where inst_id = ? and status = 'start'", String.class, running.getId());
        // OPINION_DETAIL takes an opinion id and returns task data for that opinion's node.
        assertThat(((BpmTaskBusData) data(InstanceDataType.OPINION_DETAIL, opinionId)).getBpmTask().getNodeKey()).isEqualTo("start");

        GetBpmInstanceDataDTO dto = dto(null, running.getBizId());
        dto.setDefId(defId);
        // Without a type, the task variant finds the instance from the business id and defId.
        assertThat(instanceService.getInstanceBusDataForTask(dto).getBpmInstance().getId()).isEqualTo(running.getId());
        dto.setId("none");
        // An unknown id gives data without an instance instead of an error.
        assertThat(instanceService.getInstanceBusDataForTask(dto).getBpmInstance()).isNull();
        GetBpmInstanceDataDTO view = dto(InstanceDataType.INSTANCE_DETAIL, running.getId());
        view.setDefId(defId);
        assertThat(actions(instanceService.getInstanceBusDataForView(view).getButtonList())).containsExactly("flowImage", "manualEnd");

        login("3");
        // User 3 is neither the creator of the draft nor the applicant, so both views are refused.
        assertThat(code(() -> data(InstanceDataType.DRAFT_START, draftId))).isEqualTo("bpm_noOperationPermission");
        assertThat(code(() -> data(InstanceDataType.APPLY_DETAIL, running.getId()))).isEqualTo("bpm_noOperationPermission");
        GetBpmInstanceDataDTO applyView = dto(InstanceDataType.APPLY_DETAIL, running.getId());
        assertThat(code(() -> instanceService.getInstanceBusDataForView(applyView))).isEqualTo("bpm_noOperationPermission");
        // No skipValidate flag is left in the thread map after these calls, even after the refused
        // ones.
        assertThat(ThreadMapUtil.get("skipValidate")).isNull();
    }

    @Test
    void instanceDataForTaskIsTheTaskOfItsCandidateAndTheViewForOthers() {
        BpmInstance running = startLeave(5);
        GetBpmInstanceDataDTO dto = dto(null, running.getBizId());
        dto.setDefId(defId);
        login("3");
        // As the userTask1 assignee, user 3 gets the task itself with its buttons.
        BpmTaskBusData candidate = (BpmTaskBusData) instanceService.getInstanceBusDataForTask(dto);
        assertThat(candidate.getBpmTask().getNodeKey()).isEqualTo("userTask1");
        assertThat(actions(candidate.getButtonList())).containsExactly("agree", "nodeExplain");

        login("4");
        // User 4 gets the same result type but with no task, and the instance buttons instead.
        BpmTaskBusData other = (BpmTaskBusData) instanceService.getInstanceBusDataForTask(dto);
        assertThat(other.getBpmTask()).isNull();
        assertThat(actions(other.getButtonList())).containsExactly("flowImage", "manualEnd");
    }

    @Test
    void opinionsAndFlowImageOfAFinishedInstance() {
        // With 1 day the gateway takes the branch to end, so agreeing on userTask1 finishes the
        // instance.
        BpmInstance instance = startLeave(1);
        String taskId = tasks(instance.getId()).get(0).getId();
        login("3");
        ActionCmd<?> agree = cmd("agree");
        agree.setTaskId(taskId);
        execute(agree);

        // Opinions come in process order: start, the agree on userTask1, then end.
        assertThat(instanceService.getOpinionsByInstId(instance.getId())).extracting(BpmTaskOpinion::getStatus).containsExactly("start", "agree", "end");
        GetOpinionDTO opinionDTO = new GetOpinionDTO();
        opinionDTO.setInstanceId(instance.getId());
        opinionDTO.setTaskId(taskId);
        assertThat(instanceService.getOpinions(opinionDTO)).extracting(BpmTaskOpinion::getTaskDefKey).contains("userTask1");

        GetFlowImageDTO imageDTO = new GetFlowImageDTO();
        imageDTO.setInstanceId(instance.getId());
        imageDTO.setTaskId(taskId);
        FlowImageInfoVO image = instanceService.getFlowImage(imageDTO);
        // getType gives the BPMN element type of a node, while getImagType gives the kind of
        // gateway.
        assertThat(image.getNodeMap().get("userTask1").getX()).isEqualTo(80);
        assertThat(image.getNodeMap().get("userTask1").getType()).isEqualTo("UserTask");
        assertThat(image.getNodeMap().get("gateway1").getImagType()).isEqualTo("exclusiveGateway");
        // The opinion map is keyed by node; userTask1 was approved by user 3.
        assertThat(image.getOpinionMap().get("userTask1")).extracting(BpmTaskOpinion::getApprover).containsExactly("3");
        // Stacks are matched by their taskDefKey property and include userTask1 and end.
        assertThat(image.getStacks()).extracting("taskDefKey").contains("userTask1", "end");
    }

    @Test
    void flowImageShowsTheSubInstancesOfACallActivity() {
        login("2");
        String subKey = uniqueKey("sub");
        String parentKey = uniqueKey("parent");
        // The sub-process is deployed first so that the parent's calledElement, rewritten from sub
        // to subKey, points at a real definition.
        deploy("sub", subKey, "{}");
        GetFlowImageDTO byDef = new GetFlowImageDTO();
        byDef.setDefId(deploy("parent", parentKey, "{}", "calledElement=\"sub\"", "calledElement=\"" + subKey + "\""));
        // With only a definition id, the callSub node resolves its sub definition.
        assertThat(instanceService.getFlowImage(byDef).getNodeMap().get("callSub").getSubDefinition().getKey()).isEqualTo(subKey);

        GetFlowImageDTO byInstance = new GetFlowImageDTO();
        byInstance.setInstanceId(start(parentKey, null, users("subTask", "3")).getId());
        // With an instance id, the callSub node lists the sub instances started from it.
        assertThat(instanceService.getFlowImage(byInstance).getNodeMap().get("callSub").getSubInstanceList())
                .extracting(BpmInstance::getDefKey).containsExactly(subKey);
    }

    private DefaultBpmBusData data(InstanceDataType type, String id) {
        // Always read as readonly pc data for the shared key; only type and id change.
        return instanceService.getInstanceBusData(dto(type, id));
    }

    /**
     * id holds an instance, business, opinion or draft id depending on type.
     */
    private GetBpmInstanceDataDTO dto(InstanceDataType type, String id) {
        GetBpmInstanceDataDTO dto = new GetBpmInstanceDataDTO();
        dto.setInstanceDataType(type);
        dto.setId(id);
        dto.setDefKey(key);
        dto.setFormClient("pc");
        dto.setReadonly(true);
        return dto;
    }
}
