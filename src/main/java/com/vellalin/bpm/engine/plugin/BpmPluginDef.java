package com.vellalin.bpm.engine.plugin;

import com.vellalin.bpm.api.model.BpmDef;

/**
 * 插件定义
 */
public interface BpmPluginDef extends BpmDef {
}
