package com.vellalin.bpm.api;

import com.vellalin.bpm.api.enums.FormType;
import com.vellalin.bpm.api.model.BpmBusData;

import java.util.Set;

/**
 * Both methods return Object, so callers cast to whatever type the implementation in use produces.
 */
public interface BpmFormService {
	
	/**
	 * <p>
	 * 根据表单类型渲染表单对象。<br/>
	 * 
	 * @param busData   业务数据
	 * @param key       表单键
	 * @param formType  表单类型
	 * @param readonly  是否仅只读
	 * 
	 * @return 表单字符串
	 */
	Object renderForm(BpmBusData busData, String key, FormType formType, boolean readonly);
	
	Object resolveFormValue(String taskId, String ticket, Set<String> names);

	
}
