/*
 * Checks that a process has a form, either a global one or one on its start and user-task nodes.
 * validateProcess must run first: it stores a FormVariable under globalKey with the global form
 * flags and a fresh set of inner form codes. validateNode then shares that set with each node, so
 * each inner form code is resolved and reported once per run. validateNode also keeps context
 * counters, and finishValidation turns them into at most one error.
 */
package com.vellalin.bpm.engine.validator.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.Pair;
import cn.hutool.core.text.CharSequenceUtil;

import com.vellalin.base.common.constats.NumberPool;
import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.biz.api.form.IBizForm;
import com.vellalin.biz.api.form.IBizFormService;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.FormType;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.engine.model.repostory.BpmBizModel;
import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.bpm.engine.validator.BpmValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * 校验流程表单的正确性。
 */
@Service("bpmProcessDefFormValidator")
public class BpmProcessDefFormValidatorImpl implements BpmValidator {
    private final IBizFormService bizFormService;
    private final String className = getClass().getName();
    /**
     * The attribute keys are prefixed with the class name so that they stay apart from other
     * validators' entries in the shared context.
     */
    private final String globalKey = getClass().getName() + ".global";
    private final String nodeCounterKey = getClass().getName() + ".nodeCounter";
    private final String nodeLackFormCounterKey = getClass().getName() + ".nodeLackFormCounter";

    public BpmProcessDefFormValidatorImpl(IBizFormService bizFormService) {
        this.bizFormService = bizFormService;
    }

    /**
     * Looked-up forms are cached in a map stored in the context under the service object itself. A
     * code that resolves to a form is then fetched only once per context, while a null result is
     * not stored.
     */
    private IBizForm getBizForm(ValidationContext context, String formCode) {
        Map<String, IBizForm> localCache = context.getOrCreateAttribute(bizFormService, HashMap::new);
        return localCache.computeIfAbsent(formCode, bizFormService::getByCode);
    }

    private void checkForm(ValidationContext context, BpmForm bpmForm, String nodeName, FormVariable variable) {
        // A null or empty form leaves the flags unchanged, so the scope counts as having no form
        // of its own.
        if (bpmForm == null || bpmForm.isFormEmpty()) {
            return;
        }
        boolean supportMobile = NumberPool.BOOLEAN_TRUE.equals(context.getBpmProcessDef().getBpmDefinition().getSupportMobile());
        if (FormType.URL.equalsWithValue(bpmForm.getType())) {
            // A warning is added when a PC URL has no URL handler, or when a mobile URL has no
            // handler and the definition supports mobile. For example, with only a mobile URL, no
            // handler and mobile unsupported, no warning is added, but mobileFormExists is still
            // set.
            boolean addInfoMessage = false;
            if (CharSequenceUtil.isNotEmpty(bpmForm.getPcUrl())) {
                addInfoMessage = CharSequenceUtil.isEmpty(bpmForm.getUrlHandler());
                variable.pcFormExists = true;
            }
            if (CharSequenceUtil.isNotEmpty(bpmForm.getMbUrl())) {
                variable.mobileFormExists = true;
                addInfoMessage |= supportMobile && CharSequenceUtil.isEmpty(bpmForm.getUrlHandler());
            }
            if (addInfoMessage) {
                context.addWarning(className, String.format("%s URL表单未配置表单处理器，请确认是否不需要持久化页面数据？",nodeName));
            }
        } else if (FormType.INNER.equalsWithValue(bpmForm.getType())) {
            // Pairs each code with its display name for PC and mobile, and keeps only the pairs
            // whose code is non-empty.
            Iterator<Pair<String, String>> iterator = Stream.of(Pair.of(bpmForm.getPcCode(), bpmForm.getPcName()), Pair.of(bpmForm.getMbCode(), bpmForm.getMbName()))
                    .filter(item -> CharSequenceUtil.isNotEmpty(item.getKey()))
                    .iterator();
            Set<String> existsFormCodes = variable.formCodes;
            List<BpmBizModel> bizModeList = context.getBpmProcessDef().getBizModeList();
            while (iterator.hasNext()) {
                Pair<String, String> pair = iterator.next();
                // Set.add returns false for a code already seen in this run, from the global form
                // or an earlier node, so that code is neither re-checked nor warned about again.
                if (!existsFormCodes.add(pair.getKey())) {
                    continue;
                }
                IBizForm bizForm = getBizForm(context, pair.getKey());
                // These asserts throw BusinessMessage instead of recording an error. This ends the
                // validation when the form is missing or its business object code is not among the
                // process's business models.
                Assert.notNull(bizForm, () -> new BusinessMessage(BpmStatusCode.BPM_REF_INNER_FORM_NOT_EXISTS.formatDefaultMessage(pair.getValue(), nodeName)));
                Assert.isTrue(CollUtil.contains(bizModeList, bpmBizModel -> bpmBizModel.getCode().equals(bizForm.getBoCode())),
                        () -> new BusinessMessage(BpmStatusCode.BPM_REF_BO_NOT_EXISTS.formatDefaultMessage(bizForm.getName(), nodeName))
                );
                BpmDefinition bpmDefinition = context.getBpmProcessDef().getBpmDefinition();
                // Keyed by form code, so the usages of one form can be grouped together.
                context.addCodedWarning("BPM-DEF-FORM", bizForm.getCode(), String.format("流程 “%s” [%s] 正在使用当前表单",bpmDefinition.getName(),bpmDefinition.getKey()));
            }
            // The flags come from the codes themselves, so a node whose code was skipped as a
            // duplicate still counts as having a form.
            variable.setPcFormExists(CharSequenceUtil.isNotEmpty(bpmForm.getPcCode()));
            variable.setMobileFormExists(CharSequenceUtil.isNotEmpty(bpmForm.getMbCode()));
        }
    }

