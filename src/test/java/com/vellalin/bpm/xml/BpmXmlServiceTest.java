/*
 * Round-trips process definitions through the XML export and import of BpmXmlService. exportTwo
 * deploys a leave model and a sub model under fresh keys and exports them. The tests then parse
 * that XML back, delete or alter the stored definitions, and pass the entries from getOverViewMap
 * to importOverView. Results are checked through BpmDefinitionManager, by starting the imported
 * process, and through the messages ThreadMsgUtil collects during import.
 */
package com.vellalin.bpm.xml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.base.common.utils.AbXmlCovertUtil;
import com.vellalin.base.common.utils.ThreadMsgUtil;
import com.vellalin.bpm.BpmTestSupport;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.overallview.BpmExport;
import com.vellalin.bpm.core.entity.overallview.BpmExportList;
import com.vellalin.bpm.core.entity.overallview.BpmImportOverView;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.service.BpmXmlService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class BpmXmlServiceTest extends BpmTestSupport {
    /**
     * subjectRule is the only setting; the fresh-import test expects a started instance's title to
     * be "imported", which shows that the settings travel with the export.
     */
    static final String SETTINGS = "{\"subjectRule\":\"imported\"}";

    @Autowired
    BpmXmlService xmlService;
    @Autowired
    BpmDefinitionManager definitionManager;

    /** Deploys a leave and a sub definition under the two keys and exports them. */
    private String exportTwo(String leaveKey, String subKey) throws Exception {
        login("1");
        // The "unknown" id between the two deployments is expected to be skipped, leaving the two
        // keys in the order given.
        return xmlService.exportXml(List.of(deploy("leave", leaveKey, SETTINGS), "unknown", deploy("sub", subKey, SETTINGS)));
    }

    @Test
    void exportHoldsDefinitionBpmnAndSettingsOfDeployedOnly() throws Exception {
        String a = uniqueKey("xmlA"), b = uniqueKey("xmlB");
        // covert2Object parses the exported XML back into BpmExportList so its parts can be
        // checked one by one.
        BpmExportList list = (BpmExportList) AbXmlCovertUtil.covert2Object(exportTwo(a, b), BpmExportList.class);

        assertThat(list.getBpmExportDTOList()).extracting(e -> e.getBpmDefinition().getKey()).containsExactly(a, b);
        BpmExport leave = list.getBpmExportDTOList().get(0);
        assertThat(leave.getBpmnXml()).contains("<process id=\"" + a + "\"", "userTask1");
        assertThat(leave.getDefSetting()).isEqualTo(SETTINGS);
        // Ids that match no definition give null rather than an empty export.
        assertThat(xmlService.exportXml(List.of("unknown"))).isNull();
    }

    @Test
    void importIntoFreshDatabaseDeploysVersionOneThatStarts() throws Exception {
        String a = uniqueKey("xmlA"), b = uniqueKey("xmlB");
        String xml = exportTwo(a, b);
        String oldActDefId = definitionManager.getByKey(a).getActDefId();
        // Removing both definitions makes the import behave as if into a database that never held
        // them.
        definitionManager.removeById(definitionManager.getByKey(a).getId());
        definitionManager.removeById(definitionManager.getByKey(b).getId());

        Map<String, List<BpmImportOverView>> map = xmlService.getOverViewMap(xml);
        // The overview map is keyed by the model names leave and sub, not by the definition keys a
        // and b.
        assertThat(map.keySet()).containsExactlyInAnyOrder("leave", "sub");
        assertThat(map.get("leave")).hasSize(1);
        xmlService.importOverView(List.of(map.get("leave").get(0), map.get("sub").get(0)));

        BpmDefinition leave = definitionManager.getByKey(a);
        assertThat(leave.getVersion()).isEqualTo(1);
        // The import deploys afresh: version 1 and a new engine definition id.
        assertThat(leave.getActDefId()).isNotEqualTo(oldActDefId);
        assertThat(definitionManager.getByKey(b).getIsMain()).isEqualTo(1);
        // Two items are imported and three messages are expected, the last naming the sub key.
        assertThat(ThreadMsgUtil.getMsg()).hasSize(3).last().asString().contains(b);
        assertThat(start(a, Collections.emptyMap(), users("userTask1", "3")).getTitle()).isEqualTo("imported");
    }

    @Test
    void importIntoSameDatabaseUpdatesInPlaceOrAddsNewMainVersion() throws Exception {
        String a = uniqueKey("xmlA"), b = uniqueKey("xmlB");
        String xml = exportTwo(a, b);
        BpmDefinition oldLeave = definitionManager.getByKey(a), oldSub = definitionManager.getByKey(b);

        // Renaming userTask1 to firstTask in the XML makes it visible whether the imported BPMN
        // replaced the stored one.
        Map<String, List<BpmImportOverView>> map = xmlService.getOverViewMap(xml.replace("userTask1", "firstTask"));
        // With sub already stored, the overview gives two entries for it, both pointing at the
        // existing id; the first is switched to newVersion below, while leave keeps its default
        // import type.
        assertThat(map.get("sub")).extracting(v -> v.getBpmDefinition().getId()).containsExactly(oldSub.getId(), oldSub.getId());
        BpmImportOverView sub = map.get("sub").get(0);
        sub.setImportType("newVersion");
        xmlService.importOverView(List.of(map.get("leave").get(0), sub));

        BpmDefinition leave = definitionManager.getByKey(a);
        // The default import updates leave in place: same id and version, a new deployment, and a
        // started instance now waits at firstTask.
        assertThat(leave.getId()).isEqualTo(oldLeave.getId());
        assertThat(leave.getVersion()).isEqualTo(1);
        assertThat(leave.getActDeployId()).isNotEqualTo(oldLeave.getActDeployId());
        assertThat(tasks(start(a, Collections.emptyMap(), users("firstTask", "3")).getId())).extracting("nodeKey").containsExactly("firstTask");
        BpmDefinition newSub = definitionManager.getByKey(b);
        // newVersion adds a second definition as version 2, sets the old one to isMain 0 and
        // carries the settings over.
        assertThat(newSub.getVersion()).isEqualTo(2);
        assertThat(newSub.getId()).isNotEqualTo(oldSub.getId());
        assertThat(definitionManager.getById(oldSub.getId()).getIsMain()).isZero();
        assertThat(xmlService.readJsonNode(newSub.getId()).get("subjectRule").asText()).isEqualTo("imported");
    }

    @Test
    void brokenXmlFailsAndIncompleteDefinitionsAreSkipped() {
        for (String xml : new String[]{"<BpmExportList><bpmExport", "<BpmExportList/>"}) {
            // A truncated document and an export list with no entries both fail with the
            // bpmImportError code.
            assertThatThrownBy(() -> xmlService.getOverViewMap(xml)).isInstanceOf(BusinessMessage.class)
                    .extracting(e -> ((BusinessMessage) e).getBaseCode().getCode()).isEqualTo("bpmImportError");
        }
        String key = uniqueKey("xmlC");
        BpmImportOverView noKey = new BpmImportOverView(new BpmDefinition(), SETTINGS), noBpmn = new BpmImportOverView(new BpmDefinition(), SETTINGS);
        noKey.setBpmnXml("<definitions/>");
        noBpmn.getBpmDefinition().setKey(key);
        // An entry without a key and one without BPMN are skipped and reported in messages, and
        // neither creates a definition.
        xmlService.importOverView(List.of(noKey, noBpmn));

        assertThat(ThreadMsgUtil.getMsg()).hasSize(3).anyMatch(m -> m.contains("KEY 不能为空")).anyMatch(m -> m.contains("BPMN XML 为空"));
        assertThat(definitionManager.getByKey(key)).isNull();

        login("1");
        String existingId = deploy("sub", key, SETTINGS);
        BpmImportOverView brokenBpmn = new BpmImportOverView(definitionManager.getById(existingId), SETTINGS);
        brokenBpmn.setBpmnXml("<definitions");
        brokenBpmn.setImportType("newVersion");
        // Importing unparsable BPMN as newVersion over an existing definition throws nothing to
        // the caller and leaves the existing definition as the one getByKey returns.
        xmlService.importOverView(List.of(brokenBpmn));
        assertThat(definitionManager.getByKey(key).getId()).isEqualTo(existingId);
    }

    @Test
    void readJsonNodeGivesStoredSettingsOrNull() {
        login("1");
        String id = deploy("sub", uniqueKey("xmlD"), SETTINGS);
        assertThat(xmlService.readJsonNode(id).get("subjectRule").asText()).isEqualTo("imported");
        // An id that matches no definition gives null.
        assertThat(xmlService.readJsonNode("unknown")).isNull();
    }
}
