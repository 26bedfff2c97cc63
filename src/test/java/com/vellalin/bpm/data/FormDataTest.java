/*
 * Exercises BpmFormDataService on the inner leave form. It covers the start form of the
 * definition, the instance, business-id, node, opinion and task views, and copying data. The first
 * test checks the leave data map, the buttons and whether the userTask1 beforeShow script has run.
 * The second test switches users and checks who is refused with bpm_noOperationPermission. The
 * leave helper extracts the leave entry from the inner form data.
 */
package com.vellalin.bpm.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.service.BpmFormDataService;
import com.vellalin.bpm.core.vo.BpmFormDataVO;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FormDataTest extends DataTestBase {
    @Autowired
    BpmFormDataService formDataService;

    @Test
    void innerFormsComeWithTheirDataButtonsAndBeforeShowScript() {
        BpmInstance instance = startLeave(5);
        BpmFormDataVO startForm = formDataService.getDefFormData(key, false, null);
        // The start form has no instance behind it, so its leave map is empty.
        assertThat(leave(startForm)).isEmpty();
        assertThat(actions(startForm.getButtonList())).containsExactly("start", "draft");

        // The instance view does not run userTask1's beforeShow script, so no note key appears.
        assertThat(leave(formDataService.getInstFormData(instance.getId(), false))).containsEntry("days", 5).doesNotContainKey("note");
        assertThat(leave(formDataService.getBizFormData(instance.getBizId(), null, false))).containsEntry("days", 5);
        BpmFormDataVO nodeForm = formDataService.getNodeFormData(instance.getId(), "userTask1", false);
        // The node view runs beforeShow, which puts the starter's user id into leave.note, giving
        // "2".
        assertThat(leave(nodeForm)).containsEntry("note", "2");
        // The node view shows the instance buttons, not userTask1's buttons.
        assertThat(actions(nodeForm.getButtonList())).containsExactly("flowImage", "manualEnd");
        // Only the named object's fields are copied; the row id is left out, so the map equals
        // exactly {days=5}.
        assertThat(formDataService.copyFormData(instance.getId(), "leave")).isEqualTo(Map.of("days", 5));
        // The opinion written at start belongs to the start node.
        assertThat(formDataService.getOpinionFormData(startOpinion(instance), false).getBpmTask().getNodeKey()).isEqualTo("start");

        login("3");
        BpmFormDataVO taskForm = formDataService.getTaskFormData(tasks(instance.getId()).get(0).getId(), false);
        // The task form for user 3 carries the beforeShow note as well.
        assertThat(leave(taskForm)).containsEntry("days", 5).containsEntry("note", "2");
        assertThat(actions(taskForm.getButtonList())).containsExactly("agree", "nodeExplain");
    }

    @Test
    void othersThanTheCreatorApproverOrCandidateAreRefused() {
        BpmInstance instance = startLeave(5);
        login("3");
        // User 3 is the userTask1 assignee, yet is refused the instance, copy and opinion views.
        assertThat(code(() -> formDataService.getInstFormData(instance.getId(), false))).isEqualTo("bpm_noOperationPermission");
        assertThat(code(() -> formDataService.copyFormData(instance.getId(), "leave"))).isEqualTo("bpm_noOperationPermission");
        assertThat(code(() -> formDataService.getOpinionFormData(startOpinion(instance), false))).isEqualTo("bpm_noOperationPermission");
        login("4");
        // User 4 has no part in the task and is refused it.
        assertThat(code(() -> formDataService.getTaskFormData(tasks(instance.getId()).get(0).getId(), false))).isEqualTo("bpm_noOperationPermission");
        login("1");
        // User 1 may read the instance data.
        assertThat(leave(formDataService.getInstFormData(instance.getId(), false))).containsEntry("days", 5);
    }

    private String startOpinion(BpmInstance instance) {
        // queryForObject needs exactly one row; each instance has a single opinion with status
        // start.
        return jdbc.queryForObject("select id from bpm_task_opinion where inst_id = ? and status = 'start'", String.class, instance.getId());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> leave(BpmFormDataVO vo) {
        // The inner form data maps each object code to its field map, hence the unchecked cast.
        return (Map<String, Object>) vo.getInnerFormData().getData().get("leave");
    }
}
