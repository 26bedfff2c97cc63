package com.vellalin.biz.impl;

import com.vellalin.biz.api.object.IBizObject;
import com.vellalin.biz.api.object.IBizObjectService;
import org.springframework.stereotype.Service;

/**
 * Replacement for the platform's business object service: reads the stub table biz_object.
 */
@Service
public class BizObjectServiceImpl implements IBizObjectService {

    private final BizObjectMapper bizObjectMapper;

    public BizObjectServiceImpl(BizObjectMapper bizObjectMapper) {
        this.bizObjectMapper = bizObjectMapper;
    }

    @Override
    public IBizObject getFillObject(String code) {
        return bizObjectMapper.selectById(code);
    }
}
