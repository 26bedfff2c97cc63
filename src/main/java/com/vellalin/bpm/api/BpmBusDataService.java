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
	 * 加载业务数据（通过formKey）。<br/>
	 * 
	 * @param bizId
	 * @return
	 */
	BpmBusData loadBusData(String bizId, FormClient client ,String formKey);
	
	/**
	 * <p>
	 * 直接加载业务数据（通过表单类型来查找默认表单）。<br/>
	 * 
	 * @param bizId
	 * @param formType
	 * @return
	 */
	BpmBusData loadBusDataByFormType(String bizId,String formType,FormClient client);


	/**
	 * <p>
	 * 根据业务Id加载业务数据。<br/>
	 * 
	 * @param bizId
	 * @return
	 */
	BpmBusData getBusData(String bizId, FormClient client);
	
	/**
	 * <p>
	 * 根据业务Id加载业务数据。<br/>
	 * 
	 * @param bizId
	 * @param usePersisted 使用持久数据
	 * @return
	 */
	BpmBusData getBusDataWithFlag(String bizId, FormClient client,Boolean usePersisted);

	/**
	 * <p>
	 * 获取业务数据对象
	 * @param bizId
	 * @return key:bizKey
	 */
	Map<String, IBizData> getBizDataMap(String bizId);
}
