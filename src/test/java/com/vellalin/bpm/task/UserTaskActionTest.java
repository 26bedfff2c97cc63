/*
 * Exercises the user-task side of the leave process end to end: task creation, agree and oppose,
 * recycle, going back, child-task cleanup, permission checks, designation, and the free-select
 * node lists. Each test deploys its own copy of the leave model under a unique key with SETTINGS.
 * It starts the model as user 2, with user 3 as the userTask1 candidate, and then acts through
 * ActionCmd objects built by act, which logs in the acting user first. Outcomes are read through
 * the managers and also by plain SQL on bpm_task, bpm_task_identitylink, bpm_task_opinion and
 * bpm_task_stack, so these tests also fix those table and column names. The last test checks that
 * ActionContext is empty after each kind of command, so that no state carries from one command
 * into the next.
 */
package com.vellalin.bpm.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.BpmTestSupport;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.core.dto.action.TaskActionDTO;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.service.BpmFreeSelectService;
import com.vellalin.bpm.core.vo.FreeSelectNodeVO;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * User tasks: their bookkeeping on the engine's task events and the task actions.
 */
class UserTaskActionTest extends BpmTestSupport {
    /**
     * Only userTask2 has a configured candidate, a single user account, and the tests expect it to
     * resolve to user id 4, so second-node links and actions use 4. userTask1 has none, so its
     * candidates must come from the identity map given at start or with the action.
     */
    private static final String SETTINGS = "{\"bizModeList\":[{\"code\":\"leave\"}],\"defaultForm\":{\"type\":\"inner\",\"pcCode\":\"leaveForm\",\"boCode\":\"leave\"},"
            + "\"nodeMap\":{\"userTask2\":{\"nodeUser\":[{\"type\":\"user\",\"users\":[{\"account\":\"wangwu\"}]}]}}}";

    /**
     * Used to designate a task to another user, to undo that, and to list the nodes a user may
     * pick next.
     */
    @Autowired
    BpmFreeSelectService freeSelectService;

    /**
     * A fresh key per call keeps tests from seeing each other's definitions and versions. days is
     * the leave form value: with 5 the tests expect agreeing at userTask1 to lead to userTask2,
     * while the test that starts with 2 reaches userTask2 through a preset destination.
     */
    private BpmInstance startLeave(int days) {
        login("2");
        String key = uniqueKey("leave");
        deploy("leave", key, SETTINGS);
        return start(key, Map.of("leave", Map.of("days", days)), users("userTask1", "3"));
    }

    /**
     * Fails the test unless tasks() gives exactly one task for the instance, so each call also
     * asserts that no extra or leftover task exists at that point.
     */
    private BpmTask onlyTask(BpmInstance instance) {
        List<BpmTask> tasks = tasks(instance.getId());
        assertThat(tasks).hasSize(1);
        return tasks.get(0);
    }

    /**
     * The login must come before cmd and execute, since the action runs as the current user. The
     * opinion text is built from action and user, e.g. act("agree", first, "3") sets "agree by 3",
     * which the agree test reads back verbatim.
     */
    private ActionCmd<ActionModel> act(String action, BpmTask task, String userId) {
        login(userId);
        ActionCmd<ActionModel> cmd = cmd(action);
        cmd.setTaskId(task.getId());
        cmd.setOpinion(action + " by " + userId);
        return cmd;
    }

    /**
     * Ordering by identity makes containsExactly deterministic, e.g. "2:default" comes before
     * "3:lock" in the designation test.
     */
    private List<Map<String, Object>> links(String taskId) {
        return jdbc.queryForList("select identity, status from bpm_task_identitylink where task_id = ? order by identity", taskId);
    }

    /**
     * Spring's queryForMap throws unless exactly one row matches, so every call also asserts that
     * the task has exactly one opinion row.
     */
    private Map<String, Object> opinion(String taskId) {
        return jdbc.queryForMap("select approver, status, opinion, assign_info from bpm_task_opinion where task_id = ?", taskId);
    }

