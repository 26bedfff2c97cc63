/*
 * Shared base for the data tests. It holds the leave-process settings, deploys them once per test
 * instance and starts leave instances. It also offers helpers that reduce button lists to action
 * names and turn an expected BusinessException into its code.
 */
package com.vellalin.bpm.data;

import static org.assertj.core.api.Assertions.catchThrowableOfType;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.bpm.BpmTestSupport;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.engine.model.repostory.BpmButton;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;

/**
 * The leave process with an inner form, buttons on the start node and userTask1 (oppose hidden by its script),
 * instance buttons, a node explain on userTask1 and a beforeShow script there.
 */
abstract class DataTestBase extends BpmTestSupport {
    /**
     * Besides what the Javadoc lists, subjectRule builds the subject from leave.days, and
     * userTask2 gets a fixed user chosen by account.
     */
    static final String SETTINGS = "{\"subjectRule\":\"请假{leave.days}天\",\"bizModeList\":[{\"code\":\"leave\",\"name\":\"请假\"}],"
            + "\"defaultForm\":{\"type\":\"inner\",\"pcCode\":\"leaveForm\",\"boCode\":\"leave\"},"
            + "\"instanceBtnList\":[{\"name\":\"流程图\",\"actionName\":\"flowImage\"},{\"name\":\"终止\",\"actionName\":\"manualEnd\"}],"
            + "\"plugins\":{\"nodeExplain\":[{\"nodeId\":\"userTask1\",\"explain\":\"部门审批\"}]},"
            + "\"nodeInitList\":[{\"nodeKey\":\"userTask1\",\"beforeShow\":\"leave.put('note', startUser.userId)\"}],"
            + "\"nodeMap\":{\"start\":{\"buttonList\":[{\"name\":\"启动\",\"actionName\":\"start\"},{\"name\":\"草稿\",\"actionName\":\"draft\"}]},"
            + "\"userTask1\":{\"buttonList\":[{\"name\":\"同意\",\"actionName\":\"agree\"},{\"name\":\"反对\",\"actionName\":\"oppose\",\"groovyScript\":\"return false\"}]},"
            + "\"userTask2\":{\"nodeUser\":[{\"type\":\"user\",\"users\":[{\"account\":\"wangwu\"}]}]}}}";

    /**
     * Null until the first startLeave, then reused for the rest of the test; subclasses read it
     * directly, and UrlFormTest overwrites it.
     */
    String key;
    /**
     * Set together with key, so tests that read defId must call startLeave first.
     */
    String defId;

    /** zhangsan (2) starts a leave of {@code days} days; lisi (3) gets userTask1. */
    BpmInstance startLeave(int days) {
        login("2");
        // Deploys only once per test instance, so every instance started in one test shares the
        // same key and defId.
        if (key == null) {
            key = uniqueKey("leave");
            defId = deploy("leave", key, SETTINGS);
        }
        // users("userTask1", "3") makes user 3 the assignee of userTask1, which the task-view
        // tests rely on.
        return start(key, Map.of("leave", Map.of("days", days)), users("userTask1", "3"));
    }

    static List<String> actions(List<?> buttons) {
        // The service APIs return loosely typed lists, so each element is cast to BpmButton; an
        // element of another type would throw ClassCastException.
        return buttons.stream().map(b -> ((BpmButton) b).getActionName()).collect(Collectors.toList());
    }

    static String code(ThrowingCallable call) {
        // Reads the code from the base code of the BusinessException that the call throws.
        return catchThrowableOfType(call, BusinessException.class).getBaseCode().getCode();
    }
}
