/*
 * Checks that plugins set in a definition's settings JSON take effect: variable defaults, global
 * and instance-end scripts, node messages, variable sharing with sub instances, and the way
 * identity rules combine. startLeave places the plugin JSON next to a fixed form setting and
 * starts with 5 days and user 3 on userTask1, so each plugin sees the same business data. Results
 * are read from engine variables, instance rows, msg_record and engine history.
 */
package com.vellalin.bpm.instance;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.BpmTestSupport;
import com.vellalin.bpm.act.api.ActService;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.plugin.identityresolver.BpmIdentityResolverStrategy;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The plugins that process events run, in their registered order, from the definition settings.
 */
class InstancePluginTest extends BpmTestSupport {
    /**
     * Kept without braces so it can be joined with a plugins entry into one settings object.
     */
    private static final String LEAVE_FORM_SETTINGS = "\"bizModeList\":[{\"code\":\"leave\"}],\"defaultForm\":{\"type\":\"inner\",\"pcCode\":\"leaveForm\",\"boCode\":\"leave\"}";

    @Autowired
    ActService actService;
    @Autowired
    BpmIdentityResolverStrategy identityResolverStrategy;

    /**
     * plugins must be a JSON value; it is placed as-is after the plugins key.
     */
    private BpmInstance startLeave(String plugins) {
        login("2");
        String key = uniqueKey("leave");
        deploy("leave", key, "{" + LEAVE_FORM_SETTINGS + ",\"plugins\":" + plugins + "}");
        return start(key, Map.of("leave", Map.of("days", 5)), users("userTask1", "3"));
    }

    /**
     * The int default 3 for level is set before the processStart script runs, so the script sees
     * level and stores seen = 3 + 1 = 4.
     */
    @Test
    void variableDefaultsAreSetBeforeTheGlobalStartScriptRuns() {
        BpmInstance instance = startLeave("{\"bpmVariable\":{\"variables\":[{\"key\":\"level\",\"varType\":\"int\",\"defaultValue\":\"3\"}]},"
                + "\"globalEvent\":{\"model\":\"script\",\"script\":{\"script\":\"variableScope.setVariable('seen', level + 1)\"},\"eventKeys\":[\"processStart\"]}}");
        Map<String, Object> variables = actService.getVariables(instance.getActInstId());
        assertThat(variables).containsEntry("level", 3).containsEntry("seen", 4);
    }

    /**
     * A script that throws during processStart surfaces as a BusinessException with
     * EVENT_PLUGIN_EXECUTE_ERROR. Its message contains both the event label and the script's own
     * message, boom.
     */
    @Test
    void failingGlobalScriptIsWrappedAsEventPluginError() {
        assertThatThrownBy(() -> startLeave("{\"globalEvent\":{\"model\":\"script\",\"script\":{\"script\":\"throw new RuntimeException('boom')\"},\"eventKeys\":[\"processStart\"]}}"))
                .isInstanceOfSatisfying(BusinessException.class, e -> {
                    assertThat(e.getBaseCode().getCode()).isEqualTo(BpmStatusCode.EVENT_PLUGIN_EXECUTE_ERROR.getCode());
                    assertThat(e.getMessage()).contains("流程启动时", "boom");
                });
    }

    /**
     * The processEnd script must run when a process completes, and the manualEnd script when one
     * is ended by hand. Each sets the title, so the stored title shows which one ran.
     */
    @Test
    void instanceEndEventRunsOnCompletionAndOnManualEnd() {
        String plugins = "{\"instanceEndEvent\":{\"processEnd\":{\"model\":\"script\",\"script\":{\"script\":\"bpmInstance.setTitle('completed by script')\"}},"
                + "\"manualEnd\":{\"model\":\"script\",\"script\":{\"script\":\"bpmInstance.setTitle('ended by script')\"}}}}";
        login("2");
        String key = uniqueKey("service");
        deploy("service", key, "{\"plugins\":" + plugins + "}");
        // The service definition completes during start, so the title returned by start already
        // holds the processEnd script's change.
        assertThat(start(key, null, null).getTitle()).isEqualTo("completed by script");

        BpmInstance leave = startLeave(plugins);
        ActionCmd<ActionModel> end = cmd("manualEnd");
        end.setInstanceId(leave.getId());
        execute(end);
        assertThat(bpmInstanceManager.getById(leave.getId()).getTitle()).isEqualTo("ended by script");
    }

