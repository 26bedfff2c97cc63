/*
 * Evaluates a gateway condition expression against script arguments, giving true or false.
 */
package com.vellalin.bpm.api.engine.gateway;

/**
 * <p>
 * 网关条件脚本处理逻辑。<br/>
 * 
 */
public interface GatewayConditionGoovyEvaluate {

    boolean evaluate(String expression, Object scriptArgs);

}
