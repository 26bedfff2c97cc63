package com.vellalin.biz.impl;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.vellalin.biz.api.object.BizObjectRel;
import com.vellalin.biz.api.object.IBizObject;
import lombok.Data;

/**
 * Replacement for the platform's business object: a row of the stub table biz_object.
 */
@Data
@TableName("biz_object")
public class BizObject implements IBizObject {

    @TableId(type = IdType.INPUT)
    private String code;

    private String name;

    /**
     * The stand-in keeps an object's data as one row, so the relation is the object itself.
     */
    @Override
    public BizObjectRel getRel() {
        return new BizObjectRel(code);
    }
}
