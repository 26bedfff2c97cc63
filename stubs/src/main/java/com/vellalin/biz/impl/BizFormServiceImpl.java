package com.vellalin.biz.impl;

import cn.hutool.core.util.StrUtil;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.biz.api.constant.BizPermissionType;
import com.vellalin.biz.api.form.IBizForm;
import com.vellalin.biz.api.form.IBizFormDataVO;
import com.vellalin.biz.api.form.IBizFormService;
import com.vellalin.biz.api.object.BizObjectRel;
import com.vellalin.biz.api.persistence.IBizData;
import com.vellalin.biz.api.persistence.IBizDataService;
import org.springframework.stereotype.Service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the platform's online form service: forms from the stub table biz_form, data through
 * IBizDataService. The stand-in keeps no field permissions, so the permission arguments change nothing.
 */
@Service
public class BizFormServiceImpl implements IBizFormService {

    private final BizFormMapper bizFormMapper;

    private final IBizDataService bizDataService;

    public BizFormServiceImpl(BizFormMapper bizFormMapper, IBizDataService bizDataService) {
        this.bizFormMapper = bizFormMapper;
        this.bizDataService = bizDataService;
    }

    @Override
    public IBizForm getByCode(String formCode) {
        return StrUtil.isEmpty(formCode) ? null : bizFormMapper.selectById(formCode);
    }

    @Override
    public IBizFormDataVO getData(String formCode, String bizId, boolean readOnly, BizPermissionType permissionType, String permissionValue) {
        IBizForm form = getByCode(formCode);
        if (form == null) {
            throw new BusinessException("在线表单不存在：" + formCode);
        }
        IBizData bizData = StrUtil.isEmpty(bizId) ? null : bizDataService.createBizData(form.getBoCode(), bizId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(form.getBoCode(), bizData == null ? new LinkedHashMap<>() : toFormData(bizData));
        return new BizFormDataVO(form, data);
    }

    @Override
    public IBizData fromBoData(Map<String, Object> boData, BizObjectRel rel, BizPermissionType permissionType, String permissionValue) {
        return new BizData(rel.getBoCode(), boData);
    }

    @Override
    public Map<String, Object> toFormData(IBizData bizData) {
        return bizData == null ? null : new LinkedHashMap<>(bizData);
    }
}
