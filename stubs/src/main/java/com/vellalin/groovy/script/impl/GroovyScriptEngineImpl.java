package com.vellalin.groovy.script.impl;

import com.vellalin.groovy.script.api.IGroovyScriptEngine;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.springframework.stereotype.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the platform's Groovy script engine: GroovyShell, each script text compiled once.
 */
@Service
public class GroovyScriptEngineImpl implements IGroovyScriptEngine {

    private final GroovyShell shell = new GroovyShell();

    private final Map<String, Class<? extends Script>> scriptClasses = new ConcurrentHashMap<>();

    @Override
    public Object evaluate(String script, Map<String, Object> vars) {
        Class<? extends Script> scriptClass = scriptClasses.computeIfAbsent(script, s -> shell.parse(s).getClass());
        Binding binding = vars == null ? new Binding() : new Binding(vars);
        return InvokerHelper.createScript(scriptClass, binding).run();
    }
}
