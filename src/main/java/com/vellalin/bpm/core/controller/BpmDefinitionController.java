/*
 * A REST controller under a configurable URL prefix that manages process definitions: paged
 * listing, saving metadata, saving and loading a BPMN design, switching the main version,
 * duplicating, clearing caches, listing user-task nodes and deleting. Most endpoints hand off
 * directly to BpmDefinitionManager. The user-task listing instead loads a parsed BpmProcessDef
 * from BpmProcessDefManager and walks its node graph. saveDesign reads a validation result from a
 * thread-bound map, stored under the result class name, after updateBpmnModel returns, and removes
 * it in the same step.
 */
package com.vellalin.bpm.core.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.vellalin.base.api.dto.PageListDTO;
import com.vellalin.base.api.dto.QueryParamDTO;
import com.vellalin.base.api.vo.ApiResponse;
import com.vellalin.base.api.vo.PageListVO;
import com.vellalin.base.common.cache.ICache;
import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.base.common.utils.ThreadMapUtil;
import com.vellalin.base.query.impl.DefaultAbQueryFilter;
import com.vellalin.base.web.controller.AbBaseController;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.core.dto.BpmDefinitionDuplicateDTO;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.core.vo.BpmDefinitionVO;
import com.vellalin.bpm.core.vo.BpmProcessDefValidateResultVO;
import com.vellalin.bpm.engine.event.BpmDefinitionUpdateEvent;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${ab.bpm-rest-prefix:/ab-bpm}/bpm/definition")
public class BpmDefinitionController extends AbBaseController {
    @Autowired
    BpmDefinitionManager bpmDefinitionManager;
    @Autowired
    BpmProcessDefManager bpmProcessDefManager;
    @Autowired
    ICache cache;

    /**
     * These are the query-parameter keys that DefaultAbQueryFilter may turn into filter
     * conditions. listJson also reads isVersions itself to decide whether to restrict results to
     * main versions.
     */
    private final Set<String> queryFields = CollUtil.newHashSet("name", "key", "typeCode", "isVersions", "processEditor");

    @RequestMapping(value = "listJson", produces = "application/json")
    public ApiResponse<PageListVO<BpmDefinition>> listJson(@Valid @RequestBody QueryParamDTO queryParamDto) {
        DefaultAbQueryFilter queryFilter = new DefaultAbQueryFilter(queryParamDto, queryFields);
        // An absent isVersions counts as false, so a plain list request gets only main versions.
        Boolean isVersions = MapUtil.getBool(queryParamDto.getQueryParam(), "isVersions", false);
        // 默认不用查出所有版本号，只查主要版本号
        if (!isVersions) {
            // Only rows with isMain equal to 1 are returned, so each definition is listed by its
            // main version rather than by every stored version.
            queryFilter.eqFilter("isMain", NumberUtils.INTEGER_ONE);
        } else {
            queryParamDto.setQueryParam(MapUtil.removeAny(queryParamDto.getQueryParam(), "isVersions"));
        }

        PageListDTO<BpmDefinition> pageList = bpmDefinitionManager.query(queryFilter);
        return ApiResponse.success(pageList);
    }

    @RequestMapping(value = "save", produces = "application/json")
    public ApiResponse<String> saveDefinition(@RequestBody BpmDefinition bpmDefinition) throws Exception {
        // An empty id means a new definition. Otherwise the stored record is loaded, and only
        // desc, typeCode, name, iconStyle, sn and hidden are copied from the request, so any other
        // fields in the body are ignored on update.
        if (StrUtil.isEmpty(bpmDefinition.getId())) {
            bpmDefinitionManager.create(bpmDefinition);
        } else {
            BpmDefinition def = bpmDefinitionManager.getById(bpmDefinition.getId());
            def.setDesc(bpmDefinition.getDesc());
            def.setTypeCode(bpmDefinition.getTypeCode());
            def.setName(bpmDefinition.getName());
            def.setIconStyle(bpmDefinition.getIconStyle());
            def.setSn(bpmDefinition.getSn());
            def.setHidden(bpmDefinition.getHidden());
            bpmDefinitionManager.update(def);
            // The event is published after update, with the record as it was just persisted.
            SpringUtil.publishEvent(new BpmDefinitionUpdateEvent(def));
        }
        // For a new definition, this is the id found on the request object after create returns.
        return ApiResponse.success(bpmDefinition.getId());
    }

    @RequestMapping(value = "saveDesign", produces = "application/json")
    public ApiResponse<Map<String, Object>> saveDesign(@Valid @RequestBody BpmDefinitionVO bpmDefinition) throws Exception {
        // The editor type is always set to bpmn here, whatever the client sent.
        bpmDefinition.setProcessEditor("bpmn");
        // The returned definition is the one whose id goes back to the client as defId.
        BpmDefinition newVersionDef = bpmDefinitionManager.updateBpmnModel(bpmDefinition);
        // Removing the entry, rather than just reading it, keeps the result from staying in the
        // thread-bound map for later requests handled on the same thread.
        BpmProcessDefValidateResultVO resultVO = (BpmProcessDefValidateResultVO) ThreadMapUtil.remove(BpmProcessDefValidateResultVO.class.getName());
        Map<String, Object> dataMap = MapUtil.newHashMap(2);
        dataMap.put("defId", newVersionDef.getId());
        dataMap.put("validateMessage", resultVO);
        return ApiResponse.success(dataMap);
    }

