/*
 * Resolves workflow identities from user groups. The group type and codes read by
 * GroupResolverConfig are passed to GroupApi, and each returned entry becomes a SysIdentity. The
 * resolver is registered as groupBpmIdentityResolver with type key "group" and reports extraction
 * as supported.
 */
package com.vellalin.bpm.engine.plugin.identityresolver.group;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.IterUtil;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.plugin.identityresolver.BpmIdentityResolver;
import com.vellalin.bpm.engine.plugin.identityresolver.IdentityResolverConfig;
import com.vellalin.org.api.GroupApi;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component("groupBpmIdentityResolver")
public class GroupBpmIdentityResolver implements BpmIdentityResolver {


    private final GroupApi groupApi;

    public GroupBpmIdentityResolver(GroupApi groupApi) {
        this.groupApi = groupApi;
    }

    @Override
    public Class<GroupResolverConfig> getConfigClass() {
        return GroupResolverConfig.class;
    }

    @Override
    public String getType() {
        return "group";
    }

    @Override
    public String getTitle() {
        return "组";
    }

    /**
     * Returns an empty list without calling groupApi when groupCodes is null or empty, and also
     * when getByGroupCodes returns null. The argument true to CollUtil.map drops entries that
     * SysIdentity.of turns into null.
     */
    public List<SysIdentity> resolveIdentities(ActionModel actionModel, GroupResolverConfig config) {
        return Optional.ofNullable(config.getGroupCodes()).filter(CollUtil::isNotEmpty)
                .map(groupCodes -> groupApi.getByGroupCodes(config.getGroupType(), config.getGroupCodes()))
                .map(IterUtil::asIterable)
                .map(iter -> CollUtil.map(iter, SysIdentity::of, true))
                .orElseGet(Collections::emptyList);
    }

    @Override
    public boolean isSupportExtract() {
        return true;
    }

    /**
     * The generic config is cast to GroupResolverConfig, so a config of any other class fails with
     * ClassCastException.
     */
    @Override
    public List resolve(ActionModel model, IdentityResolverConfig config) {
        return resolveIdentities(model, (GroupResolverConfig) config);
    }
}
