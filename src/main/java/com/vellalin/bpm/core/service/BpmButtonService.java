/*
 * Builds the buttons shown for a task in two passes. First, configured buttons are filtered by
 * their action handler's display check and an optional Groovy script. Then every registered action
 * handler may add its own button at a position it picks. Handlers come from the static
 * ActionHandlerRegistry, and one HandleButtonDTO drives both the filtering and the additions. A
 * failing script stops the whole build with a BusinessException.
 */
package com.vellalin.bpm.core.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Pair;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.core.dto.HandleButtonDTO;
import com.vellalin.bpm.engine.action.ActionHandlerRegistry;
import com.vellalin.bpm.engine.action.handler.AbsActionHandler;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmButton;
import com.vellalin.groovy.script.api.IGroovyScriptEngine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmButtonService {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private IGroovyScriptEngine groovyScriptEngine;

    /**
     * Returns a new list and only reads bpmBtnList; buttons that pass keep their configured order.
     */
    public List<BpmButton> buildButtonList(List<BpmButton> bpmBtnList, HandleButtonDTO handleButtonDTO) {
        List<BpmButton> btns = new ArrayList<>();
        for (BpmButton btn : bpmBtnList) {
            AbsActionHandler actionHandler = ActionHandlerRegistry.getActionHandler(btn.getActionName());
            if (actionHandler != null && !actionHandler.isDisplay(handleButtonDTO)) continue;
            if (StrUtil.isNotBlank(btn.getGroovyScript())) {
                // A fresh map per button keeps one script's bindings from reaching the next.
                Map<String, Object> param = MapUtil.newHashMap();
                if (!this.checkGroovyScript(btn, param)) continue;
            }
            btns.add(btn);
        }

        List<Pair<Integer, AbsActionHandler>> addList = new ArrayList<>();
        for (Map.Entry<String, AbsActionHandler<? extends ActionModel>> entry : ActionHandlerRegistry.getActionHandlers().entrySet()) {

            AbsActionHandler handler = entry.getValue();
            // A negative value means add nothing, 0 means append, and a positive value is the
            // index to insert at.
            int index = handler.isSuperAddition(handleButtonDTO);
            if (index < 0)  continue;
            addList.add(new Pair<>(index,handler));
        }
        // Ascending order means earlier inserts shift the buttons later ones land next to. Equal
        // positions keep the registry's iteration order because the list sort is stable.
        CollUtil.sort(addList, new Comparator<Pair<Integer, AbsActionHandler>>() {
            @Override
            public int compare(Pair<Integer, AbsActionHandler> o1, Pair<Integer, AbsActionHandler> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        }).forEach(pair -> {
            int index = pair.getKey();
            // Example: with 3 buttons and positions 0, 1, 5, the first is appended (4 buttons) and
            // the second is inserted at index 1 (5 buttons). Position 5 is not below the size of
            // 5, so it is appended too.
            if (index == 0 || index >= btns.size()) {
                // 0标识添加到末尾
                btns.add(new BpmButton(pair.getValue()));
            } else if (index > 0) {
                // 添加到指定位置
                btns.add(index,new BpmButton(pair.getValue()));
            }
        });

        return btns;
    }

    /**
     * Runs the button's script with the button bound as btn and returns its Boolean result; an
     * empty script passes without running the engine.
     */
    private boolean checkGroovyScript(BpmButton btn, Map<String, Object> params) {
        boolean result = true;
        if (StrUtil.isEmpty(btn.getGroovyScript())) return result;
        try {
            params.put("btn", btn);
            // A null or non-Boolean result fails the unboxing or cast inside the try, so it is
            // reported like any other script error.
            result = (Boolean) groovyScriptEngine.evaluate(btn.getGroovyScript(), params);
            logger.debug("任务节点按钮Groovy脚本{},执行结果{}", btn.getGroovyScript(), result);
        } catch (Exception e) {
            throw new BusinessException(BpmStatusCode.FLOW_DATA_GET_BUTTONS_ERROR.formatDefaultMessage("按钮脚本执行失败，脚本："+btn.getGroovyScript()), e);
        }
        return result;
    }
}
