/*
 * Posts the current action's form data to a remote URL form service and applies the reply to the
 * command being submitted. The request carries the definition key and id, the instance id, the
 * node key for task actions, the action name, the opinion, the business data and the business id,
 * all read through ActionContext. The reply must pass the success check. A business id it returns
 * becomes the command's bizId, and variables it returns are merged into the command's preset
 * variables.
 */
package com.vellalin.bpm.engine.form;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.vellalin.base.api.vo.ApiResponse;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.utils.AbRestTemplateUtil;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.base.common.vo.ApiResponseExtractor;
import com.vellalin.bpm.api.dto.invoke.BpmUrlFormSaveDTO;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.vo.BpmUrlFormResponseDTO;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * URL 表单Rpc
 */
@Component("urlFormRpc")
public class UrlFormRpc {

    private static final Logger logger = LoggerFactory.getLogger(UrlFormRpc.class);


    /**
     * ActionContext must hold the current action model and the command being submitted, and the
     * model's BpmInstance must be non-null, because the first DTO fields are read from it.
     */
    public void saveUrlForm(String url) {
        RestTemplate restTemplate = AbRestTemplateUtil.getRestTemplate(url);

        ActionModel actionModel = ActionContext.getActionModel();
        ActionCmd<ActionModel> actionCmd = ActionContext.submitActionCmd();

        // 构造请求参数
        BpmUrlFormSaveDTO urlFormSaveDTO = new BpmUrlFormSaveDTO();
        // 基础信息
        urlFormSaveDTO.setFlowKey(actionModel.getBpmInstance().getDefKey());
        urlFormSaveDTO.setFlowId(actionModel.getBpmInstance().getDefId());
        urlFormSaveDTO.setInstanceId(actionModel.getBpmInstance().getId());
        // 节点key
        if (actionModel instanceof TaskActionModel) {
            // Only task actions send a node key; for other action models nodeKey stays unset.
            urlFormSaveDTO.setNodeKey(((TaskActionModel) actionModel).getBpmTask().getNodeKey());
        }
        // actionName
        urlFormSaveDTO.setActionName(actionCmd.getActionName());
        // 审批意见
        urlFormSaveDTO.setOption(actionCmd.getOpinion());
        // 参数数据
        if (actionCmd.getData() != null) {
            urlFormSaveDTO.setBizData(actionCmd.getData());
        }
        urlFormSaveDTO.setBizId(actionModel.getBpmInstance().getBizId());
        if (logger.isDebugEnabled()) {
            logger.debug("instId:{} nodeKey:{} actionName:{}, 调用URL表单处理器-请求数据: {}", urlFormSaveDTO.getInstanceId(), urlFormSaveDTO.getNodeKey(), urlFormSaveDTO.getActionName(), JsonUtils.toJSONString(urlFormSaveDTO));
        }
        // 调用远程方法
        String apiResString;
        try {
            apiResString = restTemplate.postForObject(AbRestTemplateUtil.tellUrl(url), urlFormSaveDTO, String.class);
        } catch (Exception e) {
            // Any error during the POST, including connection failures and HTTP error statuses
            // thrown by RestTemplate, becomes a HANDLER_ERROR BusinessException that keeps the
            // original message and cause.
            throw new BusinessException(BpmStatusCode.HANDLER_ERROR.formatDefaultMessage(e.getMessage()), e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("instId:{} taskId:{} actionName:{}, 调用URL表单处理器-返回数据: {}", urlFormSaveDTO.getInstanceId(), urlFormSaveDTO.getNodeKey(), urlFormSaveDTO.getActionName(), apiResString);
        }
        // 处理返回值
        ApiResponse<BpmUrlFormResponseDTO> apiResponse = JsonUtils.parseObject(apiResString, new TypeReference<ApiResponse<BpmUrlFormResponseDTO>>() {
        });
        // The parsed reply goes through assertSuccess before its data is read, and the Optional is
        // empty when no data object came back.
        Optional<BpmUrlFormResponseDTO> saveVoOpt = ApiResponseExtractor.of(apiResponse).assertSuccess().getDataOptional();

        // 获取主键ID并设置
        String resBizId = saveVoOpt.map(BpmUrlFormResponseDTO::getBizId).orElse(null);
        // Only a warning, and processing continues. It fires when neither the request nor the
        // reply has a business id, for example an instance bizId of "" and a reply without bizId.
        if (CharSequenceUtil.isEmpty(urlFormSaveDTO.getBizId()) && CharSequenceUtil.isEmpty(resBizId)) {
            logger.warn("instId:{} nodeKey:{} actionName:{} 远程表单处理器执行后未返回业务主键！请确认是不是 没有需要保存的业务数据", urlFormSaveDTO.getInstanceId(), urlFormSaveDTO.getNodeKey(), urlFormSaveDTO.getActionName());
        }
        // A non-empty business id from the reply overrides whatever bizId the command already had.
        if (CharSequenceUtil.isNotEmpty(resBizId)) {
            actionCmd.setBizId(resBizId);
        }

        // 设置预存变量
        saveVoOpt.map(BpmUrlFormResponseDTO::getVariables).filter(MapUtil::isNotEmpty).ifPresent(variables -> {
            if (actionCmd.getPresetVariable() == null) {
                actionCmd.setPresetVariable(new HashMap<>(variables));
            } else {
                actionCmd.getPresetVariable().putAll(variables);
            }
        });
    }

}
