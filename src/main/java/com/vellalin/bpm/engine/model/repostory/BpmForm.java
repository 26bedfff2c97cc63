/*
 * Describes one form for both PC and mobile clients, either an online form referenced by code or a
 * URL form, and decides whether a form is configured. Emptiness depends on the type: a URL form
 * checks that client's URL, and any other non-empty type checks that client's form code.
 */
package com.vellalin.bpm.engine.model.repostory;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vellalin.bpm.api.enums.FormType;
import com.vellalin.bpm.api.model.BpmDef;

import lombok.Data;

/**
 * 流程表单：在线表单（编码）或 URL 表单，各分 PC 与移动端
 */
@Data
public class BpmForm implements BpmDef {
    private static final long serialVersionUID = 1L;

    /**
     * {@link FormType} 的值：inner 或 url
     */
    private String type;
    private String pcCode;
    private String pcName;
    private String mbCode;
    private String mbName;
    /**
     * 在线表单的业务对象编码
     */
    private String boCode;
    private String pcUrl;
    private String mbUrl;
    /**
     * URL 表单处理器（SpEL）
     */
    private String urlHandler;

    /**
     * Empty when neither the PC nor the mobile form is set.
     */
    @JsonIgnore
    public boolean isFormEmpty() {
        // Both clients must be empty, so a form configured only for PC is not empty.
        return isFormEmpty(false) && isFormEmpty(true);
    }

    /**
     * Empty when the form of that client is not set: the URL for a URL form, the form code otherwise.
     */
    public boolean isFormEmpty(boolean isMobile) {
        // Without a type nothing counts as configured, even when codes or URLs are filled in.
        if (StrUtil.isEmpty(type)) {
            return true;
        }
        if (FormType.URL.equalsWithValue(type)) {
            return StrUtil.isEmpty(isMobile ? mbUrl : pcUrl);
        }
        return StrUtil.isEmpty(isMobile ? mbCode : pcCode);
    }
}
