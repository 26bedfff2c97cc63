package com.vellalin.biz.api.persistence;

import java.util.Map;

/**
 * Replacement for the platform's business data: the field values of one business object row
 * (a map, so scripts read fields as properties, e.g. {@code leave.days}).
 */
public interface IBizData extends Map<String, Object> {

    String getBoCode();

    String getBizId();

    void setBizId(String bizId);
}
