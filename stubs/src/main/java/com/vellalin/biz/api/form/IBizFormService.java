package com.vellalin.biz.api.form;

import com.vellalin.biz.api.constant.BizPermissionType;
import com.vellalin.biz.api.object.BizObjectRel;
import com.vellalin.biz.api.persistence.IBizData;

import java.util.Map;

/**
 * Replacement for the platform's online form service.
 */
public interface IBizFormService {

    /**
     * The form with this code, null if there is none.
     */
    IBizForm getByCode(String formCode);

    /**
     * The form and its data: the row bizId of the form's business object, or empty data when bizId is empty.
     */
    IBizFormDataVO getData(String formCode, String bizId, boolean readOnly, BizPermissionType permissionType, String permissionValue);

    /**
     * Business data from the form values of one business object.
     */
    IBizData fromBoData(Map<String, Object> boData, BizObjectRel rel, BizPermissionType permissionType, String permissionValue);

    /**
     * The form values of business data.
     */
    Map<String, Object> toFormData(IBizData bizData);
}
