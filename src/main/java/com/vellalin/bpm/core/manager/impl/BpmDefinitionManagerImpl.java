/*
 * Keeps process definitions versioned per key and mirrored into the Activiti repository. A
 * designer save runs through updateBpmnModel: the row is created or loaded, a row that already has
 * an engine definition is forked by newVersion into a new main version, deploy pushes the BPMN and
 * sets the engine ids that update then persists, the setting JSON is upserted into the byte-array
 * store under the definition's id, and the assembled model is validated. Promotions to main first
 * demote the whole key through clearMain, and update and removeById evict that definition's cached
 * model.
 */
package com.vellalin.bpm.core.manager.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.cache.ICache;
import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.base.common.utils.ThreadMapUtil;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.base.manager.impl.AbBaseManagerImpl;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.core.dto.BpmDefinitionDuplicateDTO;
import com.vellalin.bpm.core.entity.BpmByteArray;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.manager.BpmByteArrayManager;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.core.manager.BpmProcessDefValidateManager;
import com.vellalin.bpm.core.vo.BpmDefinitionVO;
import com.vellalin.bpm.core.vo.BpmProcessDefValidateResultVO;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Optional;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ProcessDefinition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("bpmDefinitionManager")
public class BpmDefinitionManagerImpl extends AbBaseManagerImpl<BpmDefinition> implements BpmDefinitionManager {

    /**
     * Cache region holding built process models keyed by definition id; clearBpmnModelCache evicts
     * one key or the whole region.
     */
    private static final String CACHE_REGION = "BPM_PROCESS_DEF";
    /**
     * Type tag for the setting JSON row, which shares the definition's id in the byte-array store.
     */
    private static final String SETTING_TYPE = "bpmDefinitionConfigJson";

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private BpmByteArrayManager bpmByteArrayManager;
    @Autowired
    private BpmProcessDefValidateManager bpmProcessDefValidateManager;
    /**
     * 延迟注入：流程定义模型管理器本身依赖本类
     */
    @Lazy
    @Autowired
    private BpmProcessDefManager bpmProcessDefManager;
    @Autowired
    private ICache iCache;

    /**
     * 新定义为第 1 版的主版本，key 不可与已有定义重复
     */
    @Override
    public int create(BpmDefinition bpmDefinition) {
        // getByKey only sees main rows, so the uniqueness check runs against the key's current
        // main version; a blank or clashing key fails before any insert.
        if (StrUtil.isEmpty(bpmDefinition.getKey()) || getByKey(bpmDefinition.getKey()) != null) {
            throw new BusinessMessage(BpmStatusCode.DEF_SAVE_ERROR.formatDefaultMessage("：流程 key 为空或已存在 " + StrUtil.nullToEmpty(bpmDefinition.getKey())));
        }
        bpmDefinition.setVersion(1);
        bpmDefinition.setIsMain(1);
        bpmDefinition.setRev(0);
        bpmDefinition.setCreateTime(new Date());
        bpmDefinition.setCreateBy(UserContextUtils.getUserId());
        return super.create(bpmDefinition);
    }

    /**
     * 缓存中的流程定义模型带着定义本身，更新后清除
     */
    @Override
    public int update(BpmDefinition bpmDefinition) {
        clearBpmnModelCache(bpmDefinition.getId());
        return super.update(bpmDefinition);
    }

    @Override
    public int removeById(String id) {
        // The setting row uses the same id as the definition, so removing by this id drops the
        // setting JSON too.
        bpmByteArrayManager.removeById(id);
        clearBpmnModelCache(id);
        return super.removeById(id);
    }

    @Override
    public BpmDefinition getByKey(String key) {
        // First main row of the key, null when the key has no main version.
        return CollUtil.getFirst(baseMapper.selectList(Wrappers.lambdaQuery(BpmDefinition.class).eq(BpmDefinition::getKey, key)
                .eq(BpmDefinition::getIsMain, 1)));
    }

