package com.vellalin.base.manager.impl;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.vellalin.base.api.dto.PageListDTO;
import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.base.manager.AbBaseManager;
import com.vellalin.base.mapper.AbBaseMapper;
import com.vellalin.base.query.AbQueryFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ResolvableType;

import java.lang.reflect.Field;

/**
 * Replacement for the platform's base manager implementation: CRUD and paged query over the entity's mapper.
 */
public abstract class AbBaseManagerImpl<T> implements AbBaseManager<T> {

    @Autowired
    protected AbBaseMapper<T> baseMapper;

    @Override
    public T getById(String id) {
        return baseMapper.selectById(id);
    }

    /**
     * Inserts the entity; an empty String id is filled with a new id first.
     */
    @Override
    public int create(T entity) {
        Field idField = ReflectUtil.getField(entity.getClass(), "id");
        if (idField != null && idField.getType() == String.class && StrUtil.isEmpty((String) ReflectUtil.getFieldValue(entity, idField))) {
            ReflectUtil.setFieldValue(entity, idField, IdGeneratorUtils.nextId());
        }
        return baseMapper.insert(entity);
    }

    @Override
    public int update(T entity) {
        return baseMapper.updateById(entity);
    }

    @Override
    public int removeById(String id) {
        return baseMapper.deleteById(id);
    }

    @Override
    public PageListDTO<T> query(AbQueryFilter filter) {
        Page<T> page = baseMapper.selectPage(new Page<>(filter.getPageNo(), filter.getPageSize()), filter.toQueryWrapper(getEntityClass()));
        return new PageListDTO<>(page.getRecords(), (int) page.getCurrent(), (int) page.getSize(), page.getTotal());
    }

    @SuppressWarnings("unchecked")
    protected Class<T> getEntityClass() {
        return (Class<T>) ResolvableType.forClass(getClass()).as(AbBaseManagerImpl.class).resolveGeneric(0);
    }
}
