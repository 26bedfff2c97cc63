package com.vellalin.bpm.api.constants;

/***
 * 流程通用常量配置
 * @className : FlowConstants 
 */
public class FlowConstants {
	
	/**
	 * 流程种类
	 */
	public static final String FLOW_TYPE = "flowType";
}