    @Test
    void taskCreatedRecordsTaskCandidatesOpinionAndStack() {
        BpmInstance instance = startLeave(5);
        BpmTask task = onlyTask(instance);
        assertThat(task.getStatus()).isEqualTo("normal");
        assertThat(task.getTaskType()).isEqualTo("userTask");
        assertThat(task.getAssigneeNames()).isNotNull();
        assertThat(links(task.getId())).extracting(l -> l.get("IDENTITY")).containsExactly("3");
        // APPROVER is still null because nobody has acted yet; the agree test shows it is filled
        // with the acting user once the task is handled.
        assertThat(opinion(task.getId())).containsEntry("STATUS", "awaiting_check").containsEntry("APPROVER", null);
        assertThat(jdbc.queryForList("select node_type from bpm_task_stack where task_id = ?", String.class, task.getId())).containsExactly("userTask");
    }

    @Test
    void taskWithoutCandidatesFailsWithNoTaskUser() {
        login("2");
        String key = uniqueKey("leave");
        deploy("leave", key, SETTINGS);
        // userTask1 has no configured nodeUser and the identity map is null, so no candidate
        // exists and the start itself fails with NO_TASK_USER.
        assertThatThrownBy(() -> start(key, Map.of("leave", Map.of("days", 5)), null)).isInstanceOfSatisfying(BusinessException.class,
                e -> assertThat(e.getBaseCode().getCode()).isEqualTo(BpmStatusCode.NO_TASK_USER.getCode()));
    }

    @Test
    void agreeCompletesTaskAndCreatesNextWithConfiguredCandidatesThenCompletesInstance() {
        BpmInstance instance = startLeave(5);
        BpmTask first = onlyTask(instance);
        execute(act("agree", first, "3"));

        assertThat(opinion(first.getId())).containsEntry("APPROVER", "3").containsEntry("STATUS", "agree").containsEntry("OPINION", "agree by 3");
        // The first task's identity links are gone once it is done, while its opinion row stays as
        // the record of the decision.
        assertThat(links(first.getId())).isEmpty();
        BpmTask second = onlyTask(instance);
        assertThat(second.getNodeKey()).isEqualTo("userTask2");
        // Candidate 4 comes from the nodeMap entry for userTask2 in SETTINGS, not from the start
        // call, which only named userTask1.
        assertThat(links(second.getId())).extracting(l -> l.get("IDENTITY")).containsExactly("4");

        execute(act("agree", second, "4"));
        assertThat(bpmInstanceManager.getById(instance.getId()).getStatus()).isEqualTo("completed");
    }

    @Test
    void opposeWritesOpposeOpinion() {
        BpmInstance instance = startLeave(5);
        BpmTask first = onlyTask(instance);
        execute(act("oppose", first, "3"));
        assertThat(opinion(first.getId())).containsEntry("STATUS", "oppose");
        // Opposing is expected to move on to userTask2 just as agreeing does; only the opinion
        // status differs.
        assertThat(onlyTask(instance).getNodeKey()).isEqualTo("userTask2");
    }

    @Test
    void unknownTaskFailsWithTaskNotFound() {
        // Nothing is deployed or started here. The command names a task id with no bpm_task row,
        // and the expected code is TASK_NOT_FOUND even though a user is logged in.
        login("3");
        ActionCmd<ActionModel> cmd = cmd("agree");
        cmd.setTaskId("noSuchTask");
        assertThatThrownBy(() -> execute(cmd)).isInstanceOfSatisfying(BusinessException.class,
                e -> assertThat(e.getBaseCode().getCode()).isEqualTo(BpmStatusCode.TASK_NOT_FOUND.getCode()));
    }

    @Test
    void presetDestinationJumpsOverTheGateway() {
        BpmInstance instance = startLeave(2);
        ActionCmd<ActionModel> agree = act("agree", onlyTask(instance), "3");
        agree.setPresetDestination("userTask2");
        execute(agree);
        assertThat(onlyTask(instance).getNodeKey()).isEqualTo("userTask2");
    }

    @Test
    void recycleGoesToTheDestinationOrEndsWithoutOne() {
        BpmInstance instance = startLeave(5);
        execute(act("agree", onlyTask(instance), "3"));
        ActionCmd<ActionModel> back = act("recycle", onlyTask(instance), "4");
        back.setPresetDestination("userTask1");
        // Going back to userTask1 needs this identity map because userTask1 has no configured
        // candidates; the context test below runs the same recycle without it and expects it to
        // fail.
        back.setIdentityMap(users("userTask1", "3"));
        execute(back);
        assertThat(onlyTask(instance).getNodeKey()).isEqualTo("userTask1");

        // Recycling at userTask1 with no preset destination ends the process: no task remains and
        // the instance is completed.
        execute(act("recycle", onlyTask(instance), "3"));
        assertThat(tasks(instance.getId())).isEmpty();
        assertThat(bpmInstanceManager.getById(instance.getId()).getStatus()).isEqualTo("completed");
    }

