package com.vellalin.bpm.instance;

import static org.assertj.core.api.Assertions.assertThat;

import com.vellalin.bpm.BpmTestSupport;
import com.vellalin.bpm.core.entity.BpmInstance;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class InstanceActionTest extends BpmTestSupport {

    static final String LEAVE_SETTINGS = "{\"subjectRule\":\"请假{leave.days}天\",\"bizModeList\":[{\"code\":\"leave\",\"name\":\"请假\"}],"
            + "\"defaultForm\":{\"type\":\"inner\",\"pcCode\":\"leaveForm\",\"pcName\":\"请假表单\",\"boCode\":\"leave\"},"
            + "\"nodeMap\":{\"userTask2\":{\"nodeUser\":[{\"type\":\"user\",\"users\":[{\"account\":\"wangwu\"}]}]}}}";

    @Test
    void startWritesRunningInstanceWithTitleOpinionAndStack() {
        login("2");
        String key = uniqueKey("leave");
        deploy("leave", key, LEAVE_SETTINGS);
        BpmInstance instance = start(key, Map.of("leave", Map.of("days", 5)), users("userTask1", "3"));

        assertThat(instance.getStatus()).isEqualTo("running");
        assertThat(instance.getActInstId()).isNotEmpty();
        assertThat(instance.getTitle()).isEqualTo("请假5天");
        assertThat(instance.getCreateBy()).isEqualTo("2");
        assertThat(tasks(instance.getId())).extracting("nodeKey").containsExactly("userTask1");
        assertThat(jdbc.queryForList("select status from bpm_task_opinion where inst_id = ? order by id", String.class, instance.getId()))
                .containsExactly("start", "awaiting_check");
        assertThat(jdbc.queryForList("select task_def_key from bpm_task_stack where inst_id = ? order by id", String.class, instance.getId()))
                .contains("flow1", "userTask1");
    }
}
