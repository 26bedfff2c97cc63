/*
 * Declares a single callback, execute, that takes no arguments and returns nothing.
 */
package com.vellalin.bpm.api.engine.callback;

/**
 * <p>
 * 引擎执行回调接口。<br/>
 * 
 */
public interface EngineCallback {

	void execute();
}
