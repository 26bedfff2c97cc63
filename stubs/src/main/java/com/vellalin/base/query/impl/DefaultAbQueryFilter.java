package com.vellalin.base.query.impl;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.vellalin.base.api.dto.QueryParamDTO;
import com.vellalin.base.query.AbQueryFilter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Replacement for the platform's query filter: the request's query parameters on the allowed fields
 * (text values match with LIKE, others with =) plus the equal filters added in code.
 */
public class DefaultAbQueryFilter implements AbQueryFilter {

    private final QueryParamDTO queryParamDTO;

    private final Set<String> allowedFields;

    private final Map<String, Object> eqFilters = new LinkedHashMap<>();

    public DefaultAbQueryFilter(QueryParamDTO queryParamDTO, Set<String> allowedFields) {
        this.queryParamDTO = queryParamDTO;
        this.allowedFields = allowedFields;
    }

    public void eqFilter(String field, Object value) {
        eqFilters.put(field, value);
    }

    @Override
    public int getPageNo() {
        return queryParamDTO.getPageNo();
    }

    @Override
    public int getPageSize() {
        return queryParamDTO.getPageSize();
    }

    @Override
    public <T> QueryWrapper<T> toQueryWrapper(Class<T> entityClass) {
        QueryWrapper<T> wrapper = new QueryWrapper<>();
        TableInfo tableInfo = entityClass == null ? null : TableInfoHelper.getTableInfo(entityClass);
        // The parameters are read now, so changes made to them after construction count.
        Map<String, Object> params = queryParamDTO.getQueryParam();
        if (params != null) {
            params.forEach((field, value) -> {
                String column = toColumn(tableInfo, field);
                if (allowedFields.contains(field) && column != null && !ObjectUtil.isEmpty(value)) {
                    if (value instanceof CharSequence) {
                        wrapper.like(column, value);
                    } else {
                        wrapper.eq(column, value);
                    }
                }
            });
        }
        eqFilters.forEach((field, value) -> {
            String column = toColumn(tableInfo, field);
            if (column != null) {
                wrapper.eq(column, value);
            }
        });
        return wrapper;
    }

    private static String toColumn(TableInfo tableInfo, String property) {
        if (tableInfo == null) {
            return StrUtil.toUnderlineCase(property);
        }
        if (property.equals(tableInfo.getKeyProperty())) {
            return tableInfo.getKeyColumn();
        }
        return tableInfo.getFieldList().stream().filter(f -> f.getProperty().equals(property))
                .map(TableFieldInfo::getColumn).findFirst().orElse(null);
    }
}
