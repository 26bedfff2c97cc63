/*
 * Drives the BPM engine end to end through its action commands and checks the effects in the
 * instance, task, opinion, stack and engine tables and in the recorded application events. Each
 * test logs in a user, deploys a definition under a fresh key so tests share no process state, and
 * then starts or drafts an instance. The private helpers wrap the shared leave definition,
 * single-column queries and the agree action. Assertions read rows straight through JDBC, so they
 * depend on the table and column names written here. The timer tests poll up to 60 times at 500
 * ms, about 30 seconds, for asynchronous jobs.
 */
package com.vellalin.bpm.instance;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.bpm.BpmTestSupport;
import com.vellalin.bpm.act.api.ActService;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.core.dto.GetFlowImageDTO;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.event.InstanceEndEvent;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.core.service.BpmInstanceDataService;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.event.BpmExclusiveGatewayCreateEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ActivitiEngineAgenda;
import org.activiti.engine.impl.context.Context;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

/**
 * Recorded events let tests inspect what was published; tests call events.clear() before the step
 * under test so events from earlier steps cannot satisfy the assertions.
 */
@RecordApplicationEvents
class InstanceActionTest extends BpmTestSupport {

    /**
     * In these leave settings the subject rule fills leave.days into the title: 5 days gives 请假5天,
     * and a draft with no data gives 请假天. The default inner form binds the leave business object,
     * and userTask2 is assigned to account wangwu.
     */
    static final String LEAVE_SETTINGS = "{\"subjectRule\":\"请假{leave.days}天\",\"bizModeList\":[{\"code\":\"leave\",\"name\":\"请假\"}],"
            + "\"defaultForm\":{\"type\":\"inner\",\"pcCode\":\"leaveForm\",\"pcName\":\"请假表单\",\"boCode\":\"leave\"},"
            + "\"nodeMap\":{\"userTask2\":{\"nodeUser\":[{\"type\":\"user\",\"users\":[{\"account\":\"wangwu\"}]}]}}}";

    @Autowired
    BpmInstanceDataService instanceDataService;
    @Autowired
    ApplicationEvents events;
    @Autowired
    ActService actService;
    @Autowired
    BpmDefinitionManager definitionManager;
    @Autowired
    BpmProcessDefManager processDefManager;

    /**
     * Logs in as user 2, deploys the leave settings under a unique key and starts with leave.days
     * set and user 3 chosen for userTask1.
     */
    private BpmInstance startLeave(int days) {
        login("2");
        String key = uniqueKey("leave");
        deploy("leave", key, LEAVE_SETTINGS);
        return start(key, Map.of("leave", Map.of("days", days)), users("userTask1", "3"));
    }

    /**
     * Binds the instance id as the single parameter and returns the first column as strings, in
     * whatever order the SQL asks for.
     */
    private List<String> column(String sql, String instId) {
        return jdbc.queryForList(sql, String.class, instId);
    }

    /**
     * Builds an agree command for the given task and executes it, which completes the task and
     * moves the process on.
     */
    private void agree(String taskId) {
        ActionCmd<ActionModel> agree = cmd("agree");
        agree.setTaskId(taskId);
        execute(agree);
    }

    /**
     * Start must leave a running instance linked to an engine instance, with its title rendered
     * from the business data and user 2 as creator. Only userTask1 is open, a start opinion is
     * followed by an awaiting_check opinion for the open task, and both the start flow and
     * userTask1 are on the stack.
     */
    @Test
    void startWritesRunningInstanceWithTitleOpinionAndStack() {
        BpmInstance instance = startLeave(5);

        assertThat(instance.getStatus()).isEqualTo("running");
        assertThat(instance.getActInstId()).isNotEmpty();
        assertThat(instance.getTitle()).isEqualTo("请假5天");
        assertThat(instance.getCreateBy()).isEqualTo("2");
        assertThat(tasks(instance.getId())).extracting("nodeKey").containsExactly("userTask1");
        assertThat(column("select status from bpm_task_opinion where inst_id = ? order by id", instance.getId()))
                .containsExactly("start", "awaiting_check");
        assertThat(column("select task_def_key from bpm_task_stack where inst_id = ? order by id", instance.getId()))
                .contains("flow1", "userTask1");
    }

