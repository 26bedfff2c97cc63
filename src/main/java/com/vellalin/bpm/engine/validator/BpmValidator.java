package com.vellalin.bpm.engine.validator;

import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;

import java.util.function.Supplier;

/**
 * BPM流程元素校验器
 * 对流程定义的元素完整性进行校验，也可以添加温馨提示。
 */
public interface BpmValidator {
    /**
     * 开始校验，默认不做任何处理
     *
     * @param context 校验上下文
     */
    default void startValidation(ValidationContext context) {
    }

    /**
     * 校验流程最外层元素。
     * 如流程基本信息、全局表单和脚本等元素
     *
     * @param validationContext 校验上下文
     * @param bpmProcessDef     BPM 流程定义
     */
    void validateProcess(ValidationContext validationContext, BpmProcessDef bpmProcessDef);

    /**
     * 校验具体的节点元素。
     * 如开始结束节点、普通用户任务节点和网关节点等
     *
     * @param validationContext 校验上下文
     * @param bpmNodeDef        节点定义
     */
    void validateNode(ValidationContext validationContext, BpmNodeDef bpmNodeDef);

    /**
     * 结束当前流程的校验，以把收集到的日志或增加对流程的校验规则降级成警告信息等。
     * 也可以通过过滤当前上下文的日志来隐藏一些警告信息
     *
     * @param context 校验上下文
     */
    void finishValidation(ValidationContext context);

    /**
     * 动作委托流程元素校验上下文。用于在 {@link ValidationContext} 上下文中添加自定义属性。
     */
    interface ValidationContext {
        /**
         * 获取当前正在校验的流程定义
         *
         * @return 当前正在校验的流程定义
         */
        BpmProcessDef getBpmProcessDef();

        /**
         * 添加一条警告级别的校验信息
         *
         * @param invoker   当日志内容没有具体指向的元素时，将使用该值进行位置指向，通常使用 {@code getClass().getName()} 就行
         * @param messages  警告级别信息
         * @see BpmValidator#getClass()
         */
        void addWarning(Object invoker, String messages);

        /**
         * 添加一条通知级别的校验信息。
         * 如：示例中放入了多少个预设脚本。
         *
         * @param invoker   调用者，用于指定当前警告所指向的元素，通常传递 {@code getClass().getName()} 即可
         * @param messages  通知级别信息
         * @see BpmValidator#getClass()
         */
        void addNotice(Object invoker, String messages);

        /**
         * 添加一条错误级别的校验信息，如：业务实体未配置
         *
         * @param invoker   调用者，用于指定当前警告所指向的元素，通常传递 {@code getClass().getName()} 即可
         * @param messages  错误级别信息
         * @see BpmValidator#getClass()
         */
        void addError(Object invoker, String messages);

        /**
         * 获取已放置的某个上下文属性值
         *
         * @param key           属性名
         * @return 上下文属性，容器没有该属性名时返回 {@code null}
         */
        <T> T getAttribute(Object key);

        /**
         * 从上下文获取该属性，若没有该属性则使用 factory 生成
         *
         * @param key           属性名
         * @param valueProvider 属性生成器
         * @return 属性
         */
        <T> T getOrCreateAttribute(Object key, Supplier<T> valueProvider);

        /**
         * 以错误码的方式添加一条警告，以便于通过错误码进行错误分组。
         *
         * @param errorCode 错误码
         * @param invoker   调用者，用于指定当前警告所指向的元素，通常传递 {@code getClass().getName()} 即可
         * @param messages  警告级别信息
         */
        void addCodedWarning(String errorCode, String invoker, String messages);
    }
}
