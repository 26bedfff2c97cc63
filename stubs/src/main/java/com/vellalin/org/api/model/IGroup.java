package com.vellalin.org.api.model;

/**
 * Replacement for the platform's group model (an org, role or post).
 */
public interface IGroup {

    String getId();

    String getCode();

    String getName();

    /**
     * One of the {@link com.vellalin.org.api.enums.GroupType} types.
     */
    String getType();
}
