/*
 * Exports process definitions as one XML document and imports such documents back, either updating
 * existing definitions in place or deploying them as new versions. exportXml collects, for each
 * id, the stored definition row, its BPMN XML read from the engine deployment, and its settings
 * JSON from the byte-array store. getOverViewMap parses such a document and pairs each incoming
 * definition with any stored definition of the same key so the two can be compared. importOverView
 * validates each entry, picks update or new deployment, and records every outcome as a thread
 * message, so one entry's failure does not stop the rest.
 */
package com.vellalin.bpm.core.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.base.common.utils.AbXmlCovertUtil;
import com.vellalin.base.common.utils.BeanCopierUtils;
import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.base.common.utils.ThreadMsgUtil;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.core.entity.BpmByteArray;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.overallview.BpmExport;
import com.vellalin.bpm.core.entity.overallview.BpmExportList;
import com.vellalin.bpm.core.entity.overallview.BpmImportOverView;
import com.vellalin.bpm.core.manager.BpmByteArrayManager;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.mapper.BpmDefinitionMapper;
import com.vellalin.bpm.core.service.BpmXmlService;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ProcessDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmDefOverViewServiceImpl implements BpmXmlService {
    protected Logger LOG = LoggerFactory.getLogger(getClass());
    @Autowired
    private BpmByteArrayManager byteArrayManager;
    @Autowired
    private BpmDefinitionManager bpmDefinitionManager;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private BpmDefinitionMapper definitionMapper;

    /**
     * The settings JSON lives in a byte-array row that shares the definition's id. When no row
     * exists this returns null, and callers pass that null straight to toJSONString.
     */
    @Override
    public JsonNode readJsonNode(String defId) {
        BpmByteArray bpmByteArray = this.byteArrayManager.getById(defId);
        return bpmByteArray != null ? JsonUtils.toJSONNode(bpmByteArray.getBytes()) : null;
    }

    @Override
    public String exportXml(List<String> defIds) throws Exception {
        // Sized to the number of ids, but skipped ids leave the list shorter.
        List<BpmExport> dtoList = new ArrayList<>(defIds.size());

        for (String defId : defIds) {
            BpmDefinition def = this.bpmDefinitionManager.getById(defId);
            // Ids that match no definition, or whose definition has no engine definition id, are
            // logged and skipped rather than failing the whole export.
            if (def != null && !StrUtil.isEmpty(def.getActDefId())) {
                // The resource name is the key plus ".bpmn20.xml", the same name deployProcess
                // uses. This lets definitions created by an import be exported again.
                InputStream inputStream = this.repositoryService.getResourceAsStream(def.getActDeployId(), def.getKey() + ".bpmn20.xml");
                String bpmnXml = IoUtil.read(inputStream, CharsetUtil.CHARSET_UTF_8);
                BpmExport dto = new BpmExport(def, bpmnXml, JsonUtils.toJSONString(this.readJsonNode(def.getId())));
                dtoList.add(dto);
            } else {
                this.LOG.error("defId : {} 非可用流程，已经跳过导出！", defId);
            }
        }

        // When every id was skipped, the result is null, not an empty document.
        if (CollUtil.isEmpty(dtoList)) {
            return null;
        } else {
            return AbXmlCovertUtil.covert2Xml(new BpmExportList(dtoList));
        }
    }

    @Override
    public Map<String, List<BpmImportOverView>> getOverViewMap(String xmlFile) {
        BpmExportList listDTO = null;

        try {
            // A null or empty list, or any conversion exception, ends in a BusinessMessage with
            // the import error code.
            listDTO = (BpmExportList) AbXmlCovertUtil.covert2Object(xmlFile, BpmExportList.class);
            if (CollUtil.isEmpty(listDTO.getBpmExportDTOList())) {
                throw new BusinessMessage(BpmStatusCode.BPM_IMPORT_ERROR.formatDefaultMessage("流程导导入失败，流程定义为空！"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BusinessMessage(BpmStatusCode.BPM_IMPORT_ERROR.formatDefaultMessage("流程导导入失败，xml转换错误！"));
        }

        List<BpmExport> list = listDTO.getBpmExportDTOList();
        // Keyed by definition name, so two imported definitions with the same name leave only the
        // later list in the map. Each list holds the imported definition first and, when a stored
        // definition has the same key, that stored one second with its settings JSON.
        Map<String, List<BpmImportOverView>> map = MapUtil.newHashMap(list.size());

        for (BpmExport exportDTO : list) {
            List<BpmImportOverView> listAllView = new ArrayList<>();
            BpmDefinition definition = exportDTO.getBpmDefinition();
            listAllView.add(BeanCopierUtils.transformBean(exportDTO, BpmImportOverView.class));
            BpmDefinition oldDef = this.bpmDefinitionManager.getByKey(definition.getKey());
            if (oldDef != null) {
                listAllView.add(new BpmImportOverView(oldDef, JsonUtils.toJSONString(this.readJsonNode(oldDef.getId()))));
            }

            map.put(definition.getName(), listAllView);
        }

        return map;
    }

    @Override
    public void importOverView(List<BpmImportOverView> overViewList) {
        // Progress and per-entry results go to ThreadMsgUtil rather than being returned.
        ThreadMsgUtil.addMsg("流程导入开始,共：" + overViewList.size() + "个流程需要导入");

        for (BpmImportOverView overView : overViewList) {
            if (this.validateOverView(overView)) {
                BpmDefinition newDefinition = overView.getBpmDefinition();
                BpmDefinition oldDefinition = this.bpmDefinitionManager.getByKey(newDefinition.getKey());

                try {
                    // A key that already exists is updated in place unless importType is exactly
                    // "newVersion". For example, an existing key with a null importType is
                    // updated, while the same key with "newVersion", or any key not yet stored,
                    // gets a new deployment.
                    if (oldDefinition != null && !"newVersion".equals(overView.getImportType())) {
                        this.updateExistingDefinition(overView, oldDefinition);
                        ThreadMsgUtil.addMsg(String.format("对流程“%s”key:【%s】进行更新成功！", newDefinition.getName(), oldDefinition.getKey()));
                    } else {
                        this.deployNewVersion(overView, oldDefinition);
                        ThreadMsgUtil.addMsg(String.format("流程:“%s” key:【%s】导入成功！", newDefinition.getName(), newDefinition.getKey()));
                    }
                } catch (Exception e) {
                    this.LOG.error("流程导入异常", e);
                    ThreadMsgUtil.addMsg(String.format("流程导入失败“%s”key:【%s】导入失败 :%s", newDefinition.getName(), newDefinition.getKey(), e.getMessage()));
                }
            }
        }

    }

    /**
     * Entries with an empty key or empty BPMN XML are rejected with a message naming the
     * definition, and then take no part in the import.
     */
    private boolean validateOverView(BpmImportOverView overView) {
        BpmDefinition newDefinition = overView.getBpmDefinition();
        if (StrUtil.isEmpty(newDefinition.getKey())) {
            ThreadMsgUtil.addMsg(String.format("流程导入失败“%s”key:【%s】导入失败 BpmDefinition KEY 不能为空 ！", newDefinition.getName(), newDefinition.getKey()));
            return false;
        } else if (StrUtil.isEmpty(overView.getBpmnXml())) {
            ThreadMsgUtil.addMsg(String.format("流程导入失败“%s”key:【%s】导入失败 BPMN XML 为空 ！", newDefinition.getName(), newDefinition.getKey()));
            return false;
        } else {
            return true;
        }
    }

    private void deployNewVersion(BpmImportOverView overView, BpmDefinition oldDefinition) throws Exception {
        // Version numbers continue from the current definition, e.g. old version 3 gives 4. With
        // no old definition the version is 1.
        int version = oldDefinition != null ? oldDefinition.getVersion() : 0;
        BpmDefinition bpmDefinition = this.createDefinition(overView, version);
        if (oldDefinition != null) {
            // The current definition stops being the main one only once its successor is deployed
            // and stored with isMain 1.
            oldDefinition.setIsMain(0);
            this.bpmDefinitionManager.update(oldDefinition);
        }
        // Stores the imported settings under the new definition id with the type
        // "bpmDefinitionConfigJson", the row readJsonNode reads on export.
        this.byteArrayManager.updateOrCreate(bpmDefinition.getId(), overView.getDefSetting(), "bpmDefinitionConfigJson");
    }

    /**
     * Reuses and changes the imported definition object itself: new id, main flag 1, rev 0, next
     * version, current user and time. Deployment runs before the insert, so the stored row already
     * carries the engine ids that deployProcess sets.
     */
    private BpmDefinition createDefinition(BpmImportOverView overView, int version) {
        BpmDefinition bpmDefinition = overView.getBpmDefinition();
        bpmDefinition.setId(IdGeneratorUtils.nextId());
        bpmDefinition.setIsMain(1);
        bpmDefinition.setRev(0);
        bpmDefinition.setVersion(version + 1);
        bpmDefinition.setCreateBy(UserContextUtils.getUserId());
        bpmDefinition.setCreateTime(new Date());
        this.deployProcess(bpmDefinition, overView.getBpmnXml());
        this.definitionMapper.insert(bpmDefinition);
        return bpmDefinition;
    }

    /**
     * Deploys the XML under the key-named resource and looks up the process definition of that
     * deployment with singleResult, so the XML is expected to hold one process. It then links a
     * newly created model to the deployment and copies the definition, deployment and model ids
     * onto the definition.
     */
    private void deployProcess(BpmDefinition bpmDefinition, String bpmnXml) {
        String resourceName = bpmDefinition.getKey() + ".bpmn20.xml";
        Deployment deployment = this.repositoryService.createDeployment().name(bpmDefinition.getKey()).addString(resourceName, bpmnXml).deploy();
        ProcessDefinition proDefinition = this.repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
        String modelId = this.bpmDefinitionManager.createActModel(bpmDefinition);
        Model model = this.repositoryService.getModel(modelId);
        model.setDeploymentId(deployment.getId());
        this.repositoryService.saveModel(model);
        bpmDefinition.setActDefId(proDefinition.getId());
        bpmDefinition.setActDeployId(deployment.getId());
        bpmDefinition.setActModelId(modelId);
    }

    /**
     * Only descriptive fields are copied onto the stored definition; its id, key, version and main
     * flag stay as they are. The BPMN XML is passed to updateProcessDef as UTF-8 bytes, and the
     * settings JSON replaces the stored one under the same id.
     */
    private void updateExistingDefinition(BpmImportOverView overView, BpmDefinition oldDefinition) {
        BpmDefinition newDefinition = overView.getBpmDefinition();
        oldDefinition.setName(newDefinition.getName());
        oldDefinition.setDesc(newDefinition.getDesc());
        oldDefinition.setTypeCode(newDefinition.getTypeCode());
        oldDefinition.setSupportMobile(newDefinition.getSupportMobile());
        oldDefinition.setHidden(newDefinition.getHidden());
        oldDefinition.setIconStyle(newDefinition.getIconStyle());
        oldDefinition.setProcessEditor(newDefinition.getProcessEditor());
        this.bpmDefinitionManager.updateProcessDef(oldDefinition, overView.getBpmnXml().getBytes(StandardCharsets.UTF_8));
        this.byteArrayManager.updateOrCreate(oldDefinition.getId(), overView.getDefSetting(), "bpmDefinitionConfigJson");
    }
}
