/*
 * Names configurable flow switches, each pairing a property key and a description with a default
 * value; both defaults shown are Boolean.
 */
package com.vellalin.bpm.api.enums;

import com.vellalin.base.common.property.IBaseProperty;

/**
 * @Description 流程参数控制
 */
public enum BpmPropertyEnum implements IBaseProperty {


    CHECK_FLOW_READ_PERMISSION_SWITCH("isCheckFlowReadPermission", "是否校验流程实例只读权限", true),

    /**
     * 有无流程左侧树统计分类下的流程数据开关
     */
    FLOW_LEFT_TREE_TYPE_SWITCH("flowLeftTreeTypeSwitch", "流程左侧树统计分类下的流程数据开关", false);

    /**
     * 参数键值
     */
    private String key;

    /**
     * 描述
     */
    private String desc;

    /**
     * 默认值
     */
    private Object defaultValue;

    BpmPropertyEnum(String key, String desc, Object defaultValue) {
        this.key = key;
        this.desc = desc;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Typed as Object, so callers must cast it. It is true for CHECK_FLOW_READ_PERMISSION_SWITCH
     * and false for FLOW_LEFT_TREE_TYPE_SWITCH.
     */
    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }
}
