package com.vellalin.biz.impl;

import com.vellalin.biz.api.form.IBizForm;
import com.vellalin.biz.api.form.IBizFormDataVO;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Map;

/**
 * Replacement for the platform's form data view.
 */
@Data
@AllArgsConstructor
public class BizFormDataVO implements IBizFormDataVO {

    private IBizForm form;

    private Map<String, Object> data;
}
