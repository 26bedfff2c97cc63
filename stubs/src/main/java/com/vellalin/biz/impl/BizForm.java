package com.vellalin.biz.impl;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.vellalin.biz.api.form.IBizForm;
import lombok.Data;

/**
 * Replacement for the platform's online form: a row of the stub table biz_form.
 */
@Data
@TableName("biz_form")
public class BizForm implements IBizForm {

    @TableId(type = IdType.INPUT)
    private String code;

    private String name;

    private String boCode;

    private String html;
}
