package com.vellalin.org.api;

import com.vellalin.org.api.model.IUser;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Replacement for the platform's user API.
 */
public interface UserApi {

    IUser getByUserId(String userId);

    List<IUser> getByUserIds(Collection<String> userIds);

    Iterator<IUser> getByUsernames(List<String> usernames);

    /**
     * The users in any of the groups with these ids and this group type.
     */
    List<IUser> getByGroupTypeAndGroupIds(String groupType, Collection<String> groupIds);
}
