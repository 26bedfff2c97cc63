package com.vellalin.base.manager;

import com.vellalin.base.api.dto.PageListDTO;
import com.vellalin.base.query.AbQueryFilter;

/**
 * Replacement for the platform's base manager: CRUD and paged query of one entity.
 */
public interface AbBaseManager<T> {

    T getById(String id);

    int create(T entity);

    int update(T entity);

    int removeById(String id);

    PageListDTO<T> query(AbQueryFilter filter);
}
