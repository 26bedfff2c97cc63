/*
 * Resolves user identities in one of three ways, chosen by the config's source: the instance's
 * starter, the current user from UserContextUtils, or account names looked up through UserApi. The
 * resolver is registered as userBpmIdentityResolver with type key "user". Unlike the group and
 * script resolvers, it reports extraction as unsupported.
 */
package com.vellalin.bpm.engine.plugin.identityresolver.user;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.IterUtil;

import com.vellalin.base.common.enums.IdentityType;
import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.plugin.identityresolver.BpmIdentityResolver;
import com.vellalin.bpm.engine.plugin.identityresolver.IdentityResolverConfig;
import com.vellalin.org.api.UserApi;
import com.vellalin.org.api.model.IUser;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("userBpmIdentityResolver")
public class UserBpmIdentityResolver implements BpmIdentityResolver {

    private final UserApi userApi;

    public UserBpmIdentityResolver(UserApi userApi) {
        this.userApi = userApi;
    }

    @Override
    public Class<UserResolverConfig> getConfigClass() {
        return UserResolverConfig.class;
    }

    @Override
    public String getType() {
        return "user";
    }

    @Override
    public String getTitle() {
        return "用户";
    }

    public List<SysIdentity> resolveIdentities(ActionModel actionModel, UserResolverConfig config) {
        // The "start" source builds one identity from the instance's createBy and creator values
        // with the user type key, and does not call UserApi.
        if (UserResolverConfig.START_SOURCE.equals(config.getSource())) {
            return Lists.newArrayList(new SysIdentity(actionModel.getBpmInstance().getCreateBy(), actionModel.getBpmInstance().getCreator(), IdentityType.USER.getKey()));
        }
        if (UserResolverConfig.CURRENT_USER_SOURCE.equals(config.getSource())) {
            return Lists.newArrayList(new SysIdentity(UserContextUtils.getValidUser()));
        }
        // Any other source, null included, falls through to the account lookup. Users are keyed by
        // username; with a null map argument CollUtil.toMap creates the map itself, and a null API
        // result gives an empty map.
        Map<String, SysIdentity> usernameMap = Optional.ofNullable(userApi.getByUsernames(config.getAccounts()))
                .map(IterUtil::asIterable)
                .map(iter -> CollUtil.toMap(iter, null, IUser::getUsername, SysIdentity::new))
                .orElseGet(Collections::emptyMap);

        // The result follows the configured account order, not the API's order. Unmatched accounts
        // are dropped, and a repeated account yields its identity twice: accounts [b, a, x, a]
        // with users a and b found give [b, a, a].
        return config.getAccounts().stream()
                .map(usernameMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public boolean isSupportExtract() {
        return false;
    }

    @Override
    public List resolve(ActionModel model, IdentityResolverConfig config) {
        return resolveIdentities(model, (UserResolverConfig) config);
    }
}
