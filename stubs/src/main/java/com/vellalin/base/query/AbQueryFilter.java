package com.vellalin.base.query;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

/**
 * Replacement for the platform's query filter: paging plus conditions for a MyBatis-Plus query.
 */
public interface AbQueryFilter {

    int getPageNo();

    int getPageSize();

    /**
     * The conditions on the table of entityClass; properties that are no column of it are left out.
     * A null entityClass maps every property to its underscore column.
     */
    <T> QueryWrapper<T> toQueryWrapper(Class<T> entityClass);

    default <T> QueryWrapper<T> toQueryWrapper() {
        return toQueryWrapper(null);
    }
}
