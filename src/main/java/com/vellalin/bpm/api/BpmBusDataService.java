package com.vellalin.bpm.api;

import com.vellalin.biz.api.persistence.IBizData;
import com.vellalin.bpm.api.enums.FormClient;
import com.vellalin.bpm.api.model.BpmBusData;

import java.util.Map;

/**
 * 流程业务数据服务。<br/>
 */
public interface BpmBusDataService {

	/**
	 * <p>
	 * 加载业务数据（通过nodeKey）。<br/>
	 * 
	 * @param instanceId
	 * @return
	 */
	BpmBusData loadBusData(String instanceId, FormClient client ,String nodeKey);
	
	/**
	 * <p>
	 * 直接加载业务数据（通过表单类型来查找默认表单）。<br/>
	 * 
	 * @param defId
	 * @param instanceId
	 * @return
	 */
	BpmBusData loadBusDataByFormType(String defId,String instanceId,FormClient client);


	/**
	 * <p>
	 * 根据业务Id加载业务数据。<br/>
	 * 
	 * @param taskId
	 * @return
	 */
	BpmBusData getBusData(String taskId, FormClient client);
	
	/**
	 * <p>
	 * 根据业务Id加载业务数据。<br/>
	 * 
	 * @param bizId
	 * @param isReadOnly 是否只读表单
	 * @return
	 */
	BpmBusData getBusDataWithFlag(String bizId, FormClient client,Boolean isReadOnly);

	/**
	 * <p>
	 * 获取业务数据对象
	 * @param instanceId
	 * @return key:bizKey
	 */
	Map<String, IBizData> getBizDataMap(String instanceId);
}