    @RequestMapping(value = "getDesign", produces = "application/json")
    public ApiResponse<BpmDefinitionVO> getDesign(@RequestParam(name = "id") String id) throws Exception {
        BpmDefinitionVO bpmDefinition = bpmDefinitionManager.getDesign(id);
        return ApiResponse.success(bpmDefinition);
    }

    @RequestMapping(value = "get", produces = "application/json")
    public ApiResponse<BpmDefinition> getDefinition(@RequestParam(name = "id") String id) {
        // An empty or missing id returns success with null data and does no lookup.
        BpmDefinition entity = null;
        if (StringUtils.hasLength(id)) {
            entity = bpmDefinitionManager.getById(id);
        }

        return ApiResponse.success(entity);
    }

    @RequestMapping("setMain")
    public ApiResponse<String> setMain(@RequestParam(name = "id") String id) throws Exception {
        bpmDefinitionManager.setDefinition2Main(id);
        return ApiResponse.success();
    }

    @RequestMapping(value = "/duplicate",method = RequestMethod.POST, produces = "application/json",consumes ="application/json")
    public ApiResponse<String> duplicate(@RequestBody BpmDefinitionDuplicateDTO bpmDefinitionDuplicateDTO) {
        BpmDefinition bpmDefinition = bpmDefinitionManager.duplicate(bpmDefinitionDuplicateDTO);
        return ApiResponse.success(bpmDefinition.getId());
    }

    @RequestMapping("clearBpmCache")
    public ApiResponse<String> clearCache() throws Exception {
        // The shared bpm cache region is cleared first, then the manager's own model cache.
        cache.invalidateRegion("bpm");
        bpmDefinitionManager.clearBpmnModelCache(null);
        return ApiResponse.success("清除流程缓存成功！");
    }


    @RequestMapping("/getAllUserTaskNode")
    public ApiResponse listUserTaskNodes(@RequestParam("defId") String defId) {
        // The definition is looked up in parsed form, because its node graph is needed below.
        BpmProcessDef bpmProcessDef = bpmProcessDefManager.getProcessDef(defId);
        if (bpmProcessDef == null) {
            // A missing definition ends the request with a business error that includes defId.
            throw new BusinessMessage(BpmStatusCode.DEF_LOST.formatDefaultMessage(defId));
        }
        BpmNodeDef startBpmNodeDef = bpmProcessDef.getStartEvent();
        // The walk is breadth-first from the start event's outgoing nodes. A node's successors are
        // queued only the first time walked accepts it, so cycles end. For example, with start to
        // A (user task), A to B, and B back to A, the second A is dequeued but not expanded again,
        // and its key is already recorded.
        Set<BpmNodeDef> walked =  new HashSet<>();
        Map<String, String> userTaskMap = new LinkedHashMap<>();
        LinkedList<BpmNodeDef> bpmNodeDefLinkedList = new LinkedList<>(startBpmNodeDef.getOutcomeNodes());
        while (!bpmNodeDefLinkedList.isEmpty()){
            BpmNodeDef bpmNodeDefItem = bpmNodeDefLinkedList.remove();
            // Nodes with no outgoing nodes are never added to walked, but they have nothing to
            // queue anyway.
            if(CollUtil.isNotEmpty(bpmNodeDefItem.getOutcomeNodes()) && walked.add(bpmNodeDefItem)){
                bpmNodeDefLinkedList.addAll(bpmNodeDefItem.getOutcomeNodes());
            }
            // Keys are kept in the order they are first reached, because LinkedHashMap keeps
            // insertion order. A key reached again keeps its first name.
            if(NodeType.USERTASK.equals(bpmNodeDefItem.getType()) && !userTaskMap.containsKey(bpmNodeDefItem.getNodeKey()) ){
                userTaskMap.put(bpmNodeDefItem.getNodeKey(),bpmNodeDefItem.getName());
            }
        }

        //补齐start节点连线中丢失的节点
        BpmProcessDef startBpmDef = startBpmNodeDef.getBpmProcessDef();
        // Every user task in the definition's full node list that the walk did not reach is then
        // added after the traversal-ordered ones. This way, tasks missing from the start node's
        // links still appear.
        if(startBpmDef!=null && CollUtil.isNotEmpty(startBpmDef.getBpmNodeDefList())){
            for(BpmNodeDef nodeDef:startBpmDef.getBpmNodeDefList()){
                if(NodeType.USERTASK.equals(nodeDef.getType()) && !userTaskMap.containsKey(nodeDef.getNodeKey())){
                    userTaskMap.put(nodeDef.getNodeKey(),nodeDef.getName());
                }
            }
        }
        walked.clear();
        return ApiResponse.success(userTaskMap);
    }

    @RequestMapping("/remove")
    public ApiResponse removeDefinition(@RequestParam("id") String id) {
        // Deletion is fully delegated, and success is reported with a fixed message.
        bpmDefinitionManager.removeById(id);
        return ApiResponse.success().withMessage("删除成功");
    }
}
