/*
 * Runs a form's URL handler and expands placeholders in remote form URLs. doHandle parses the
 * form's urlHandler text as a Spring Expression Language expression, caching each parsed
 * expression by its text. It then evaluates the expression with the action model, the command, the
 * command data, lazily loaded system properties and access to Spring beans. resolveUrlVariables
 * replaces each {name} placeholder in a URL with a value from the instance, the definition, system
 * properties or the current HTTP request, and uses an empty string when no value is found.
 * resolveUrlVariables needs a current HTTP request; doHandle does not.
 */
package com.vellalin.bpm.engine.form;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.PatternPool;
import cn.hutool.core.lang.SimpleCache;
import cn.hutool.core.map.MapWrapper;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.property.SysPropertyService;
import com.vellalin.base.common.utils.AbRequestUtils;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmForm;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanExpressionContext;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.expression.BeanExpressionContextAccessor;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.expression.BeanResolver;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * 远程URL表单处理服务器
 */
@Component
public class BpmUrlFormHandler {
    private final static Logger logger = LoggerFactory.getLogger(BpmUrlFormHandler.class);

    private final BeanExpressionContext beanExpressionContext;
    private final SpelExpressionParser expressionParser = new SpelExpressionParser();
    /**
     * Keyed by the expression text, so forms that share the same handler string reuse one parsed
     * Expression.
     */
    private final SimpleCache<String, Expression> expressionCache = new SimpleCache<>();
    private final SysPropertyService sysPropertyService;
    private final BeanResolver beanResolver;

    public BpmUrlFormHandler(ConfigurableBeanFactory beanFactory, SysPropertyService sysPropertyService) {
        this.beanExpressionContext = new BeanExpressionContext(beanFactory, null);
        this.beanResolver = new BeanFactoryResolver(beanFactory);
        this.sysPropertyService = sysPropertyService;
    }

    public void doHandle(BpmForm bpmForm, ActionCmd<?> actionCmd) {
        ActionModel actionModel = actionCmd.getActionModel();

        logger.debug("instId:{}, taskId:{}, actionName:{} 执行URL表单处理器: {}", actionCmd.getInstanceId(), actionCmd.getTaskId(), actionCmd.getActionName(), bpmForm.getUrlHandler());
        // A null or empty handler means there is nothing to run. The log call on the next line
        // still reads actionModel.getBpmProcessDef().getBpmDefinition(), so both must be non-null
        // even in this case.
        if (StrUtil.isEmpty(bpmForm.getUrlHandler())) {
            logger.debug("流程定义KEY: {}, URL表单处理器为空",actionModel.getBpmProcessDef().getBpmDefinition().getKey());
            return;
        }

        // The supplier parses only on a cache miss, and later calls with the same text skip
        // parsing.
        Expression expression = expressionCache.get(bpmForm.getUrlHandler(), () -> expressionParser.parseExpression(bpmForm.getUrlHandler()));
        StandardEvaluationContext sec = new StandardEvaluationContext(beanExpressionContext);
        sec.setVariable("actionModel", actionModel);
        sec.setVariable("actionCmd", actionCmd);
        // Expressions read properties as #bpmProperty['code']. get delegates to getProperty, which
        // loads the value through getValByCode on first access. The value is then kept in this
        // wrapper's own HashMap, which is created anew for each call and so caches only within one
        // evaluation. computeIfAbsent does not store null, so a missing code is looked up again on
        // every access.
        sec.setVariable("bpmProperty", new MapWrapper<String, String>(new HashMap<>()) {
            public String getProperty(Object key) {
                return getRaw().computeIfAbsent((String) key, sysPropertyService::getValByCode);
            }
            @Override
            public String get(Object o) {
                return getProperty(o);
            }
        });
        sec.setVariable("busData", actionCmd.getData());
        // Allows bare bean names to resolve as properties of the BeanExpressionContext root.
        sec.addPropertyAccessor(new BeanExpressionContextAccessor());
        sec.setBeanResolver(beanResolver);
        // The result is discarded; the expression runs only for its side effects.
        expression.getValue(sec);
    }

