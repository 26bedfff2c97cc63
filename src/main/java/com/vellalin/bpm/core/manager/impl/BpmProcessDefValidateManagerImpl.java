/*
 * Runs every registered BpmValidator over a built process definition and collects their findings.
 * validate first deletes the connect records stored for the definition's id. It then drives the
 * validators through begin, process, per-node and finish phases with one shared ValidateContext.
 * Validators report through the context, which lazily builds three grouped message maps, an
 * attribute map shared across validators and phases, and a list of connect records. Afterwards any
 * collected records are saved, and each message map is flattened into its list on the result.
 */
package com.vellalin.bpm.core.manager.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.multi.ListValueMap;

import com.vellalin.base.common.utils.CastUtils;
import com.vellalin.bpm.core.manager.BpmProcessDefValidateManager;
import com.vellalin.bpm.core.vo.BpmProcessDefValidateResultVO;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.validator.BpmValidator;
import com.vellalin.sys.api.SysConnectRecordApi;
import com.vellalin.sys.api.dto.SysConnectRecordDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service("bpmProcessDefValidateManager")
public class BpmProcessDefValidateManagerImpl implements BpmProcessDefValidateManager {

    private final Collection<BpmValidator> validators;
    private final SysConnectRecordApi sysConnectRecordApi;

    /**
     * The validator collection is supplied by the container, and its iteration order is the order
     * every phase uses.
     */
    public BpmProcessDefValidateManagerImpl(Collection<BpmValidator> validators, SysConnectRecordApi sysConnectRecordApi) {
        this.validators = validators;
        this.sysConnectRecordApi = sysConnectRecordApi;
    }

    @Override
    public BpmProcessDefValidateResultVO validate(BpmProcessDef processDef) {
        // Removal runs before the empty-validator check, so a definition with no validators still
        // loses its old records and gets an empty result.
        this.sysConnectRecordApi.removeBySourceId(processDef.getBpmDefinition().getId(), null);

        if (CollUtil.isEmpty(validators)) {
            return new BpmProcessDefValidateResultVO();
        }

        ValidateContext context = new ValidateContext(processDef);
        // Phase order: every validator begins, then process checks, then each node through all
        // validators, then every validator finishes. Any check can rely on all startValidation
        // calls having run.
        this.validators.forEach(validator -> validator.startValidation(context));
        this.validators.forEach(validator -> validator.validateProcess(context, processDef));
        // A null or empty node list becomes an empty stream; otherwise each node passes through
        // all validators before the next node starts.
        Optional.ofNullable(processDef.getBpmNodeDefList()).filter(CollUtil::isNotEmpty).map(Collection::stream).orElseGet(Stream::empty).forEach(e -> {
            this.validators.forEach(validator -> validator.validateNode(context, e));
        });
        this.validators.forEach(validator -> validator.finishValidation(context));

        // Records are saved only when at least one coded warning was added. Each carries this
        // definition's id as its source, matching the removal at the start, so a run replaces the
        // previous run's records.
        Optional.ofNullable(context.connectRecords).filter(CollUtil::isNotEmpty).ifPresent(this.sysConnectRecordApi::save);

        BpmProcessDefValidateResultVO result = new BpmProcessDefValidateResultVO();
        // The mapping follows the context methods: addNotice fills warnMessages, addError fills
        // dangerMessages and addWarning fills infoMessages.
        pushMessages(context.warnMessages, result::setWarnMessages);
        pushMessages(context.dangerMessages, result::setDangerMessages);
        pushMessages(context.infoMessages, result::setInfoMessages);

        return result;
    }

    /**
     * Group keys are dropped and the per-group lists concatenated. A map that was never created
     * leaves the consumer uncalled, so that result list stays at its default.
     */
    private void pushMessages(ListValueMap< Object, String> messages, Consumer<List<String>> consumer) {
        Optional.ofNullable(messages)
                .map(Map::values)
                .map(o -> o.stream().flatMap(Collection::stream).collect(Collectors.toList()))
                .ifPresent(consumer);
    }

    /**
     * A new context is created for each validate call, so attributes and messages never carry over
     * between validations; every collection starts null until first used.
     */
    private static final class ValidateContext implements BpmValidator.ValidationContext {
        final BpmProcessDef processDef;

        ListValueMap<Object, String> warnMessages;

        ListValueMap<Object, String> dangerMessages;

        ListValueMap<Object, String> infoMessages;

        Map<Object, Object> attributes;

        List<SysConnectRecordDTO> connectRecords;

        public ValidateContext(BpmProcessDef processDef) {
            this.processDef = processDef;
        }

        @Override
        public BpmProcessDef getBpmProcessDef() {
            return this.processDef;
        }

        @Override
        public <T> T getOrCreateAttribute(Object key, Supplier<T> loader) {
            if (this.attributes == null) {
                this.attributes = new HashMap<>();
            }
            if (loader == null) {
                return CastUtils.cast(this.attributes.get(key));
            }
            return CastUtils.cast(this.attributes.computeIfAbsent(key, k -> loader.get()));
        }

        @Override
        public <T> T getAttribute(Object key) {
            return getOrCreateAttribute(key, null);
        }

        @Override
        public void addNotice(Object group, String warnMessage) {
            if (this.warnMessages == null) {
                // Only this map is backed by a LinkedHashMap, so notice groups come out in the
                // order they were first added; values within any group keep their insertion order.
                this.warnMessages = new ListValueMap<>(new LinkedHashMap<>());
            }
            this.warnMessages.putValue(group, warnMessage);
        }

        @Override
        public void addError(Object group, String dangerMessage) {
            if (this.dangerMessages == null) {
                this.dangerMessages = new ListValueMap<>();
            }
            this.dangerMessages.putValue(group, dangerMessage);
        }

        @Override
        public void addWarning(Object group, String infoMessage) {
            if (this.infoMessages == null) {
                this.infoMessages = new ListValueMap<>();
            }
            this.infoMessages.putValue(group, infoMessage);
        }

        @Override
        public void addCodedWarning(String type, String targetId, String notice) {
            if (this.connectRecords == null) {
                this.connectRecords = new ArrayList<>();
            }
            SysConnectRecordDTO connectRecord = new SysConnectRecordDTO();
            connectRecord.setType(type);
            connectRecord.setSourceId(getBpmProcessDef().getBpmDefinition().getId());
            connectRecord.setTargetId(targetId);
            connectRecord.setNotice(notice);

            this.connectRecords.add(connectRecord);
        }
    }
}
