package com.vellalin.org.api.model;

/**
 * Replacement for the platform's user model.
 */
public interface IUser {

    String getUserId();

    String getUsername();

    String getFullName();

    boolean isAdmin();
}