    @Override
    public void validateProcess(ValidationContext context, BpmProcessDef processDef) {
        BpmForm bpmForm = processDef.getDefaultForm();
        // If a variable already exists it is reused, but its code set is replaced with a new one,
        // which restarts deduplication for this pass.
        FormVariable variable = context.getOrCreateAttribute(globalKey, FormVariable::new);
        variable.formCodes = new HashSet<>();
        this.checkForm(context, bpmForm, "全局表单", variable);
    }

    @Override
    public void validateNode(ValidationContext context, BpmNodeDef nodeDef) {
        if (!NodeType.START.equals(nodeDef.getType()) && !NodeType.USERTASK.equals(nodeDef.getType())) {
            return;
        }
        BpmForm nodeForm = nodeDef.getNodeForm();
        // This relies on validateProcess having already stored the global variable.
        FormVariable globalVar = context.getAttribute(globalKey);
        FormVariable nodeVariable = new FormVariable();
        // The node uses the same set object as the global variable, so codes collect across all
        // nodes.
        nodeVariable.formCodes = globalVar.formCodes;
        this.checkForm(context, nodeForm, nodeDef.getName(), nodeVariable);
        context.<AtomicInteger>getOrCreateAttribute(nodeCounterKey, AtomicInteger::new).incrementAndGet();
        // 没有全局表单且节点无表单
        if (!nodeVariable.hasAnyForm() && !globalVar.hasAnyForm()) {
            // This counter goes up only when both the node and the global form lack any form.
            context.<AtomicInteger>getOrCreateAttribute(nodeLackFormCounterKey, AtomicInteger::new).incrementAndGet();
        }
    }

    @Override
    public void finishValidation(ValidationContext context) {
        FormVariable globalVar = context.getAttribute(globalKey);
        // A missing counter means no start or user-task node was validated, so the count becomes
        // 0.
        int nodeCounter = Optional.ofNullable(context.<AtomicInteger>getAttribute(nodeCounterKey))
                .map(AtomicInteger::get)
                .orElse(0);
        int nodeLackFormCounter = Optional.ofNullable(context.<AtomicInteger>getAttribute(nodeLackFormCounterKey))
                .map(AtomicInteger::get)
                .orElse(0);

        // Worked example: with three nodes, no global form and one node without a form, the lack
        // counter is 1 and the error is added. With a global form the lack counter stays 0, so no
        // error is added.
        boolean writeDangerMessage = false;
        if (nodeCounter > 0) {
            if (nodeLackFormCounter != 0) {
                writeDangerMessage = true;
            }
        } else if (!globalVar.hasAnyForm()) {
            // 若节点计数为 0， 表示没有任务节点，此时只检查全局表单是否存在
            writeDangerMessage = true;
        }

        // 满足以下任一情况时，添加一条错误提示。
        // 1.无任务节点，但是全局表单为空
        // 2.存在任务节点，但是全局表单没有配置，并且有一个节点没有配置
        if (writeDangerMessage) {
            context.addError(getClass().getName(), "请配置流程表单 ！！！");
        }
    }


    /**
     * Holds the form flags for one scope (global or a single node) plus the shared set of inner
     * form codes.
     */
    private final static class FormVariable {
        boolean mobileFormExists;
        boolean pcFormExists;
        Set<String> formCodes;

        public void setMobileFormExists(boolean existsMbForm) {
            if (mobileFormExists == existsMbForm) {
                // do noting
                return;
            }
            mobileFormExists = existsMbForm;
        }

        public void setPcFormExists(boolean existsPcForm) {
            if (pcFormExists == existsPcForm) {
                // do noting
                return;
            }
            pcFormExists = existsPcForm;
        }

        boolean hasAnyForm() {
            return pcFormExists || mobileFormExists;
        }
    }
}
