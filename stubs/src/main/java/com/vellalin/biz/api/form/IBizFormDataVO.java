package com.vellalin.biz.api.form;

import java.util.Map;

/**
 * Replacement for the platform's form data view: the form plus its data by business object code.
 */
public interface IBizFormDataVO {

    IBizForm getForm();

    Map<String, Object> getData();
}
