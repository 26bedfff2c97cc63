/*
 * Declares XML export of process definitions by ID, import helpers that summarize an XML file into
 * overview entries and import such entries, and reading a definition as a Jackson JsonNode.
 */
package com.vellalin.bpm.core.service;

import com.vellalin.bpm.core.entity.overallview.BpmImportOverView;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

/**
 * xml导入导出服务
 */
public interface BpmXmlService {
	/**
	 * Fixed names for the exported list XML, the definition XML, the flow file and the definitions
	 * directory; interface fields are implicitly static.
	 */
	final String listXmlName = "agileBpmListXml";
	final String xmlName = "agileBpmXml";
	final String flowXmlFileName = "agileBpm-flow.xml";
	final String defsDirName = "agileBpmDefs";

	JsonNode readJsonNode(String defId);

	String exportXml(List<String> definitionIds) throws Exception;

	/**
	 * 获取流程相关的概览信息
	 *
	 * @param xmlFile
	 */
	Map<String, List<BpmImportOverView>> getOverViewMap(String xmlFile);

	void importOverView(List<BpmImportOverView> list);
}
