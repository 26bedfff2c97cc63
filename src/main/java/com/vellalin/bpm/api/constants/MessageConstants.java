package com.vellalin.bpm.api.constants;

/**
 * <pre>
 * 描述：流程消息常量
 * </pre>
 */
public class MessageConstants {

	// 消息的类别
	public static String MSG_TYPE = "msgType";
	
	// 是否急件。
	public static String IS_URGENCY_TASK = "isUrgencyTask";
	
	// 用户。
	public static String USERS = "users";
	
	// 节点KEY
	public static String NODE_KEY = "nodeKey";
	
}
