package com.vellalin.org.impl;

import cn.hutool.core.collection.CollUtil;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.vellalin.org.api.UserApi;
import com.vellalin.org.api.model.IUser;
import org.springframework.stereotype.Service;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Replacement for the platform's user API: reads the stub tables org_user, org_relation and org_group.
 */
@Service
public class UserApiImpl implements UserApi {

    private final OrgUserMapper orgUserMapper;

    public UserApiImpl(OrgUserMapper orgUserMapper) {
        this.orgUserMapper = orgUserMapper;
    }

    @Override
    public IUser getByUserId(String userId) {
        return orgUserMapper.selectById(userId);
    }

    @Override
    public List<IUser> getByUserIds(Collection<String> userIds) {
        if (CollUtil.isEmpty(userIds)) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(orgUserMapper.selectBatchIds(userIds));
    }

    @Override
    public Iterator<IUser> getByUsernames(List<String> usernames) {
        if (CollUtil.isEmpty(usernames)) {
            return Collections.emptyIterator();
        }
        return Collections.<IUser>unmodifiableList(orgUserMapper.selectList(Wrappers.lambdaQuery(OrgUser.class).in(OrgUser::getUsername, usernames))).iterator();
    }

    @Override
    public List<IUser> getByGroupTypeAndGroupIds(String groupType, Collection<String> groupIds) {
        if (CollUtil.isEmpty(groupIds)) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(orgUserMapper.selectByGroups(groupType, groupIds));
    }
}