    /**
     * An unknown definition key is rejected as a BusinessException carrying DEF_LOST; the code is
     * compared, not the message.
     */
    @Test
    void startOfUnknownKeyFailsWithDefLost() {
        login("2");
        ActionCmd<ActionModel> cmd = cmd("start");
        cmd.setDefKey("noSuchKey");
        assertThatThrownBy(() -> execute(cmd)).isInstanceOfSatisfying(BusinessException.class,
                e -> assertThat(e.getBaseCode().getCode()).isEqualTo(BpmStatusCode.DEF_LOST.getCode()));
    }

    /**
     * A draft writes an instance row with no engine instance and with the title rendered from
     * empty data. Starting with that instance id reuses the same row, and a second draft of the
     * now running instance fails with INST_DRAFT_REPETITION.
     */
    @Test
    void draftThenStartUsesTheSameRowAndDraftOfStartedFails() {
        login("2");
        String key = uniqueKey("leave");
        deploy("leave", key, LEAVE_SETTINGS);
        ActionCmd<ActionModel> draft = cmd("draft");
        draft.setDefKey(key);
        execute(draft);
        // The instance the draft created is read from the command's action model after execution.
        String instanceId = draft.getActionModel().getBpmInstance().getId();
        BpmInstance stored = bpmInstanceManager.getById(instanceId);
        assertThat(stored.getStatus()).isEqualTo("draft");
        assertThat(stored.getActInstId()).isNull();
        assertThat(stored.getTitle()).isEqualTo("请假天");

        ActionCmd<ActionModel> start = cmd("start");
        start.setInstanceId(instanceId);
        start.setIdentityMap(users("userTask1", "3"));
        execute(start);
        assertThat(bpmInstanceManager.getById(instanceId).getStatus()).isEqualTo("running");

        ActionCmd<ActionModel> again = cmd("draft");
        again.setInstanceId(instanceId);
        assertThatThrownBy(() -> execute(again)).isInstanceOfSatisfying(BusinessException.class,
                e -> assertThat(e.getBaseCode().getCode()).isEqualTo(BpmStatusCode.INST_DRAFT_REPETITION.getCode()));
    }

    @Test
    void manualEndEndsEngineInstanceOpinionsAndTasksThenRefusesSecondEnd() {
        BpmInstance instance = startLeave(5);
        // Drops the events from start so that only the manual end can satisfy the InstanceEndEvent
        // check below.
        events.clear();
        ActionCmd<ActionModel> end = cmd("manualEnd");
        end.setInstanceId(instance.getId());
        end.setOpinion("不用了");
        execute(end);

        // The ended instance must have status manualEnd, an end time and a duration, no tasks or
        // identity links, one manual_end opinion holding the given text, and no engine executions
        // left.
        BpmInstance ended = bpmInstanceManager.getById(instance.getId());
        assertThat(ended.getStatus()).isEqualTo("manualEnd");
        assertThat(ended.getEndTime()).isNotNull();
        assertThat(ended.getDurationMs()).isNotNull();
        assertThat(tasks(instance.getId())).isEmpty();
        assertThat(column("select task_id from bpm_task_identitylink where inst_id = ?", instance.getId())).isEmpty();
        assertThat(column("select opinion from bpm_task_opinion where inst_id = ? and status = 'manual_end'", instance.getId())).containsExactly("不用了");
        assertThat(jdbc.queryForObject("select count(*) from act_ru_execution where proc_inst_id_ = ?", Integer.class, instance.getActInstId())).isZero();
        assertThat(events.stream(InstanceEndEvent.class)).isNotEmpty();

        // A second manual end of the same instance fails with INSTANCE_NOT_RUNNING.
        ActionCmd<ActionModel> again = cmd("manualEnd");
        again.setInstanceId(instance.getId());
        assertThatThrownBy(() -> execute(again)).isInstanceOfSatisfying(BusinessException.class,
                e -> assertThat(e.getBaseCode().getCode()).isEqualTo(BpmStatusCode.INSTANCE_NOT_RUNNING.getCode()));
    }

