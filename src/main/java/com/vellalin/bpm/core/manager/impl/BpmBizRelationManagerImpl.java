/*
 * Reads the business-relation rows of process instances through the MyBatis-Plus mapper, either
 * filtered on the instance id or by a condition the caller builds.
 */
package com.vellalin.bpm.core.manager.impl;

import com.vellalin.base.manager.impl.AbBaseManagerImpl;
import com.vellalin.bpm.core.entity.BpmBizRelation;
import com.vellalin.bpm.core.manager.BpmBizRelationManager;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.List;

import org.springframework.stereotype.Service;

@Service("bpmBizRelationManager")
public class BpmBizRelationManagerImpl extends AbBaseManagerImpl<BpmBizRelation> implements BpmBizRelationManager {

    @Override
    public List<BpmBizRelation> getByInstanceId(String instanceId) {
        return baseMapper.selectList(Wrappers.lambdaQuery(BpmBizRelation.class).eq(BpmBizRelation::getInstId, instanceId));
    }

    /**
     * Hands the wrapper to selectList unchanged, so a wrapper with no conditions returns every
     * relation row.
     */
    @Override
    public List<BpmBizRelation> selectByWrapper(Wrapper<BpmBizRelation> wrapper) {
        return baseMapper.selectList(wrapper);
    }
}