    @Test
    void backNodeReturnsToTheLastApproverOfThatNodeWithHistoryModel() {
        BpmInstance instance = startLeave(5);
        execute(act("agree", onlyTask(instance), "3"));
        BpmTask second = onlyTask(instance);
        // Setting back_node by SQL marks the second task as reached by going back from userTask1,
        // so agreeing returns there instead of moving forward.
        jdbc.update("update bpm_task set back_node = 'userTask1' where id = ?", second.getId());
        ActionCmd<ActionModel> agree = act("agree", second, "4");
        // backUserModel history picks the user who last handled userTask1, so the returned task
        // gets candidate 3 although this action carries no identity map and userTask1 has none
        // configured.
        agree.setExtendConf(JsonUtils.toJSONNode("{\"backUserModel\":\"history\"}"));
        execute(agree);
        BpmTask back = onlyTask(instance);
        assertThat(back.getNodeKey()).isEqualTo("userTask1");
        assertThat(links(back.getId())).extracting(l -> l.get("IDENTITY")).containsExactly("3");
    }

    @Test
    void agreeRecyclesTheTasksHangingUnderTheTask() {
        BpmInstance instance = startLeave(5);
        BpmTask first = onlyTask(instance);
        // A child task is inserted by hand with parent_id set to the first task, together with its
        // awaiting_check opinion; the "child-" and "op-" prefixes on the parent id keep the ids
        // unique per run.
        jdbc.update("insert into bpm_task (id, name, inst_id, node_key, def_id, parent_id, status) values ('child-" + first.getId() + "', '子任务', ?, 'userTask1', ?, ?, 'normal')",
                instance.getId(), first.getDefId(), first.getId());
        jdbc.update("insert into bpm_task_opinion (id, inst_id, task_id, task_def_key, status, create_time) values (?, ?, ?, 'userTask1', 'awaiting_check', current_timestamp)",
                "op-" + first.getId(), instance.getId(), "child-" + first.getId());
        // Agreeing the parent is expected to delete the child task row and mark the child's
        // opinion as recycle.
        execute(act("agree", first, "3"));
        assertThat(bpmTaskManager.getById("child-" + first.getId())).isNull();
        assertThat(opinion("child-" + first.getId())).containsEntry("STATUS", "recycle");
    }

    @Test
    void onlyCandidatesOrAdminsMayHandleTheTask() {
        BpmTask task = onlyTask(startLeave(5));
        login("4");
        // User 4 is a candidate only at userTask2, so the check at userTask1 throws NO_PERMISSION.
        // User 3 is the candidate and passes, and user 1 passes without being a candidate, which
        // the test name puts down to admin rights.
        assertThatThrownBy(() -> bpmTaskManager.checkUserPermission(task)).isInstanceOfSatisfying(BusinessException.class,
                e -> assertThat(e.getBaseCode().getCode()).isEqualTo(BpmStatusCode.NO_PERMISSION.getCode()));
        login("3");
        bpmTaskManager.checkUserPermission(task);
        login("1");
        bpmTaskManager.checkUserPermission(task);
    }

