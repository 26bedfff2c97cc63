/*
 * Stores task candidate rows, one per user or group identity, each carrying both the task and the
 * instance id so links can be cleared by either. Status starts as DEFAULT and is later changed for
 * a whole task at once.
 */
package com.vellalin.bpm.core.manager.impl;

import cn.hutool.core.collection.CollUtil;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.manager.impl.AbBaseManagerImpl;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskIdentitylink;
import com.vellalin.bpm.core.manager.BpmTaskIdentitylinkManager;
import com.vellalin.bpm.enums.BpmTaskIdentitylinkStatus;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Service;

@Service("bpmTaskIdentitylinkManager")
public class BpmTaskIdentitylinkManagerImpl extends AbBaseManagerImpl<BpmTaskIdentitylink> implements BpmTaskIdentitylinkManager {

    @Override
    public List<BpmTaskIdentitylink> getByTaskId(String taskId) {
        return baseMapper.selectList(Wrappers.lambdaQuery(BpmTaskIdentitylink.class).eq(BpmTaskIdentitylink::getTaskId, taskId));
    }

    @Override
    public void createIdentityLink(BpmTask task, List<SysIdentity> identities) {
        // One insert per identity, with no de-duplication; an empty list writes nothing.
        for (SysIdentity identity : identities) {
            BpmTaskIdentitylink link = new BpmTaskIdentitylink();
            link.setTaskId(task.getId());
            link.setInstId(task.getInstId());
            link.setType(identity.getType());
            link.setIdentity(identity.getId());
            link.setIdentityName(identity.getName());
            link.setStatus(BpmTaskIdentitylinkStatus.DEFAULT.getKey());
            create(link);
        }
    }

    @Override
    public void updateStatusByTaskId(String taskId, BpmTaskIdentitylinkStatus status) {
        // Null entity with an update wrapper: only the status column is set, on every row of the
        // task.
        baseMapper.update(null, Wrappers.lambdaUpdate(BpmTaskIdentitylink.class).set(BpmTaskIdentitylink::getStatus, status.getKey())
                .eq(BpmTaskIdentitylink::getTaskId, taskId));
    }

    @Override
    public void removeByIds(Collection<String> ids) {
        // Skips the mapper call when ids is null or empty.
        if (CollUtil.isNotEmpty(ids)) {
            baseMapper.deleteByIds(ids);
        }
    }

    @Override
    public void removeByTaskId(String taskId) {
        // Deletes every candidate of the task whatever its status.
        baseMapper.delete(Wrappers.lambdaQuery(BpmTaskIdentitylink.class).eq(BpmTaskIdentitylink::getTaskId, taskId));
    }

    @Override
    public void removeByInstId(String instId) {
        // Uses the instance id stored on each row, so the links of all the instance's tasks go in
        // one delete.
        baseMapper.delete(Wrappers.lambdaQuery(BpmTaskIdentitylink.class).eq(BpmTaskIdentitylink::getInstId, instId));
    }
}
