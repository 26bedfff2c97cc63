/*
 * Builds and reads process-instance rows. genInstanceByDefinition fills an unsaved running
 * instance from a definition and the current user, and createInstanceByExecution does the same for
 * an engine-started execution after resolving its definition. Every read path passes its result
 * through loaded, and create sets the same hasCreated flag after inserting, so any instance
 * obtained here knows whether it already exists in the table.
 */
package com.vellalin.bpm.core.manager.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.base.manager.impl.AbBaseManagerImpl;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.InstanceStatus;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.org.api.model.IUser;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.Date;
import java.util.List;

import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("bpmInstanceManager")
public class BpmInstanceManagerImpl extends AbBaseManagerImpl<BpmInstance> implements BpmInstanceManager {

    @Autowired
    private BpmDefinitionManager bpmDefinitionManager;

    /**
     * The id is assigned here, before any insert; creator fields stay empty when no user is in
     * context, while createTime is always set.
     */
    @Override
    public BpmInstance genInstanceByDefinition(BpmDefinition bpmDefinition) {
        BpmInstance instance = new BpmInstance();
        instance.setId(IdGeneratorUtils.nextId());
        instance.setTitle(bpmDefinition.getName());
        instance.setDefId(bpmDefinition.getId());
        instance.setDefKey(bpmDefinition.getKey());
        instance.setDefName(bpmDefinition.getName());
        instance.setActDefId(bpmDefinition.getActDefId());
        instance.setTypeCode(bpmDefinition.getTypeCode());
        instance.setSupportMobile(bpmDefinition.getSupportMobile());
        instance.setStatus(InstanceStatus.RUNNING.getKey());
        instance.setSuspensionState(0);
        IUser user = UserContextUtils.getUser().orElse(null);
        if (user != null) {
            instance.setCreateBy(user.getUserId());
            instance.setCreator(user.getFullName());
            instance.setCreateOrgId(UserContextUtils.getGroupId());
        }
        instance.setCreateTime(new Date());
        return instance;
    }

    /**
     * Resolves the definition by the execution's engine definition id, so it finds the exact
     * deployed version, and an unknown id raises DEF_LOST; the engine instance id and business key
     * are then copied onto the instance.
     */
    @Override
    public BpmInstance createInstanceByExecution(ExecutionEntity executionEntity) {
        BpmDefinition bpmDefinition = bpmDefinitionManager.getDefinitionByActDefId(executionEntity.getProcessDefinitionId());
        if (bpmDefinition == null) {
            throw new BusinessException(BpmStatusCode.DEF_LOST.formatDefaultMessage(executionEntity.getProcessDefinitionId()));
        }
        BpmInstance instance = genInstanceByDefinition(bpmDefinition);
        instance.setActInstId(executionEntity.getProcessInstanceId());
        instance.setBizId(executionEntity.getBusinessKey());
        return instance;
    }

    /**
     * hasCreated is set only after super.create returns, so a failed insert leaves the flag unset.
     */
    @Override
    public int create(BpmInstance instance) {
        int count = super.create(instance);
        instance.setHasCreated(true);
        return count;
    }

    /**
     * Overridden so that single lookups by id are flagged as stored too.
     */
    @Override
    public BpmInstance getById(String id) {
        return loaded(super.getById(id));
    }

    @Override
    public BpmInstance getByActInstId(String actInstId) {
        return loaded(CollUtil.getFirst(baseMapper.selectList(Wrappers.lambdaQuery(BpmInstance.class).eq(BpmInstance::getActInstId, actInstId))));
    }

    @Override
    public BpmInstance getByBizId(String bizId) {
        // Several instances may share a business id; the newest by createTime wins.
        return loaded(CollUtil.getFirst(baseMapper.selectList(Wrappers.lambdaQuery(BpmInstance.class).eq(BpmInstance::getBizId, bizId)
                .orderByDesc(BpmInstance::getCreateTime))));
    }

    @Override
    public List<BpmInstance> getByParentId(String parentId) {
        // Each row is flagged in place through loaded, so the returned list holds flagged
        // instances.
        List<BpmInstance> list = baseMapper.selectList(Wrappers.lambdaQuery(BpmInstance.class).eq(BpmInstance::getParentId, parentId));
        list.forEach(this::loaded);
        return list;
    }

    @Override
    public List<BpmInstance> getByPIdAndDefKey(String parentId, String defKey) {
        List<BpmInstance> list = baseMapper.selectList(Wrappers.lambdaQuery(BpmInstance.class).eq(BpmInstance::getParentId, parentId)
                .eq(BpmInstance::getDefKey, defKey));
        list.forEach(this::loaded);
        return list;
    }

    @Override
    public BpmInstance getTopInstance(BpmInstance bpmInstance) {
        BpmInstance top = bpmInstance;
        // Walks parentId links upward, treating an empty id or "0" as no parent. Example: C has
        // parent B, B has parent A and A has parent "0", so C gives A. A parent id with no row
        // stops the walk at the last instance found, and a null argument returns null.
        while (top != null && StrUtil.isNotEmpty(top.getParentId()) && !"0".equals(top.getParentId())) {
            BpmInstance parent = getById(top.getParentId());
            if (parent == null) {
                break;
            }
            top = parent;
        }
        return top;
    }

    /**
     * 从库中读出的实例已保存过，后续保存走更新
     */
    private BpmInstance loaded(BpmInstance instance) {
        if (instance != null) {
            instance.setHasCreated(true);
        }
        return instance;
    }
}
