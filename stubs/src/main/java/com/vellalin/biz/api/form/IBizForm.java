package com.vellalin.biz.api.form;

/**
 * Replacement for the platform's online form definition.
 */
public interface IBizForm {

    String getCode();

    String getName();

    String getBoCode();
}
