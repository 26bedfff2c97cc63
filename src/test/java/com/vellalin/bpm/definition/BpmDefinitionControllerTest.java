/*
 * Drives the definition controller at /ab-bpm/bpm/definition through MockMvc, logged in as user 1.
 * Each call posts a JSON body or a query string and reads the JSON answer with its ok, code, msg
 * and data fields. Definitions are created by save, or by saveDesign of a BPMN resource whose
 * process id is rewritten to a unique key. Results are checked through direct bpm_definition and
 * bpm_bytearray queries, recorded BpmDefinitionUpdateEvents, the cache and the parsed
 * BpmProcessDef. The later tests use saveDesign to check the node parser, the settings parser and
 * the form and call-activity validators.
 */
package com.vellalin.bpm.definition;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.core.io.resource.ResourceUtil;

import com.vellalin.base.common.cache.ICache;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.BpmTestSupport;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.engine.event.BpmDefinitionUpdateEvent;
import com.vellalin.bpm.engine.model.repostory.BpmButton;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.BpmVariable;
import com.vellalin.bpm.engine.model.repostory.node.BpmCallActivity;
import com.vellalin.bpm.engine.model.repostory.node.BpmGateWay;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.bpm.engine.plugin.global.variable.BpmVariablePluginDef;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The ten jobs of /ab-bpm/bpm/definition over HTTP.
 */
@RecordApplicationEvents
class BpmDefinitionControllerTest extends BpmTestSupport {
    /**
     * Minimal settings with a business mode and an inner form; enough to deploy without form
     * errors.
     */
    static final String SETTINGS = "{\"bizModeList\":[{\"code\":\"leave\",\"name\":\"请假\"}],"
            + "\"defaultForm\":{\"type\":\"inner\",\"pcCode\":\"leaveForm\",\"pcName\":\"请假单\"}}";
    /**
     * The exact condition text on the leave BPMN's branch to end; replacing it with "" leaves that
     * branch with no condition.
     */
    static final String CONDITION_LE3 = "<conditionExpression><![CDATA[${gatewayConditionGoovyEvaluate.evaluate(\"leave.days <= 3\", execution)}]]></conditionExpression>";

    @Autowired
    ApplicationEvents events;
    @Autowired
    BpmProcessDefManager bpmProcessDefManager;
    @Autowired
    ICache cache;

    @BeforeEach
    void admin() {
        login("1");
    }

