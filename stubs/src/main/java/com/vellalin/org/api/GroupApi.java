package com.vellalin.org.api;

import com.vellalin.org.api.model.IGroup;

import java.util.Collection;
import java.util.Iterator;

/**
 * Replacement for the platform's group API.
 */
public interface GroupApi {

    /**
     * The groups of this type whose code is one of codes.
     */
    Iterator<IGroup> getByGroupCodes(String groupType, Collection<String> codes);
}
