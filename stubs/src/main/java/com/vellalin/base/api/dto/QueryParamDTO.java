package com.vellalin.base.api.dto;

import lombok.Data;

import java.util.Map;

/**
 * Replacement for the platform's list query request: paging plus field conditions.
 */
@Data
public class QueryParamDTO {

    private int pageNo = 1;

    private int pageSize = 10;

    /**
     * Field name to value; see DefaultAbQueryFilter for how they become conditions.
     */
    private Map<String, Object> queryParam;
}
