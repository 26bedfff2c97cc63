/*
 * Describes a workflow action button: the node types it supports, whether it shows, its name and
 * description (taken from its action type by default), whether it is a default button, and its
 * opinion status. The button name drives both the default check and the opinion-status lookup.
 */
package com.vellalin.bpm.engine.action.handler;

import com.vellalin.base.common.property.PropertyEnum;
import com.vellalin.bpm.api.IActionType;
import com.vellalin.bpm.api.enums.OpinionStatus;
import com.vellalin.bpm.core.dto.HandleButtonDTO;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * @Description: 当前节点可执行操作的按钮 button
 */
public interface ActionButton {


    String ACTION_BEAN_SUFFIX = "ActionHandler";

    /**
     * Shared by every implementation and filled lazily from configuration by isDefault.
     */
    Set<String> defaultActionBtns = Collections.synchronizedSet(new HashSet<>());

    /**
     * 前置脚本
     */
    default String getBeforeScript() {
        return "";
    }


    /**
     * 操作类型
     * 强制实现
     */
    default IActionType getActionType() {
        // The name and description defaults call this method, so an implementation must override
        // it or both of those.
        throw new RuntimeException("如果未实现 get ActionType 接口，请务必实现 getActionName,getActionDesc 接口");
    }

    default String getActionBtnName() {
        return getActionType().getKey();
    }

    default String getActionBtnDesc() {
        return getActionType().getName();
    }

    /**
     * 适用节点类型
     * 强制实现
     */
    Boolean isSupport(NodeType nodeType);

    /**
     * 是否显示操作按钮
     */
    default Boolean isDisplay(HandleButtonDTO handleButtonDTO) {
        return true;
    }

    /**
     * 是否特殊加签按钮
     *  -1，不是
     */
    default int isSuperAddition(HandleButtonDTO handleButtonDTO) {
        return -1;
    }


    /**
     * 是否默认按钮：不在配置的非默认按钮列表中即为默认（列表首次调用时加载）
     */
    default Boolean isDefault(){
        synchronized (defaultActionBtns) {
            // An empty configured list leaves the set empty, so the property is read again on each
            // call.
            if(defaultActionBtns.isEmpty()){
                defaultActionBtns.addAll(Arrays.asList(PropertyEnum.BPM_NOT_DEFAULT_BUTTONS.getPropertyValue(String[].class)));
            }
        }
        return !defaultActionBtns.contains(this.getActionBtnName());
    }

    default OpinionStatus getOpinionStatus(){
        // The first constant in declaration order whose key appears in the button name, ignoring
        // case, wins.
        for(OpinionStatus c:OpinionStatus.values()){
            if(getActionBtnName().toLowerCase().indexOf(c.getKey().toLowerCase())!=-1){
                return c;
            }
        }
        return OpinionStatus.UNDEFINED;
    }
}
