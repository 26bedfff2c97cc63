package com.vellalin.bpm.engine.plugin;

/**
 * 流程插件顺序自定义
 */
public interface BpmPluginOrderCustomizer {

    /**
     * 自定义排序
     *
     * @param registration 排序注册
     */
    void customize(BpmPluginOrderRegistration registration);
}
