/*
 * Resolves identities by running the Groovy script from ScriptResolverConfig through
 * IGroovyScriptEngine, with the action model's variables as bindings, and takes the script's
 * return value as the identity list. The resolver is registered as scriptBpmIdentityResolver with
 * type key "script" and reports extraction as supported.
 */
package com.vellalin.bpm.engine.plugin.identityresolver.script;

import cn.hutool.core.collection.ListUtil;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.common.utils.CastUtils;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.plugin.identityresolver.BpmIdentityResolver;
import com.vellalin.bpm.engine.plugin.identityresolver.IdentityResolverConfig;
import com.vellalin.bpm.engine.util.BpmActionUtil;
import com.vellalin.groovy.script.api.IGroovyScriptEngine;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("scriptBpmIdentityResolver")
public class ScriptBpmIdentityResolver implements BpmIdentityResolver {

    private final IGroovyScriptEngine groovyScriptEngine;

    public ScriptBpmIdentityResolver(IGroovyScriptEngine groovyScriptEngine) {
        this.groovyScriptEngine = groovyScriptEngine;
    }

    @Override
    public Class<ScriptResolverConfig> getConfigClass() {
        return ScriptResolverConfig.class;
    }

    @Override
    public String getType() {
        return "script";
    }

    @Override
    public String getTitle() {
        return "脚本";
    }

    /**
     * A List result is returned as is through an unchecked cast, so its elements are not checked
     * to be SysIdentity. Any other result is cast to an Iterable of SysIdentity and copied into a
     * new ArrayList, and a result that is neither fails with ClassCastException.
     */
    public List<SysIdentity> resolveIdentities(ActionModel actionModel, ScriptResolverConfig config) {
        Object sysIdentities = groovyScriptEngine.evaluate(config.getScript(), BpmActionUtil.getModelVariableMap(actionModel));
        if (sysIdentities instanceof List) {
            return CastUtils.cast(sysIdentities);
        } else {
            return ListUtil.list(false, (Iterable<SysIdentity>) sysIdentities);
        }
    }

    @Override
    public boolean isSupportExtract() {
        return true;
    }

    @Override
    public List resolve(ActionModel model, IdentityResolverConfig config) {
        return resolveIdentities(model, (ScriptResolverConfig) config);
    }
}
