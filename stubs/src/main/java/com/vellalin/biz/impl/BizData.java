package com.vellalin.biz.impl;

import com.vellalin.biz.api.persistence.IBizData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the platform's business data: a field map of one business object; the field "id" is the business id.
 */
public class BizData extends LinkedHashMap<String, Object> implements IBizData {

    public static final String ID = "id";

    private final String boCode;

    public BizData(String boCode, Map<String, ?> values) {
        this.boCode = boCode;
        if (values != null) {
            putAll(values);
        }
    }

    @Override
    public String getBoCode() {
        return boCode;
    }

    @Override
    public String getBizId() {
        Object id = get(ID);
        return id == null ? null : id.toString();
    }

    @Override
    public void setBizId(String bizId) {
        put(ID, bizId);
    }
}
