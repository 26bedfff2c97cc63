package com.vellalin.bpm.engine.plugin.identityresolver;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.bpm.engine.action.model.ActionModel;

import java.util.List;

/**
 * 流程模型中人员相关配置解析
 */
public interface BpmIdentityResolver<C extends IdentityResolverConfig> {


    /**
     * 使用这个插件的配置类
     */
    Class<C> getConfigClass();


    /**
     * 当前人员规则支持的类型
     */
    String getType();


    /**
     * 名称
     */
    String getTitle();


    /**
     * 是否支持提取人
     */
    boolean isSupportExtract();


    /**
     * 加载候选人员
     */
    List<SysIdentity> resolve(ActionModel actionModel, C bpmIdentityConfig);

}