    @Override
    public BpmDefinition getDefinitionByActDefId(String actDefId) {
        // Any version may match, since each deployment yields its own engine definition id; null
        // when none does.
        return CollUtil.getFirst(baseMapper.selectList(Wrappers.lambdaQuery(BpmDefinition.class).eq(BpmDefinition::getActDefId, actDefId)));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public BpmDefinition updateBpmnModel(BpmDefinitionVO definitionVO) {
        if (StrUtil.isBlank(definitionVO.getBpmnXml())) {
            throw new BusinessMessage(BpmStatusCode.DEF_SAVE_ERROR.formatDefaultMessage("：BPMN 不能为空"));
        }
        BpmDefinition definition;
        // No id means a first save: the VO is copied wholesale into a new row, which create makes
        // version 1 and main.
        if (StrUtil.isEmpty(definitionVO.getId())) {
            definition = BeanUtil.copyProperties(definitionVO, BpmDefinition.class);
            create(definition);
        } else {
            definition = getById(definitionVO.getId());
            if (definition == null) {
                throw new BusinessMessage(BpmStatusCode.DEF_LOST.formatDefaultMessage(definitionVO.getId()));
            }
            // For an existing row only the display fields are taken from the VO; key, version and
            // engine ids stay as stored.
            copyDisplayFields(definitionVO, definition);
        }

        // 已部署过的定义保存为新的主版本，未部署的就地部署
        if (StrUtil.isNotEmpty(definition.getActDefId())) {
            definition = newVersion(definition);
        }
        // deploy writes the new engine ids onto the in-memory row, and update then persists them
        // and evicts the cache. A copy from newVersion has a null actModelId, so deploy also
        // creates a fresh Activiti model for it.
        deploy(definition, definitionVO.getBpmnXml().getBytes(StandardCharsets.UTF_8));
        update(definition);

        // A blank setting is stored as an empty JSON object, and the same string feeds model
        // building below.
        String setting = StrUtil.blankToDefault(definitionVO.getDefSetting(), "{}");
        bpmByteArrayManager.updateOrCreate(definition.getId(), setting, SETTING_TYPE);

        // The validation result is not checked here; it is parked in ThreadMapUtil under the
        // result class name for code on the same thread, and the definition is returned either
        // way.
        BpmProcessDef processDef = bpmProcessDefManager.createProcessDef(definition, setting);
        BpmProcessDefValidateResultVO result = bpmProcessDefValidateManager.validate(processDef);
        ThreadMapUtil.put(BpmProcessDefValidateResultVO.class.getName(), result);
        return definition;
    }

    /**
     * Copies only the fields the designer edits; the VO is passed in as a BpmDefinition.
     */
    private void copyDisplayFields(BpmDefinition source, BpmDefinition target) {
        target.setName(source.getName());
        target.setDesc(source.getDesc());
        target.setTypeCode(source.getTypeCode());
        target.setSupportMobile(source.getSupportMobile());
        target.setProcessEditor(source.getProcessEditor());
    }

    /**
     * 同 key 的最大版本 + 1 成为主版本，其余版本不再是主版本
     */
    private BpmDefinition newVersion(BpmDefinition definition) {
        // Highest version of the key comes first; the row being forked is already stored under
        // this key, so the list is not empty. Example: versions 1, 2 and 3 on file give the copy
        // version 4.
        BpmDefinition latest = CollUtil.getFirst(baseMapper.selectList(Wrappers.lambdaQuery(BpmDefinition.class)
                .eq(BpmDefinition::getKey, definition.getKey()).orderByDesc(BpmDefinition::getVersion)));
        // The copy inherits every field, engine ids included, until deploy replaces them; the
        // original row keeps its old deployment.
        BpmDefinition newDefinition = BeanUtil.copyProperties(definition, BpmDefinition.class);
        newDefinition.setId(IdGeneratorUtils.nextId());
        newDefinition.setVersion(latest.getVersion() + 1);
        newDefinition.setRev(0);
        newDefinition.setActModelId(null);
        newDefinition.setCreateTime(new Date());
        newDefinition.setCreateBy(UserContextUtils.getUserId());
        // The whole key is demoted before the insert, so this update cannot also clear the new
        // row, which then stays the key's only main version.
        clearMain(definition.getKey());
        newDefinition.setIsMain(1);
        baseMapper.insert(newDefinition);
        return newDefinition;
    }

    private void clearMain(String key) {
        baseMapper.update(null, Wrappers.lambdaUpdate(BpmDefinition.class).set(BpmDefinition::getIsMain, 0).eq(BpmDefinition::getKey, key));
    }

    /**
     * 部署 BPMN（资源名 key.bpmn20.xml），记录引擎定义、部署和模型 id
     */
    private void deploy(BpmDefinition definition, byte[] bpmnXml) {
        // The resource name key.bpmn20.xml is the one getDesign reads back, so the two must stay
        // in step.
        Deployment deployment = repositoryService.createDeployment().addBytes(definition.getKey() + ".bpmn20.xml", bpmnXml)
                .name(definition.getName()).deploy();
        // singleResult expects exactly one process definition in the deployment, so the XML should
        // hold a single process.
        ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
        // Rows without a model get one here; the model then points at the latest deployment and
        // stores the same XML as its editor source.
        if (StrUtil.isEmpty(definition.getActModelId())) {
            definition.setActModelId(createActModel(definition));
        }
        Model model = repositoryService.getModel(definition.getActModelId());
        model.setDeploymentId(deployment.getId());
        repositoryService.saveModel(model);
        repositoryService.addModelEditorSource(model.getId(), bpmnXml);
        // The engine ids are set only on the object, so callers must call update to persist them,
        // as every caller here does.
        definition.setActDefId(processDefinition.getId());
        definition.setActDeployId(deployment.getId());
    }

    @Override
    public BpmDefinitionVO getDesign(String id) {
        BpmDefinition definition = getById(id);
        if (definition == null) {
            throw new BusinessMessage(BpmStatusCode.DEF_LOST.formatDefaultMessage(id));
        }
        BpmDefinitionVO definitionVO = BeanUtil.copyProperties(definition, BpmDefinitionVO.class);
        // Undeployed rows return no BPMN XML; the setting comes from the byte-array row that
        // shares this id and is null when there is none.
        if (StrUtil.isNotEmpty(definition.getActDeployId())) {
            definitionVO.setBpmnXml(IoUtil.read(repositoryService.getResourceAsStream(definition.getActDeployId(), definition.getKey() + ".bpmn20.xml"), CharsetUtil.CHARSET_UTF_8));
        }
        definitionVO.setDefSetting(Optional.ofNullable(bpmByteArrayManager.getById(id)).map(BpmByteArray::getBytes).orElse(null));
        return definitionVO;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setDefinition2Main(String id) {
        // A missing id fails with DEF_LOST; otherwise the key is demoted as a whole, this row is
        // promoted, and update evicts its cached model.
        BpmDefinition definition = getById(id);
        if (definition == null) {
            throw new BusinessMessage(BpmStatusCode.DEF_LOST.formatDefaultMessage(id));
        }
        clearMain(definition.getKey());
        definition.setIsMain(1);
        update(definition);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public BpmDefinition duplicate(BpmDefinitionDuplicateDTO duplicateDTO) {
        // getDesign supplies both the XML and the setting, and fails with DEF_LOST for an unknown
        // source id.
        BpmDefinitionVO source = getDesign(duplicateDTO.getDefId());
        BpmDefinition definition = BeanUtil.copyProperties(source, BpmDefinition.class);
        // Clearing the id and engine ids makes create insert a fresh row under the new key as
        // version 1, and create fails if that key already has a main version.
        definition.setId(null);
        definition.setKey(duplicateDTO.getKey());
        definition.setName(duplicateDTO.getName());
        definition.setActDefId(null);
        definition.setActDeployId(null);
        definition.setActModelId(null);
        create(definition);
        if (StrUtil.isNotEmpty(source.getBpmnXml())) {
            // 新 key 部署：BPMN 中流程的 id 换成新 key，引擎中才是另一个流程
            String bpmnXml = source.getBpmnXml().replaceFirst("(<(?:\\w+:)?process\\b[^>]*?\\bid=\")[^\"]*(\")", "$1" + duplicateDTO.getKey() + "$2");
            deploy(definition, bpmnXml.getBytes(StandardCharsets.UTF_8));
            update(definition);
        }
        if (source.getDefSetting() != null) {
            bpmByteArrayManager.updateOrCreate(definition.getId(), source.getDefSetting(), SETTING_TYPE);
        }
        return definition;
    }

    @Override
    public void clearBpmnModelCache(String defId) {
        if (StrUtil.isEmpty(defId)) {
            iCache.invalidateRegion(CACHE_REGION);
        } else {
            iCache.invalidate(CACHE_REGION, defId);
        }
    }

    @Override
    public String createActModel(BpmDefinition bpmDefinition) {
        // saveModel assigns the returned id; the model holds the key, the name and metadata JSON
        // with name and description, and gets no editor source until deploy adds it.
        Model model = repositoryService.newModel();
        model.setKey(bpmDefinition.getKey());
        model.setName(bpmDefinition.getName());
        model.setMetaInfo(JsonUtils.toJSONString(JsonUtils.createObjectNode().put("name", bpmDefinition.getName())
                .put("description", bpmDefinition.getDesc())));
        repositoryService.saveModel(model);
        return model.getId();
    }

    @Override
    public void updateProcessDef(BpmDefinition bpmDefinition, byte[] bpmnXml) {
        // Redeploys on the same row: version and main flag stay, while the engine ids move to the
        // new deployment.
        deploy(bpmDefinition, bpmnXml);
        update(bpmDefinition);
    }
}
