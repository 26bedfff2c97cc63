package com.vellalin.base.common.utils;

import com.vellalin.base.common.enums.GlobalApiCodes;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.org.api.model.IUser;
import lombok.Data;

import java.util.Optional;

/**
 * Replacement for the platform's user context: the current user and group of this thread.
 */
public final class UserContextUtils {

    private static final ThreadLocal<UserContext> CONTEXT = ThreadLocal.withInitial(UserContext::new);

    private UserContextUtils() {
    }

    public static UserContext getUserContext() {
        return CONTEXT.get();
    }

    public static Optional<IUser> getUser() {
        return Optional.ofNullable(CONTEXT.get().getUser());
    }

    /**
     * The current user's id, null when nobody is set.
     */
    public static String getUserId() {
        return getUser().map(IUser::getUserId).orElse(null);
    }

    public static IUser getValidUser() {
        return getUser().orElseThrow(() -> new BusinessException(GlobalApiCodes.NO_LOGIN_USER));
    }

    public static boolean isSuperAdmin() {
        return getUser().map(IUser::isAdmin).orElse(false);
    }

    /**
     * The current user's group (org), null when not set.
     */
    public static String getGroupId() {
        return CONTEXT.get().getGroupId();
    }

    public static void setUser(IUser user) {
        CONTEXT.get().setUser(user);
    }

    public static void clear() {
        CONTEXT.remove();
    }

    @Data
    public static class UserContext {

        private IUser user;

        private String groupId;
    }
}
