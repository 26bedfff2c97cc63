/*
 * Read-only view of a process's business data: definition id, form, current and initial data,
 * field and table permissions as JSON, and buttons.
 */
package com.vellalin.bpm.api.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * 流程业务数据：表单、业务数据、权限与按钮
 */
public interface BpmBusData {

    String getDefId();

    BpmDef getBpmForm();

    JsonNode getBusData();

    JsonNode getPermission();

    JsonNode getTablePermission();

    JsonNode getInitBusData();

    List<?> getButtonList();
}