    /**
     * With 5 days the gateway after userTask1 leads to userTask2 and publishes a gateway event.
     * With 2 days the instance completes at once on agree, gets an end time and duration, and gets
     * one stack entry for the end node.
     */
    @Test
    void gatewayChoosesBranchFromBusinessDataAndEngineEndCompletesInstance() {
        // Cleared before both starts, so the gateway event must come from this test's instances.
        events.clear();
        BpmInstance longLeave = startLeave(5);
        agree(tasks(longLeave.getId()).get(0).getId());
        assertThat(tasks(longLeave.getId())).extracting("nodeKey").containsExactly("userTask2");
        assertThat(events.stream(BpmExclusiveGatewayCreateEvent.class)).isNotEmpty();

        BpmInstance shortLeave = startLeave(2);
        agree(tasks(shortLeave.getId()).get(0).getId());
        BpmInstance completed = bpmInstanceManager.getById(shortLeave.getId());
        assertThat(completed.getStatus()).isEqualTo("completed");
        assertThat(completed.getEndTime()).isNotNull();
        assertThat(completed.getDurationMs()).isNotNull();
        assertThat(column("select node_type from bpm_task_stack where inst_id = ? and task_def_key = 'end'", shortLeave.getId())).containsExactly("end");
    }

    /**
     * Deleting the instance's business relation rows leaves the gateway condition without its
     * business data, so the agree fails with GATEWAY_ERROR instead of routing.
     */
    @Test
    void gatewayScriptErrorFailsWithGatewayError() {
        BpmInstance instance = startLeave(5);
        jdbc.update("delete from bpm_biz_relation where inst_id = ?", instance.getId());
        String taskId = tasks(instance.getId()).get(0).getId();
        assertThatThrownBy(() -> agree(taskId)).isInstanceOfSatisfying(BusinessException.class,
                e -> assertThat(e.getBaseCode().getCode()).isEqualTo(BpmStatusCode.GATEWAY_ERROR.getCode()));
    }

    /**
     * The service definition runs straight through on start, so the returned instance is already
     * completed. The service task writes a success opinion, and its stack entry becomes the parent
     * of the following flow2 entry.
     */
    @Test
    void serviceTaskWritesSuccessOpinionAndStack() {
        login("2");
        String key = uniqueKey("service");
        deploy("service", key, "{}");
        BpmInstance instance = start(key, null, null);

        assertThat(instance.getStatus()).isEqualTo("completed");
        assertThat(column("select status from bpm_task_opinion where inst_id = ? and task_def_key = 'serviceTask1'", instance.getId())).containsExactly("success");
        List<String> serviceStack = column("select id from bpm_task_stack where inst_id = ? and task_def_key = 'serviceTask1'", instance.getId());
        // Comparing the two lists checks both that flow2 has as many entries as serviceTask1 and
        // that each one hangs under serviceTask1's entry.
        assertThat(column("select parent_id from bpm_task_stack where inst_id = ? and task_def_key = 'flow2'", instance.getId())).isEqualTo(serviceStack);
    }

    @Test
    void callActivityStartsSubInstanceListedByFlowImage() {
        login("2");
        String subKey = uniqueKey("sub");
        String parentKey = uniqueKey("parent");
        deploy("sub", subKey, "{\"nodeMap\":{\"subTask\":{\"nodeUser\":[{\"type\":\"user\",\"users\":[{\"account\":\"lisi\"}]}]}}}");
        // The last two arguments swap calledElement="sub" for the unique sub key, so the call
        // activity targets the sub definition deployed by this test.
        deploy("parent", parentKey, "{}", "calledElement=\"sub\"", "calledElement=\"" + subKey + "\"");
        BpmInstance parent = start(parentKey, null, null);

        List<BpmInstance> subs = bpmInstanceManager.getByParentId(parent.getId());
        assertThat(subs).singleElement().satisfies(sub -> {
            assertThat(sub.getSuperTaskDefKey()).isEqualTo("callSub");
            assertThat(sub.getStatus()).isEqualTo("running");
            assertThat(sub.getDefKey()).isEqualTo(subKey);
            assertThat(tasks(sub.getId())).extracting("nodeKey").containsExactly("subTask");
            // Every sequence-flow entry in the sub instance's stack carries action name start,
            // because nothing but its own start has moved it so far.
            assertThat(column("select distinct action_name from bpm_task_stack where inst_id = ? and node_type = 'sequenceFlow'", sub.getId())).containsExactly("start");
        });
        // The parent's flow image lists the sub instance under the callSub node.
        GetFlowImageDTO dto = new GetFlowImageDTO();
        dto.setInstanceId(parent.getId());
        assertThat(instanceDataService.getFlowImage(dto).getNodeMap().get("callSub").getSubInstanceList())
                .extracting("id").containsExactly(subs.get(0).getId());

        // Agreeing the only sub task completes the sub instance, which lets the call activity
        // finish and completes the parent too.
        agree(tasks(subs.get(0).getId()).get(0).getId());
        assertThat(bpmInstanceManager.getById(subs.get(0).getId()).getStatus()).isEqualTo("completed");
        assertThat(bpmInstanceManager.getById(parent.getId()).getStatus()).isEqualTo("completed");
    }

