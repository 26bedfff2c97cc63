/*
 * Exercises BpmBusDataService against the shared leave process and checks the form code, button
 * action names or error code it returns. The first test goes in a fixed order: the start view,
 * then the task view, then the instance view and the lookup by business id. That order is needed
 * because the task only exists after startLeave, and only user 3 may load it. A second definition
 * carries Groovy button scripts to show how scripts filter buttons. The failure cases compare
 * BusinessException codes through code().
 */
package com.vellalin.bpm.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.vellalin.bpm.api.BpmBusDataService;
import com.vellalin.bpm.api.enums.FormClient;
import com.vellalin.bpm.api.model.BpmBusData;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.data.BpmTaskBusData;
import com.vellalin.bpm.engine.data.DefaultBpmBusData;
import com.vellalin.bpm.engine.model.repostory.BpmForm;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class BusDataTest extends DataTestBase {
    @Autowired
    BpmBusDataService busDataService;

    @Test
    void loadersGiveTheFormAndButtonsOfStartTaskAndInstanceView() {
        // startLeave logs in as user 2 and deploys the shared definition on first use, so defId is
        // only set after this call; the start-form lookup below depends on it.
        BpmInstance instance = startLeave(5);
        // The null second argument asks for the start-node data, whose buttons come from
        // nodeMap.start in SETTINGS in their configured order.
        BpmBusData startData = busDataService.loadBusDataByFormType(defId, null, FormClient.PC);
        assertThat(((BpmForm) startData.getBpmForm()).getPcCode()).isEqualTo("leaveForm");
        assertThat(actions(startData.getButtonList())).containsExactly("start", "draft");

        // userTask1 was assigned to user 3 when the instance started, so the task is loaded as
        // that user.
        login("3");
        BpmTaskBusData taskData = (BpmTaskBusData) busDataService.getBusData(tasks(instance.getId()).get(0).getId(), FormClient.PC);
        assertThat(taskData.getBpmTask().getNodeKey()).isEqualTo("userTask1");
        // oppose is configured on userTask1 but its script returns false, so it is dropped;
        // nodeExplain is added because SETTINGS declares an explain for userTask1.
        assertThat(actions(taskData.getButtonList())).containsExactly("agree", "nodeExplain");

        // The instance view shows the instanceBtnList buttons, not the buttons of any node.
        BpmBusData view = busDataService.loadBusData(instance.getId(), FormClient.PC, "start");
        assertThat(actions(view.getButtonList())).containsExactly("flowImage", "manualEnd");
        assertThat(((BpmForm) view.getBpmForm()).getPcCode()).isEqualTo("leaveForm");
        // The lookup is by business id rather than instance id, yet it must resolve to the same
        // instance; the cast relies on the returned type being DefaultBpmBusData.
        assertThat(((DefaultBpmBusData) busDataService.getBusDataWithFlag(instance.getBizId(), FormClient.PC, true)).getBpmInstance().getId())
                .isEqualTo(instance.getId());
    }

    @Test
    void buttonScriptsFilterTheButtonsOfTheStartAndInstanceViews() {
        login("2");
        // Scripts see the button as btn and the instance as bpmInstance. Here each script that
        // compares btn.name passes only for the button it names: draft's script names the start
        // button, and manualEnd's names the flowImage button, so both are dropped.
        String scriptKey = uniqueKey("leave");
        String scriptDefId = deploy("leave", scriptKey, "{\"bizModeList\":[{\"code\":\"leave\"}],\"defaultForm\":{\"type\":\"inner\",\"pcCode\":\"leaveForm\",\"boCode\":\"leave\"},"
                + "\"instanceBtnList\":[{\"name\":\"流程图\",\"actionName\":\"flowImage\",\"groovyScript\":\"bpmInstance.id != null\"},"
                + "{\"name\":\"终止\",\"actionName\":\"manualEnd\",\"groovyScript\":\"btn.name == '流程图'\"}],"
                + "\"nodeMap\":{\"start\":{\"buttonList\":[{\"name\":\"提交\",\"actionName\":\"start\",\"groovyScript\":\"btn.name == '提交'\"},"
                + "{\"name\":\"暂存\",\"actionName\":\"draft\",\"groovyScript\":\"btn.name == '提交'\"}]}}}");
        // The start view of the scripted definition keeps only start, whose script names itself.
        BpmBusData startData = busDataService.loadBusDataByFormType(scriptDefId, null, FormClient.PC);
        assertThat(((BpmForm) startData.getBpmForm()).getPcCode()).isEqualTo("leaveForm");
        assertThat(actions(startData.getButtonList())).containsExactly("start");

        // Once the instance exists, bpmInstance.id is not null, so flowImage passes in the view
        // below.
        BpmInstance instance = start(scriptKey, Map.of("leave", Map.of("days", 5)), users("userTask1", "3"));
        BpmBusData view = busDataService.loadBusData(instance.getId(), FormClient.PC, "start");
        assertThat(((BpmForm) view.getBpmForm()).getPcCode()).isEqualTo("leaveForm");
        assertThat(actions(view.getButtonList())).containsExactly("flowImage");
    }

    @Test
    void dataOfAnActionIsSavedUnderOneRelationAndReadByObjectCode() {
        BpmInstance instance = startLeave(5);
        // Business data is keyed by object code, and the stored map also carries its row id, which
        // equals the instance's bizId.
        assertThat(busDataService.getBizDataMap(instance.getId()).get("leave")).containsEntry("days", 5).containsEntry("id", instance.getBizId());

        login("3");
        ActionCmd<?> agree = cmd("agree");
        agree.setTaskId(tasks(instance.getId()).get(0).getId());
        // Data sent with an action overwrites the same business row: days goes from 5 to 7 while
        // the id stays the instance's bizId.
        agree.setData(Map.of("leave", Map.of("days", 7)));
        execute(agree);
        assertThat(busDataService.getBizDataMap(instance.getId()).get("leave")).containsEntry("days", 7).containsEntry("id", instance.getBizId());
        // Saving again on agree must not add a second relation; exactly one bpm_biz_relation row
        // per instance.
        assertThat(jdbc.queryForObject("select count(*) from bpm_biz_relation where inst_id = ?", Integer.class, instance.getId())).isEqualTo(1);
    }

    @Test
    void missingIdsAndFormsFailWithTheirCodes() {
        // Each unknown id fails with its own BusinessException code instead of returning empty
        // data.
        assertThat(code(() -> busDataService.loadBusData("none", FormClient.PC, null))).isEqualTo("bpm_instanceLost");
        assertThat(code(() -> busDataService.getBusData("none", FormClient.PC))).isEqualTo("bpm_taskNotFound");
        assertThat(code(() -> busDataService.loadBusDataByFormType("none", null, FormClient.PC))).isEqualTo("bpm_definitionLost");
        // A null definition id gives the generic code 400 rather than bpm_definitionLost.
        assertThat(code(() -> busDataService.loadBusDataByFormType(null, null, FormClient.PC))).isEqualTo("400");
        login("2");
        // Empty settings deploy without any default form, so loading its start data fails with
        // bpm_flowFormLose.
        String noForm = deploy("leave", uniqueKey("leave"), "{}");
        assertThat(code(() -> busDataService.loadBusDataByFormType(noForm, null, FormClient.PC))).isEqualTo("bpm_flowFormLose");
    }
}