    /**
     * Of three taskCreated rules, the userTask1 rule with a role rule goes to the role identity g2
     * and not to candidate 3. The rule with no node and no user rules falls back to the task
     * candidate 3. The userTask2 rule sends nothing because that task is never created.
     */
    @Test
    void nodeMessagesGoToRuleReceiversOrElseToTaskCandidates() {
        BpmInstance instance = startLeave("{\"nodeMessage\":["
                + "{\"event\":\"taskCreated\",\"nodeId\":\"userTask1\",\"desc\":\"经理知会\",\"templateCode\":\"t1\",\"msgType\":\"inner,mail\","
                + "\"userRules\":[{\"type\":\"group\",\"groupType\":\"role\",\"roles\":[{\"key\":\"manager\"}]}]},"
                + "{\"event\":\"taskCreated\",\"desc\":\"待办\",\"templateCode\":\"t2\",\"msgType\":\"inner\"},"
                + "{\"event\":\"taskCreated\",\"nodeId\":\"userTask2\",\"desc\":\"不发\",\"templateCode\":\"t3\",\"msgType\":\"inner\"}]}");
        // Sorting by subject fixes the positions: the fallback message first, then the userTask1
        // message.
        List<Map<String, Object>> messages = jdbc.queryForList("select subject, receivers, msg_types from msg_record where biz_id = ? order by subject", instance.getId());
        assertThat(messages).extracting(m -> m.get("SUBJECT")).containsExactly("待办", "经理知会");
        assertThat(String.valueOf(messages.get(0).get("RECEIVERS"))).contains("\"3\"").doesNotContain("g2");
        assertThat(String.valueOf(messages.get(1).get("RECEIVERS"))).contains("\"g2\"", "\"role\"").doesNotContain("\"3\"");
    }

    /**
     * User rules with source start send to the starter, user 2. processEnd fires when the service
     * process completes, and manualEnd fires when the leave instance is ended by its id.
     */
    @Test
    void nodeMessagesOfProcessEndAndManualEndByInstanceIdGoToTheStartUser() {
        String plugins = "{\"nodeMessage\":[{\"event\":\"processEnd\",\"desc\":\"Order closed\",\"templateCode\":\"order_done\",\"msgType\":\"inner\","
                + "\"userRules\":[{\"type\":\"user\",\"source\":\"start\"}]},{\"event\":\"manualEnd\",\"desc\":\"Order stopped\","
                + "\"templateCode\":\"order_stop\",\"msgType\":\"inner\",\"userRules\":[{\"type\":\"user\",\"source\":\"start\"}]}]}";
        login("2");
        String key = uniqueKey("service");
        deploy("service", key, "{\"plugins\":" + plugins + "}");
        assertThat(messages(start(key, null, null).getId())).containsExactly("Order closed");

        BpmInstance leave = startLeave(plugins);
        ActionCmd<ActionModel> end = cmd("manualEnd");
        end.setInstanceId(leave.getId());
        execute(end);
        assertThat(messages(leave.getId())).containsExactly("Order stopped");
    }

    /**
     * Subjects of messages for the instance whose receivers JSON contains the quoted id 2, the
     * starter in these tests.
     */
    private List<String> messages(String instanceId) {
        return jdbc.queryForList("select subject from msg_record where biz_id = ? and receivers like '%\"2\"%'", String.class, instanceId);
    }

    /**
     * Manually ending the parent also ends its sub instance, and each manualEnd script gets its
     * own instance. The titles become "parent <parentId>" and "sub <subId>", which would not match
     * if one instance were passed to both scripts.
     */
    @Test
    void manualEndOfParentRunsEachInstanceEndScriptWithItsOwnInstance() {
        login("2");
        String subKey = uniqueKey("legalV");
        String parentKey = uniqueKey("contractV");
        // %s is filled with parent or sub before each deploy, so both definitions share one script
        // body.
        String script = "{\"instanceEndEvent\":{\"manualEnd\":{\"model\":\"script\",\"script\":{\"script\":\"bpmInstance.setTitle('%s ' + bpmInstance.id)\"}}}}";
        deploy("sub", subKey, "{\"plugins\":" + String.format(script, "sub") + ",\"nodeMap\":{\"subTask\":{\"nodeUser\":[{\"type\":\"user\",\"users\":[{\"account\":\"lisi\"}]}]}}}");
        deploy("parent", parentKey, "{\"plugins\":" + String.format(script, "parent") + "}", "calledElement=\"sub\"", "calledElement=\"" + subKey + "\"");
        BpmInstance parent = start(parentKey, null, null);
        BpmInstance sub = bpmInstanceManager.getByParentId(parent.getId()).get(0);

        ActionCmd<ActionModel> end = cmd("manualEnd");
        end.setInstanceId(parent.getId());
        execute(end);
        assertThat(bpmInstanceManager.getById(parent.getId()).getTitle()).isEqualTo("parent " + parent.getId());
        assertThat(bpmInstanceManager.getById(sub.getId()).getTitle()).isEqualTo("sub " + sub.getId());
    }

