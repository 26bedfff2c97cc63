package com.vellalin.org.impl;

import cn.hutool.core.collection.CollUtil;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.vellalin.org.api.GroupApi;
import com.vellalin.org.api.model.IGroup;
import org.springframework.stereotype.Service;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Replacement for the platform's group API: reads the stub table org_group.
 */
@Service
public class GroupApiImpl implements GroupApi {

    private final OrgGroupMapper orgGroupMapper;

    public GroupApiImpl(OrgGroupMapper orgGroupMapper) {
        this.orgGroupMapper = orgGroupMapper;
    }

    @Override
    public Iterator<IGroup> getByGroupCodes(String groupType, Collection<String> codes) {
        if (CollUtil.isEmpty(codes)) {
            return Collections.emptyIterator();
        }
        return Collections.<IGroup>unmodifiableList(orgGroupMapper.selectList(Wrappers.lambdaQuery(OrgGroup.class)
                .eq(OrgGroup::getType, groupType).in(OrgGroup::getCode, codes))).iterator();
    }
}
