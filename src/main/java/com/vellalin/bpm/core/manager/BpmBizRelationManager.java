/*
 * Data access for links between process instances and business records, adding lookup by instance
 * id and by a MyBatis-Plus query wrapper to the base manager.
 */
package com.vellalin.bpm.core.manager;

import com.vellalin.base.manager.AbBaseManager;
import com.vellalin.bpm.core.entity.BpmBizRelation;
import com.baomidou.mybatisplus.core.conditions.Wrapper;

import java.util.List;

/**
 * 流程实例与业务数据的关联
 */
public interface BpmBizRelationManager extends AbBaseManager<BpmBizRelation> {

    /**
     * 实例关联的全部业务数据，无关联时为空列表
     */
    List<BpmBizRelation> getByInstanceId(String instanceId);

    List<BpmBizRelation> selectByWrapper(Wrapper<BpmBizRelation> wrapper);
}