    /**
     * amount, marked share, is copied into the sub instance when the call activity starts it.
     * result, marked writeBack, is written into the parent when the sub completes; this is checked
     * in the engine's variable history for the parent.
     */
    @Test
    void subInstanceSharesParentVariablesAndWritesBackOnCompletion() {
        login("2");
        String subKey = uniqueKey("sub");
        String parentKey = uniqueKey("parent");
        deploy("sub", subKey, "{\"plugins\":{\"bpmVariable\":{\"variables\":[{\"key\":\"result\",\"shareType\":\"writeBack\"}]}},"
                + "\"nodeMap\":{\"subTask\":{\"nodeUser\":[{\"type\":\"user\",\"users\":[{\"account\":\"lisi\"}]}]}}}");
        deploy("parentWait", parentKey, "{\"plugins\":{\"bpmVariable\":{\"variables\":[{\"key\":\"amount\",\"shareType\":\"share\"}]}}}",
                "calledElement=\"sub\"", "calledElement=\"" + subKey + "\"");
        ActionCmd<ActionModel> start = cmd("start");
        start.setDefKey(parentKey);
        // amount is set as a preset variable of 100 at start, with no form data.
        start.setPresetVariable(Map.of("amount", 100));
        start.setIdentityMap(users("apply", "3"));
        execute(start);
        BpmInstance parent = bpmInstanceManager.getById(start.getActionModel().getBpmInstance().getId());
        // Agreeing the parent's first task, assigned to user 3, reaches the call activity that
        // starts the sub instance.
        ActionCmd<ActionModel> apply = cmd("agree");
        apply.setTaskId(tasks(parent.getId()).get(0).getId());
        execute(apply);
        BpmInstance sub = bpmInstanceManager.getByParentId(parent.getId()).get(0);
        assertThat(actService.getVariables(sub.getActInstId())).containsEntry("amount", 100);

        ActionCmd<ActionModel> agree = cmd("agree");
        agree.setTaskId(tasks(sub.getId()).get(0).getId());
        // result is preset on the sub task's agree, so it exists when the sub instance completes
        // and is written back.
        agree.setPresetVariable(Map.of("result", "ok"));
        execute(agree);
        assertThat(jdbc.queryForList("select text_ from act_hi_varinst where proc_inst_id_ = ? and name_ = 'result'", String.class, parent.getActInstId()))
                .containsExactly("ok");
    }

    /**
     * Rules apply left to right to the list built so far. and keeps the overlap: zhangsan, lisi,
     * wangwu with lisi, admin leaves lisi, id 3. exclude removes: taking out lisi leaves 2 and 4.
     * The default or appends in rule order: lisi then admin gives 3, 1.
     */
    @Test
    void identityRulesCombineInOrderWithOrAndExclude() {
        String users = "{\"type\":\"user\",\"users\":[{\"account\":\"zhangsan\"},{\"account\":\"lisi\"},{\"account\":\"wangwu\"}]}";
        assertThat(ids("[" + users + ",{\"type\":\"user\",\"logicType\":\"and\",\"users\":[{\"account\":\"lisi\"},{\"account\":\"admin\"}]}]"))
                .containsExactly("3");
        assertThat(ids("[" + users + ",{\"type\":\"user\",\"logicType\":\"exclude\",\"users\":[{\"account\":\"lisi\"}]}]"))
                .containsExactly("2", "4");
        assertThat(ids("[{\"type\":\"user\",\"users\":[{\"account\":\"lisi\"}]},{\"type\":\"user\",\"users\":[{\"account\":\"admin\"}]}]"))
                .containsExactly("3", "1");
    }

    /**
     * Parses the rule JSON into identity configs and resolves them with a null first argument and
     * the flag false, returning the ids in result order.
     */
    private List<String> ids(String rules) {
        List<SysIdentity> identities = identityResolverStrategy.collectIdentities(null, identityResolverStrategy.parseIdentityConfigs(JsonUtils.toJSONNode(rules)), false);
        return identities.stream().map(SysIdentity::getId).collect(java.util.stream.Collectors.toList());
    }
}
