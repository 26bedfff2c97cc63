package com.vellalin.groovy.script.api;

import java.util.Map;

/**
 * Replacement for the platform's Groovy script engine.
 */
public interface IGroovyScriptEngine {

    /**
     * Runs script with vars as its variables and returns its result.
     */
    Object evaluate(String script, Map<String, Object> vars);
}