    /**
     * 远程URL解析表达式，如{@code http://domain:port/{bizId}/{busKey}"}。<br/>
     * 目前支持格式：
     * <ul>
     *     <li>业务表单主键: {bizId}</li>
     *     <li>请求令牌(Authorization): {token}</li>
     *     <li>requestCookie: {requestCookie.xx}</li>
     *     <li>requestHeader: {requestHeader.xx}</li>
     *     <li>流程定义属性: {bpmDefinition.xx}</li>
     *     <li>流程实例属性: {bpmInstance.xx}</li>
     *     <li>流程参数: {bpmProperty.xx}</li>
     * </ul>
     */
    public String resolveUrlVariables(String url, BpmDefinition bpmDefinition, BpmInstance bpmInstance) {
        Pattern pattern = PatternPool.get("\\{([^\\}]+)\\}");
        Matcher matcher = pattern.matcher(url);

        // Throws NullPointerException when no request is bound to the current thread, even if the
        // URL has no placeholders.
        HttpServletRequest request = Objects.requireNonNull(AbRequestUtils.getHttpServletRequest());
        String evalUrl = url;
        // The matcher scans the original url while replacements go into evalUrl. StrUtil.replace
        // swaps every occurrence of the placeholder at once, so a repeated placeholder just finds
        // nothing left to replace. A name matching no branch is replaced with an empty string.
        while (matcher.find()) {
            String exp = matcher.group();
            String variableName = matcher.group(1);
            String variableValue = null;
            if (StrUtil.equals(variableName, "bizId")) {
                // With no instance, {bizId} becomes an empty string.
                variableValue =  Objects.isNull(bpmInstance) ? null : bpmInstance.getBizId();
            } else if (StrUtil.equals(variableName, "token")) {
                variableValue = request.getHeader("Authorization");
            } else if (StrUtil.startWith(variableName, "bpmDefinition.")) {
                String fieldName = StrUtil.removePrefix(variableName, "bpmDefinition.");
                // The definition property is read through its JavaBean getter. An unknown field
                // name finds no descriptor and yields null, which becomes an empty string. For
                // example, {bpmDefinition.key} calls getKey and converts the result with
                // Convert.toStr.
                variableValue = Optional.ofNullable(BeanUtil.getPropertyDescriptor(BpmDefinition.class, fieldName))
                        .map(PropertyDescriptor::getReadMethod)
                        .map(it->ReflectUtil.invoke(bpmDefinition, it))
                        .map(Convert::toStr)
                        .orElse(null);
            } else if (StrUtil.startWith(variableName, "bpmInstance.")) {
                // With a null instance, every {bpmInstance.xx} placeholder becomes an empty
                // string.
                if(bpmInstance != null){
                    String fieldName = StrUtil.removePrefix(variableName, "bpmInstance.");
                    variableValue = Optional.ofNullable(BeanUtil.getPropertyDescriptor(BpmInstance.class, fieldName))
                            .map(PropertyDescriptor::getReadMethod)
                            .map(it->ReflectUtil.invoke(bpmInstance, it))
                            .map(Convert::toStr)
                            .orElse(null);
                }
            } else if (StrUtil.startWith(variableName, "bpmProperty.")) {
                String code = StrUtil.removePrefix(variableName, "bpmProperty.");
                // Looked up directly on every match and not cached, unlike the bpmProperty map in
                // doHandle.
                variableValue = sysPropertyService.getValByCode(code);
            } else if (StrUtil.startWith(variableName, "requestCookie.")) {
                String cookieName = StrUtil.removePrefix(variableName, "requestCookie.");
                // Cookie names are compared case-insensitively, and the first matching cookie
                // wins.
                Cookie cookie = ArrayUtil.firstMatch(it -> StrUtil.equalsIgnoreCase(cookieName, it.getName()), request.getCookies());
                if (cookie != null) {
                    variableValue = cookie.getValue();
                }
            } else if (StrUtil.startWith(variableName, "requestHeader.")) {
                String headerName = StrUtil.removePrefix(variableName, "requestHeader.");
                variableValue = request.getHeader(headerName);
            }
            evalUrl = StrUtil.replace(evalUrl, exp, StrUtil.nullToEmpty(variableValue));
        }
        return evalUrl;
    }
}
