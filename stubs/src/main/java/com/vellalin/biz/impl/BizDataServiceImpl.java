package com.vellalin.biz.impl;

import cn.hutool.core.util.StrUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.biz.api.persistence.IBizData;
import com.vellalin.biz.api.persistence.IBizDataService;
import org.springframework.stereotype.Service;

import java.util.Map;

/**
 * Replacement for the platform's business data persistence: one JSON row per business object row in the stub table biz_data.
 */
@Service
public class BizDataServiceImpl implements IBizDataService {

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {
    };

    private final BizDataMapper bizDataMapper;

    public BizDataServiceImpl(BizDataMapper bizDataMapper) {
        this.bizDataMapper = bizDataMapper;
    }

    @Override
    public IBizData createBizData(String boCode, String bizId) {
        String json = bizDataMapper.selectData(boCode, bizId);
        if (json == null) {
            return null;
        }
        BizData bizData = new BizData(boCode, JsonUtils.parseObject(json, MAP_TYPE));
        bizData.setBizId(bizId);
        return bizData;
    }

    @Override
    public IBizData cloneData(String boCode, String bizId) {
        IBizData source = createBizData(boCode, bizId);
        if (source == null) {
            return null;
        }
        BizData copy = new BizData(boCode, source);
        copy.remove(BizData.ID);
        return copy;
    }

    @Override
    public String saveData(IBizData bizData) {
        if (StrUtil.isEmpty(bizData.getBizId())) {
            bizData.setBizId(IdGeneratorUtils.nextId());
        }
        String json = JsonUtils.toJSONString(bizData);
        if (bizDataMapper.update(bizData.getBoCode(), bizData.getBizId(), json) == 0) {
            bizDataMapper.insert(bizData.getBoCode(), bizData.getBizId(), json);
        }
        return bizData.getBizId();
    }
}