    @Test
    void designationLocksOtherCandidatesAndCanBeUndone() {
        BpmInstance instance = startLeave(5);
        BpmTask task = onlyTask(instance);
        freeSelectService.redirectTask(task.getId(), "2");

        // Designating to user 2 is expected to set status designate, add user 2 as a default link
        // and lock candidate 3 rather than delete its link; the rollback below turns that link
        // back to default.
        assertThat(bpmTaskManager.getById(task.getId()).getStatus()).isEqualTo("designate");
        assertThat(links(task.getId())).extracting(l -> l.get("IDENTITY") + ":" + l.get("STATUS")).containsExactly("2:default", "3:lock");
        // ASSIGN_INFO has the form type/name/id, here the user type with user 2's display name and
        // id.
        assertThat(opinion(task.getId())).containsEntry("ASSIGN_INFO", "user/张三/2");
        // Designating to an id that matches no user fails with a BusinessException.
        assertThatThrownBy(() -> freeSelectService.redirectTask(task.getId(), "nobody")).isInstanceOf(BusinessException.class);

        freeSelectService.rollbackTask(task.getId());
        BpmTask undone = bpmTaskManager.getById(task.getId());
        assertThat(undone.getStatus()).isEqualTo("normal");
        assertThat(links(task.getId())).extracting(l -> l.get("IDENTITY") + ":" + l.get("STATUS")).containsExactly("3:default");
        // After the undo the assignment names user 3 again; only the type prefix and the id are
        // checked, not the display name.
        assertThat(opinion(task.getId()).get("ASSIGN_INFO")).asString().startsWith("user/").endsWith("/3");
        // A second undo fails with BPM_NODE_NOT_SUPPORT_ACTION because the task is no longer in
        // the designate state.
        assertThatThrownBy(() -> freeSelectService.rollbackTask(task.getId())).isInstanceOfSatisfying(BusinessException.class,
                e -> assertThat(e.getBaseCode().getCode()).isEqualTo(BpmStatusCode.BPM_NODE_NOT_SUPPORT_ACTION.getCode()));
    }

    @Test
    void freeSelectNodesByTaskByDefinitionAndWithBackNode() {
        BpmInstance instance = startLeave(5);
        BpmTask task = onlyTask(instance);
        TaskActionDTO byTask = new TaskActionDTO();
        byTask.setTaskId(task.getId());
        byTask.setData(Map.of());
        FreeSelectNodeVO nodes = freeSelectService.getFreeSelectNodes(byTask);
        // Asked by task at userTask1, the next nodes are userTask2 and end, and userTask2 offers
        // its configured candidate 4.
        assertThat(nodes.getFreeNodeList()).extracting("nodeKey").containsExactly("userTask2", "end");
        assertThat(nodes.getFreeNodeList().iterator().next().getIdentityList()).extracting("id").containsExactly("4");

        TaskActionDTO byDef = new TaskActionDTO();
        byDef.setDefId(task.getDefId());
        byDef.setData(Map.of());
        // Asked by definition alone, with no task, the only choice is the first user task,
        // userTask1.
        assertThat(freeSelectService.getFreeSelectNodes(byDef).getFreeNodeList()).extracting("nodeKey").containsExactly("userTask1");

        jdbc.update("update bpm_task set back_node = 'userTask1' where id = ?", task.getId());
        // Once the task carries a back_node, the node user type is "no", so no user choice is
        // offered.
        assertThat(freeSelectService.getFreeSelectNodes(byTask).getNodeUserType()).isEqualTo("no");
    }

    @Test
    void manualEndFailedRecycleAndFreeSelectReadLeaveTheActionContextAsFound() {
        ActionCmd<ActionModel> end = cmd("manualEnd");
        end.setInstanceId(startLeave(5).getId());
        // Whether a command ends a process, fails or only reads, it must leave ActionContext empty
        // before the next start.
        execute(end);
        assertNextStartUsesItsOwnCandidates();

        BpmInstance instance = startLeave(5);
        execute(act("agree", onlyTask(instance), "3"));
        ActionCmd<ActionModel> back = act("recycle", onlyTask(instance), "4");
        back.setPresetDestination("userTask1");
        // Without an identity map the recycle to userTask1 fails, since that node has no
        // configured candidates; the BusinessException arrives wrapped, so only the root cause is
        // checked.
        assertThatThrownBy(() -> execute(back)).hasRootCauseInstanceOf(BusinessException.class);
        assertNextStartUsesItsOwnCandidates();

        TaskActionDTO byTask = new TaskActionDTO();
        // The failed recycle must leave the userTask2 task in place, because onlyTask requires
        // exactly one.
        byTask.setTaskId(onlyTask(instance).getId());
        byTask.setData(Map.of());
        freeSelectService.getFreeSelectNodes(byTask);
        assertNextStartUsesItsOwnCandidates();
    }

    /**
     * Checks the context both before and after a full start. In between, the new task's links must
     * be exactly user 3 from that start's own identity map, not identities held over from an
     * earlier command.
     */
    private void assertNextStartUsesItsOwnCandidates() {
        assertThat(ActionContext.size()).isZero();
        assertThat(links(onlyTask(startLeave(5)).getId())).extracting(l -> l.get("IDENTITY")).containsExactly("3");
        assertThat(ActionContext.size()).isZero();
    }
}
