/*
 * Implements the form service with renderForm and resolveFormValue, both of which ignore their
 * arguments and return null for every input.
 */
package com.vellalin.bpm.api;

import com.vellalin.bpm.api.enums.FormType;
import com.vellalin.bpm.api.model.BpmBusData;

import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * 表单权限接口的默认实现
 *
 */
@Service
public class BpmFormPermissionApiImpl implements BpmFormService {

    @Override
    public Object renderForm(BpmBusData flowData, String nodeId, FormType formType, boolean isReadOnly) {
        return null;
    }

    @Override
    public Object resolveFormValue(String defKey, String nodeId, Set<String> boCodes) {
        return null;
    }
}