    /**
     * Loading a definition inside an engine command must not disturb operations already planned on
     * the agenda. Both planned operations still run, in planning order, after the load.
     */
    @Test
    void definitionLoadedInsideACommandKeepsThePendingOperationsInOrder() {
        login("2");
        String defId = deploy("service", uniqueKey("service"), "{}");
        // With the cache entry removed, getProcessDef has to load the definition again inside the
        // command.
        definitionManager.clearBpmnModelCache(defId);
        List<String> order = new ArrayList<>();
        actService.runInCommandContext(() -> {
            ActivitiEngineAgenda agenda = Context.getCommandContext().getAgenda();
            agenda.planOperation(() -> order.add("first"));
            agenda.planOperation(() -> order.add("second"));
            processDefManager.getProcessDef(defId);
        });
        assertThat(order).containsExactly("first", "second");
    }

    /**
     * The timer definition starts by itself. The test polls for an instance of this definition
     * created by user 0 and expects exactly one, already completed.
     */
    @Test
    void timerStartCreatesInstanceOfTheAutomaticUser() throws InterruptedException {
        login("2");
        String key = uniqueKey("timer");
        String defId = deploy("timer", key, "{}");
        // Starts empty so the loop runs at least once and stops as soon as a row appears.
        List<String> statuses = List.of();
        for (int i = 0; i < 60 && statuses.isEmpty(); i++) {
            Thread.sleep(500);
            statuses = jdbc.queryForList("select status from bpm_instance where def_id = ? and create_by = '0'", String.class, defId);
        }
        assertThat(statuses).containsExactly("completed");
    }

    /**
     * When the boundary timer fires, the legal task has no identity links left, it has a cancelled
     * opinion with the timer text, and the stack entry for escalate carries taskCancelled.
     * Agreeing escalate then completes the instance with no tasks left.
     */
    @Test
    void boundaryTimerCancelsTheTaskWithTheBookkeepingOfAnEndedTask() throws InterruptedException {
        login("2");
        String key = uniqueKey("boundary");
        deploy("boundary", key, "{\"nodeMap\":{\"escalate\":{\"nodeUser\":[{\"type\":\"user\",\"users\":[{\"account\":\"wangwu\"}]}]}}}");
        // Users 2 and 3 are the candidates for the legal task whose cancellation is checked.
        BpmInstance instance = start(key, null, users("legal", "2", "3"));
        // Kept so the cancelled task's links and opinion can be checked after it is gone from the
        // task list.
        String legal = tasks(instance.getId()).get(0).getId();
        List<String> nodes = List.of();
        for (int i = 0; i < 60 && !nodes.contains("escalate"); i++) {
            Thread.sleep(500);
            nodes = tasks(instance.getId()).stream().map(BpmTask::getNodeKey).collect(java.util.stream.Collectors.toList());
        }
        assertThat(nodes).containsExactly("escalate");
        assertThat(column("select identity from bpm_task_identitylink where task_id = ?", legal)).isEmpty();
        // The map keys are the upper-case column labels returned by the database.
        assertThat(jdbc.queryForMap("select status, opinion from bpm_task_opinion where task_id = ?", legal))
                .containsEntry("STATUS", "cancelled").containsEntry("OPINION", "任务进入定时事件");
        assertThat(column("select action_name from bpm_task_stack where inst_id = ? and task_def_key = 'escalate'", instance.getId())).containsExactly("taskCancelled");

        agree(tasks(instance.getId()).get(0).getId());
        assertThat(bpmInstanceManager.getById(instance.getId()).getStatus()).isEqualTo("completed");
        assertThat(tasks(instance.getId())).isEmpty();
    }
}