    /** Posts to the definition endpoint {@code path} (query string included) with an optional JSON body; the answer. */
    JsonNode call(String path, Object body) throws Exception {
        // Every endpoint is called with POST, including reads such as get and getDesign.
        MockHttpServletRequestBuilder request = post("/ab-bpm/bpm/definition/" + path);
        // With no body no content type is set; parameters then travel in the query string of path.
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(JsonUtils.toJSONString(body));
        }
        // The answer is decoded as UTF-8 so that non-ASCII messages compare correctly.
        return JsonUtils.toJSONNode(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** saveDesign of bpmn/{name} under {@code key} (pairs of strings replaced in the BPMN); the answer. */
    JsonNode design(String id, String name, String key, String settings, String... replacements) throws Exception {
        // Replaces every quoted occurrence of name, not only the process id, so "\"leave\""
        // becomes the unique key.
        String xml = ResourceUtil.readUtf8Str("bpmn/" + name + ".bpmn20.xml").replace("\"" + name + "\"", "\"" + key + "\"");
        // Replacements are read as find/replace pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        // Copied into a HashMap because Map.of is immutable and id may still be added.
        Map<String, Object> vo = new HashMap<>(Map.of("key", key, "name", name, "bpmnXml", xml, "defSetting", settings));
        // With an id, saveDesign works on that existing definition; without one it creates a new
        // definition.
        if (id != null) {
            vo.put("id", id);
        }
        return call("saveDesign", vo);
    }

    String deploy(String key) throws Exception {
        // The saved definition's id is returned under data.defId.
        return design(null, "leave", key, SETTINGS).get("data").get("defId").asText();
    }

    Map<String, Object> row(String id) {
        return jdbc.queryForMap("select * from bpm_definition where id = ?", id);
    }

    List<String> list(Map<String, Object> queryParam) throws Exception {
        List<String> ids = new ArrayList<>();
        // Only page 1 with 10 rows is read, so a filter that matches more rows would be cut short.
        call("listJson", Map.of("pageNo", 1, "pageSize", 10, "queryParam", queryParam)).get("data").get("rows").forEach(o -> ids.add(o.get("id").asText()));
        return ids;
    }

    @Test
    void saveCreatesMainFirstVersionAndUpdatesOnlyDisplayFieldsWithEvent() throws Exception {
        String key = uniqueKey("save");
        String id = call("save", Map.of("key", key, "name", "甲")).get("data").asText();
        // A new definition starts at version 1, is main, and records the logged-in user 1 as
        // creator.
        assertThat(row(id)).containsEntry("VERSION", 1).containsEntry("IS_MAIN", 1).containsEntry("CREATE_BY", "1");
        // Creating a definition publishes no update event.
        assertThat(events.stream(BpmDefinitionUpdateEvent.class)).isEmpty();

        // Saving with an id keeps the stored key, so "other" is ignored, but updates name and
        // typeCode, and publishes one event.
        assertThat(call("save", Map.of("id", id, "key", "other", "name", "乙", "typeCode", "t1")).get("data").asText()).isEqualTo(id);
        assertThat(row(id)).containsEntry("KEY", key).containsEntry("NAME", "乙").containsEntry("TYPE_CODE", "t1");
        assertThat(events.stream(BpmDefinitionUpdateEvent.class)).hasSize(1);
    }

    @Test
    void listJsonListsMainVersionsUnlessIsVersionsAndFiltersOnAllowedFields() throws Exception {
        String key = uniqueKey("list");
        String v1 = deploy(key);
        String v2 = design(v1, "leave", key, SETTINGS).get("data").get("defId").asText();
        String other = call("save", Map.of("key", key + "x", "name", "名" + key, "typeCode", "T" + key, "processEditor", "E" + key)).get("data").asText();

        // The key filter also matches other, whose key is key + "x", so it is not an exact match;
        // v1 is excluded because it lost main when v2 was deployed.
        assertThat(list(Map.of("key", key))).containsExactlyInAnyOrder(v2, other);
        // isVersions true also returns non-main versions such as v1.
        assertThat(list(Map.of("key", key, "isVersions", true))).containsExactlyInAnyOrder(v1, v2, other);
        // version and foo are not applied: had version=1 been used, v2 would be excluded, yet the
        // result is unchanged.
        assertThat(list(Map.of("key", key, "version", 1, "foo", "bar"))).containsExactlyInAnyOrder(v2, other);
        // Only other has these name, typeCode and processEditor values; v2 has the name leave and
        // the editor bpmn.
        assertThat(list(Map.of("name", "名" + key))).containsExactly(other);
        assertThat(list(Map.of("typeCode", "T" + key))).containsExactly(other);
        assertThat(list(Map.of("processEditor", "E" + key))).containsExactly(other);
    }

    @Test
    void getWithEmptyIdAnswersSuccessWithoutData() throws Exception {
        JsonNode answer = call("get?id=", null);
        assertThat(answer.get("ok").asBoolean()).isTrue();
        // path gives a missing node when the field is absent, so isNull is only true because data
        // is present as JSON null.
        assertThat(answer.path("data").isNull()).isTrue();
    }

    @Test
    void saveDesignDeploysInPlaceStoresSettingsAndRedeploysAsNewMainVersion() throws Exception {
        String key = uniqueKey("design");
        String v1 = call("save", Map.of("key", key, "name", "甲")).get("data").asText();
        // saveDesign on a row that was never deployed deploys into that same row, keeping version
        // 1.
        JsonNode first = design(v1, "leave", key, SETTINGS).get("data");
        assertThat(first.get("defId").asText()).isEqualTo(v1);
        assertThat(first.path("validateMessage").path("dangerMessages")).isEmpty();
        assertThat(row(v1)).containsEntry("PROCESS_EDITOR", "bpmn").containsEntry("VERSION", 1);
        // ACT_DEF_ID takes Activiti's key:version:suffix form.
        assertThat((String) row(v1).get("ACT_DEF_ID")).startsWith(key + ":1:");
        assertThat(row(v1).get("ACT_DEPLOY_ID")).isNotNull();
        assertThat(row(v1).get("ACT_MODEL_ID")).isNotNull();
        // The settings are stored in bpm_bytearray under the definition's own id, with category
        // bpmDefinitionConfigJson.
        assertThat(jdbc.queryForMap("select bytes, category from bpm_bytearray where id = ?", v1)).containsValues(SETTINGS, "bpmDefinitionConfigJson");

        // Designing an already deployed definition again creates a new row instead of changing it.
        String v2 = design(v1, "leave", key, SETTINGS).get("data").get("defId").asText();
        assertThat(v2).isNotEqualTo(v1);
        assertThat(row(v2)).containsEntry("VERSION", 2).containsEntry("IS_MAIN", 1);
        assertThat((String) row(v2).get("ACT_DEF_ID")).startsWith(key + ":2:");
        // The previous main version loses its flag.
        assertThat(row(v1)).containsEntry("IS_MAIN", 0);
    }

    @Test
    void saveDesignReportsBranchWithoutConditionAndMissingForm() throws Exception {
        // Settings "{}" give no form, and removing CONDITION_LE3 leaves the branch to end without
        // a condition. Both are reported as danger messages, yet the definition is still saved and
        // gets an id.
        JsonNode answer = design(null, "leave", uniqueKey("check"), "{}", CONDITION_LE3, "").get("data");
        assertThat(answer.get("defId").asText()).isNotEmpty();
        assertThat(answer.path("validateMessage").path("dangerMessages")).extracting(JsonNode::asText)
                .containsExactlyInAnyOrder("请配置 [天数] --> [结束] 节点的分支条件！", "请配置流程表单 ！！！");
    }

    @Test
    void getDesignAnswersDeployedBpmnAndSettings() throws Exception {
        String key = uniqueKey("getDesign");
        JsonNode data = call("getDesign?id=" + deploy(key), null).get("data");
        assertThat(data.get("key").asText()).isEqualTo(key);
        assertThat(data.get("bpmnXml").asText()).contains("<process id=\"" + key + "\"");
        assertThat(data.get("defSetting").asText()).isEqualTo(SETTINGS);

        // An unknown id is answered with the error code in the body; the call itself still
        // returns.
        assertThat(call("getDesign?id=nope", null).get("code").asText()).isEqualTo("bpm_definitionLost");
    }

    @Test
    void setMainMakesTheVersionTheOnlyMainOne() throws Exception {
        String key = uniqueKey("setMain");
        String v1 = deploy(key);
        String v2 = design(v1, "leave", key, SETTINGS).get("data").get("defId").asText();
        assertThat(call("setMain?id=" + v1, null).get("ok").asBoolean()).isTrue();
        assertThat(row(v1)).containsEntry("IS_MAIN", 1);
        assertThat(row(v2)).containsEntry("IS_MAIN", 0);
    }

    @Test
    void duplicateDeploysTheSameDesignUnderTheNewKey() throws Exception {
        String source = deploy(uniqueKey("dupSource"));
        String key = uniqueKey("dup");
        String id = call("duplicate", Map.of("defId", source, "key", key, "name", "副本")).get("data").asText();
        assertThat(row(id)).containsEntry("KEY", key).containsEntry("NAME", "副本").containsEntry("VERSION", 1).containsEntry("IS_MAIN", 1);
        assertThat((String) row(id).get("ACT_DEF_ID")).startsWith(key + ":1:");
        JsonNode design = call("getDesign?id=" + id, null).get("data");
        assertThat(design.get("bpmnXml").asText()).contains("<process id=\"" + key + "\"");
        assertThat(design.get("defSetting").asText()).isEqualTo(SETTINGS);
    }

    @Test
    void clearBpmCacheEmptiesBpmRegionAndProcessDefs() throws Exception {
        String id = deploy(uniqueKey("cache"));
        BpmProcessDef cached = bpmProcessDefManager.getProcessDef(id);
        // A second read returns the same object, so process definitions are cached.
        assertThat(bpmProcessDefManager.getProcessDef(id)).isSameAs(cached);
        // A value is put in the bpm region and the row is renamed behind the cache, so the cached
        // definition still holds the old name.
        cache.put("bpm", id, "x");
        jdbc.update("update bpm_definition set name = ? where id = ?", "改名", id);

        call("clearBpmCache", null);
        assertThat(cache.getIfPresent("bpm", id)).isNull();
        // After clearBpmCache the definition is rebuilt from the renamed row.
        assertThat(bpmProcessDefManager.getProcessDef(id).getBpmDefinition().getName()).isEqualTo("改名");
    }

    @Test
    void getAllUserTaskNodeAnswersUserTasksInOrderOrDefLost() throws Exception {
        JsonNode data = call("getAllUserTaskNode?defId=" + deploy(uniqueKey("nodes")), null).get("data");
        // Only user tasks appear, in BPMN order, each key mapped to its node name.
        assertThat(data.fieldNames()).toIterable().containsExactly("userTask1", "userTask2");
        assertThat(data.get("userTask2").asText()).isEqualTo("经理审批");

        JsonNode lost = call("getAllUserTaskNode?defId=nope", null);
        assertThat(lost.get("ok").asBoolean()).isFalse();
        assertThat(lost.get("code").asText()).isEqualTo("bpm_definitionLost");
    }

    @Test
    void removeDeletesDefinitionAndSettings() throws Exception {
        String id = deploy(uniqueKey("remove"));
        assertThat(call("remove?id=" + id, null).get("msg").asText()).isEqualTo("删除成功");
        assertThat(call("get?id=" + id, null).path("data").isNull()).isTrue();
        // Removing the definition also deletes its settings row in bpm_bytearray.
        assertThat(jdbc.queryForObject("select count(*) from bpm_bytearray where id = ?", Integer.class, id)).isZero();
    }

    // Rules of the parsers and validators that saveDesign rests on

    @Test
    void nodeHandlerGivesTypesLinksGatewayConditionsAndCalledKey() throws Exception {
        BpmProcessDef def = bpmProcessDefManager.getProcessDef(deploy(uniqueKey("nodeDefs")));
        // Nodes are listed in process order, and each gets its NodeType.
        assertThat(def.getBpmNodeDefList()).extracting(BpmNodeDef::getNodeKey, BpmNodeDef::getType).containsExactly(tuple("start", NodeType.START),
                tuple("userTask1", NodeType.USERTASK), tuple("gateway1", NodeType.EXCLUSIVEGATEWAY), tuple("userTask2", NodeType.USERTASK), tuple("end", NodeType.END));
        BpmGateWay gateway = (BpmGateWay) def.getBpmNodeDef("gateway1");
        assertThat(gateway.getBpmProcessDef()).isSameAs(def);
        assertThat(gateway.getIncomeNodes()).extracting(BpmNodeDef::getNodeKey).containsExactly("userTask1");
        assertThat(gateway.getOutcomeNodes()).extracting(BpmNodeDef::getNodeKey).containsExactly("userTask2", "end");
        // Outgoing conditions are keyed by target node; the branch to userTask2 holds the text
        // "leave.days > 3".
        assertThat(gateway.getOutGoingConditions()).containsOnlyKeys("userTask2", "end");
        assertThat(gateway.getOutGoingConditions().get("userTask2")).contains("leave.days > 3");
        assertThat(def.getBpmNodeDef("end").getIncomeNodes()).extracting(BpmNodeDef::getNodeKey).containsExactlyInAnyOrder("gateway1", "userTask2");

        BpmProcessDef parent = bpmProcessDefManager.getProcessDef(design(null, "parent", uniqueKey("parent"), SETTINGS).get("data").get("defId").asText());
        // design only rewrites "\"parent\"", so calledElement stays sub and becomes the call
        // activity's def key.
        assertThat(parent.getBpmNodeDef("callSub")).isInstanceOfSatisfying(BpmCallActivity.class, o -> assertThat(o.getDefKey()).isEqualTo("sub"));
    }

    @Test
    void settingParserAppliesNodeSectionsAndGlobalPlugins() throws Exception {
        // replaceFirst on "}$" swaps the final closing brace for extra keys plus a new brace,
        // appending them to SETTINGS.
        String settings = SETTINGS.replaceFirst("}$", ",\"nodeInitList\":[{\"nodeKey\":\"userTask1\",\"beforeShow\":\"1\"}],"
                + "\"plugins\":{\"bpmVariable\":{\"variables\":[{\"key\":\"v1\"}]},\"nope\":{}},\"nodeMap\":{\"ghost\":{},\"userTask1\":{"
                + "\"nodeForm\":{\"type\":\"url\",\"pcUrl\":\"/a\"},\"buttonList\":[{\"actionName\":\"agree\"}],\"bpmProperties\":{\"custNodeUser\":\"x\"}}}}");
        BpmProcessDef def = bpmProcessDefManager.getProcessDef(design(null, "leave", uniqueKey("settings"), settings).get("data").get("defId").asText());
        BpmNodeDef node = def.getBpmNodeDef("userTask1");
        assertThat(node.getNodeForm().getPcUrl()).isEqualTo("/a");
        assertThat(node.getButtonList()).extracting(BpmButton::getActionName).containsExactly("agree");
        assertThat(node.getComputedBpmProperties().getCustNodeUser()).isEqualTo("x");
        // userTask2 has no nodeMap entry, so its node form is empty.
        assertThat(def.getBpmNodeDef("userTask2").getNodeForm().isFormEmpty()).isTrue();
        // Only the known plugin bpmVariable is kept; nope is dropped.
        assertThat(def.getBpmPluginDefMap()).containsOnlyKeys("bpmVariable");
        assertThat(((BpmVariablePluginDef) def.getBpmPluginDefMap().get("bpmVariable")).getVariables()).extracting(BpmVariable::getKey).containsExactly("v1");
        assertThat(def.getNodeInitList("userTask1")).hasSize(1);
        assertThat(def.getDefaultForm().getPcCode()).isEqualTo("leaveForm");
    }

    @Test
    void formValidatorNeedsAFormOnEveryTaskWithoutGlobalOneAndKnownFormsOfTheProcessBo() throws Exception {
        // There is no default form; userTask1 has a URL form with no handler, and userTask2 has no
        // form at all.
        JsonNode result = design(null, "leave", uniqueKey("nodeForm"), "{\"nodeMap\":{\"userTask1\":{\"nodeForm\":{\"type\":\"url\",\"pcUrl\":\"/a\"}}}}").get("data")
                .get("validateMessage");
        // The missing form on userTask2 gives one danger message, while the URL form without a
        // handler gives only an info message naming userTask1 by its node name.
        assertThat(result.path("dangerMessages")).extracting(JsonNode::asText).containsExactly("请配置流程表单 ！！！");
        assertThat(result.path("infoMessages")).extracting(JsonNode::asText).containsExactly("部门审批 URL表单未配置表单处理器，请确认是否不需要持久化页面数据？");

        String key = uniqueKey("lostForm");
        // A pcCode that names no known inner form fails the whole save with
        // BpmRefInnerFormNotExists, and no definition row is written.
        JsonNode lost = design(null, "leave", key, SETTINGS.replace("leaveForm", "nope"));
        assertThat(lost.get("ok").asBoolean()).isFalse();
        assertThat(lost.get("code").asText()).isEqualTo("BpmRefInnerFormNotExists");
        assertThat(jdbc.queryForObject("select count(*) from bpm_definition where key = ?", Integer.class, key)).isZero();
        // Replacing "\"leave\"" turns the business mode code into other, an unknown business
        // object, which fails with BpmRefBoNotExists.
        assertThat(design(null, "leave", uniqueKey("otherBo"), SETTINGS.replace("\"leave\"", "\"other\"")).get("code").asText()).isEqualTo("BpmRefBoNotExists");
    }

    @Test
    void callActivityValidatorRecordsTheUseOfTheSubProcessOrAsksForOne() throws Exception {
        String id = design(null, "parent", uniqueKey("caller"), SETTINGS).get("data").get("defId").asText();
        // saveDesign records what the definition uses in sys_connect_record: the sub definition
        // key and the form code, each as type:target.
        assertThat(jdbc.queryForList("select type || ':' || target_id from sys_connect_record where source_id = ?", String.class, id))
                .containsExactlyInAnyOrder("BPM-DEF-DUBDEF:sub", "BPM-DEF-FORM:leaveForm");

        // Removing calledElement leaves the call activity without a sub-process, and the validator
        // names the node when it asks for one.
        JsonNode result = design(null, "parent", uniqueKey("caller"), SETTINGS, " calledElement=\"sub\"", "").get("data").get("validateMessage");
        assertThat(result.path("dangerMessages")).extracting(JsonNode::asText).containsExactly("请配置外部子流程节点 [调用子流程] 的关联子流程 ！");
    }
}
