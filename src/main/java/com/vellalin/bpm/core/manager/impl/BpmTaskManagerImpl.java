/*
 * Stores process tasks and decides who may act on them. checkUserPermission lets a super admin
 * through and otherwise needs an unlocked candidate row matching the current user, either directly
 * or through group membership looked up via UserApi. handleNotActTask walks the tree of tasks
 * hanging off a parent through parentId, closing pending opinions and removing candidates and task
 * rows.
 */
package com.vellalin.bpm.core.manager.impl;

import com.vellalin.base.common.enums.IdentityType;
import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.base.manager.impl.AbBaseManagerImpl;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.OpinionStatus;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskIdentitylink;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.manager.BpmTaskIdentitylinkManager;
import com.vellalin.bpm.core.manager.BpmTaskManager;
import com.vellalin.bpm.core.manager.BpmTaskOpinionManager;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.enums.BpmTaskIdentitylinkStatus;
import com.vellalin.org.api.UserApi;
import com.vellalin.org.api.model.IUser;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("bpmTaskManager")
public class BpmTaskManagerImpl extends AbBaseManagerImpl<BpmTask> implements BpmTaskManager {

    @Autowired
    private BpmTaskIdentitylinkManager bpmTaskIdentitylinkManager;
    @Autowired
    private BpmTaskOpinionManager bpmTaskOpinionManager;
    @Autowired
    private UserApi userApi;

    @Override
    public List<BpmTask> getByInstId(String instId) {
        return baseMapper.selectList(Wrappers.lambdaQuery(BpmTask.class).eq(BpmTask::getInstId, instId));
    }

    @Override
    public void removeByInstId(String instId) {
        baseMapper.delete(Wrappers.lambdaQuery(BpmTask.class).eq(BpmTask::getInstId, instId));
    }

    @Override
    public void checkUserPermission(BpmTask task) {
        if (UserContextUtils.isSuperAdmin()) {
            return;
        }
        String userId = UserContextUtils.getUserId();
        // With no user id in context the user counts as no candidate, so the check throws.
        boolean candidate = userId != null && bpmTaskIdentitylinkManager.getByTaskId(task.getId()).stream()
                .anyMatch(link -> isCandidate(link, userId));
        if (!candidate) {
            throw new BusinessMessage(BpmStatusCode.NO_PERMISSION.formatDefaultMessage("处理该任务"));
        }
    }

    /**
     * 锁定的候选人不算；用户类型比对 id，组类型看用户是否属于该组
     */
    private boolean isCandidate(BpmTaskIdentitylink link, String userId) {
        if (BpmTaskIdentitylinkStatus.LOCK.getKey().equals(link.getStatus())) {
            return false;
        }
        // USER links compare ids directly; any other type is treated as a group type and resolved
        // to its members.
        if (IdentityType.USER.getKey().equals(link.getType())) {
            return userId.equals(link.getIdentity());
        }
        // One UserApi call per non-user link, made only until anyMatch finds a hit; a null member
        // list means no match.
        List<? extends IUser> users = userApi.getByGroupTypeAndGroupIds(link.getType(), Collections.singleton(link.getIdentity()));
        return users != null && users.stream().anyMatch(user -> userId.equals(user.getUserId()));
    }

    @Override
    public void handleNotActTask(ActionCmd<?> actionCmd, BpmTask parentTask, BpmTask currentTask, String opinion, OpinionStatus status) {
        List<BpmTask> subTasks = baseMapper.selectList(Wrappers.lambdaQuery(BpmTask.class).eq(BpmTask::getParentId, parentTask.getId()));
        for (BpmTask subTask : subTasks) {
            if (subTask.getId().equals(currentTask.getId())) {
                continue;
            }
            // Depth first: a child's own subtasks are closed before the child. Example: parent P
            // has children A and B, C sits under A and B is current, so C is closed, then A, while
            // B and anything under it are left alone.
            handleNotActTask(actionCmd, subTask, currentTask, opinion, status);

            BpmTaskOpinion taskOpinion = bpmTaskOpinionManager.getByTaskId(subTask.getId());
            // Only opinions still awaiting check are finished, so an opinion already decided keeps
            // its status and text.
            if (taskOpinion != null && OpinionStatus.AWAITING_CHECK.getKey().equals(taskOpinion.getStatus())) {
                bpmTaskOpinionManager.finishOpinion(taskOpinion, opinion, status.getKey());
            }
            bpmTaskIdentitylinkManager.removeByTaskId(subTask.getId());
            removeById(subTask.getId());
        }
    }
}
