/*
 * Checks BpmButtonService.buildButtonList: which buttons a script hides, and where the built-in
 * explain button is placed. Before each test a fresh definition is deployed as user 2, and a
 * HandleButtonDTO is pointed at its userTask1. The definition's nodeExplain entry has no nodeId,
 * yet the explain button still appears on userTask1. Tests build plain buttons whose name equals
 * their action name and compare the action names that come back.
 */
package com.vellalin.bpm.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.vellalin.bpm.core.dto.HandleButtonDTO;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.core.service.BpmButtonService;
import com.vellalin.bpm.engine.model.repostory.BpmButton;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ButtonTest extends DataTestBase {
    @Autowired
    BpmButtonService buttonService;
    @Autowired
    BpmProcessDefManager bpmProcessDefManager;

    /**
     * Rebuilt before every test, so no button state carries over between tests.
     */
    HandleButtonDTO dto;

    @BeforeEach
    void explainOnEveryNode() {
        login("2");
        BpmProcessDef def = bpmProcessDefManager.getProcessDef(deploy("leave", uniqueKey("leave"), "{\"plugins\":{\"nodeExplain\":[{\"explain\":\"说明\"}]}}"));
        dto = new HandleButtonDTO(def, false);
        // buildButtonList reads the node from the DTO, so the node must be set before any test
        // calls it.
        dto.setBpmNodeDef(def.getBpmNodeDef("userTask1"));
    }

    @Test
    void shownButtonsKeepTheirOrderAndBuiltInOnesGoToTheirPosition() {
        // hiddenByScript's script expects the name 'shown', so it is removed; taskCancelled is
        // absent from the result too. nodeExplain lands at index 6, between b6 and b7.
        List<BpmButton> buttons = buttons("b1", "b2", "hiddenByScript", "b3", "taskCancelled", "b4", "b5", "b6", "b7");
        buttons.get(2).setGroovyScript("btn.name == 'shown'");
        assertThat(actions(buttonService.buildButtonList(buttons, dto)))
                .containsExactly("b1", "b2", "b3", "b4", "b5", "b6", "nodeExplain", "b7");
        // With only two shown buttons, the built-in button is appended at the end.
        assertThat(actions(buttonService.buildButtonList(buttons("b1", "b2"), dto))).containsExactly("b1", "b2", "nodeExplain");
    }

    @Test
    void aBuiltInButtonIsLabelledWithItsActionName() {
        // Index 1 is the button placed after b1, which is the explain button.
        BpmButton explain = buttonService.buildButtonList(buttons("b1"), dto).get(1);
        assertThat(explain.getActionName()).isEqualTo("nodeExplain");
        assertThat(explain.getName()).isEqualTo("流程指引");
    }

    @Test
    void aFailingScriptStopsTheButtons() {
        List<BpmButton> buttons = buttons("b1");
        // A script that references an undefined variable does not just hide its button: the whole
        // call fails with bpm_flowDataGetButtonsError.
        buttons.get(0).setGroovyScript("unknownVariable");
        assertThat(code(() -> buttonService.buildButtonList(buttons, dto))).isEqualTo("bpm_flowDataGetButtonsError");
    }

    /**
     * Name and action name are set equal, so scripts testing btn.name and assertions on action
     * names see the same value.
     */
    private static List<BpmButton> buttons(String... actionNames) {
        List<BpmButton> buttons = new ArrayList<>();
        for (String actionName : actionNames) {
            BpmButton button = new BpmButton();
            button.setName(actionName);
            button.setActionName(actionName);
            buttons.add(button);
        }
        return buttons;
    }
}
