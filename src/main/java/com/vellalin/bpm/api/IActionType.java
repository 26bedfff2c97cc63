package com.vellalin.bpm.api;

/**
 * Describes an action: key identifies it, sn orders it.
 */
public interface IActionType {

    /**
     * 动作标识
     * @return
     */
    String getKey();
    /**
     * 动作名称
     * @return
     */
    String getName();

    /**
     *  排序
     * @return
     */
    int getSn();
}
