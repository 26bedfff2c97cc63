/*
 * Extends a stored process definition with the forms a client needs alongside it: the start form,
 * a global form and a mobile global form. The two-argument constructor fills the inherited
 * definition fields by property copy and takes the start form from the parsed process model. The
 * two global forms are only set through their setters.
 */
package com.vellalin.bpm.core.vo;

import com.vellalin.base.common.utils.BeanCopierUtils;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;

import java.io.Serializable;

public class BpmDefinitionConfigVO extends BpmDefinition implements Serializable {
    private static final long serialVersionUID = -2604308210647167039L;
    //发起表单
    private BpmForm instForm;
    //全局表单
    private BpmForm globalForm;
    //移动全局表单
    private BpmForm globalMobileForm;

    public BpmForm getInstForm() {
        return this.instForm;
    }

    public void setInstForm(BpmForm startForm) {
        this.instForm = startForm;
    }


    /**
     * Copies the definition's properties first, then sets the start form. processDef must not be
     * null, since getInstForm is called on it.
     */
    public BpmDefinitionConfigVO(BpmProcessDef processDef, BpmDefinition bpmDefinition) {
        BeanCopierUtils.copyProperties(bpmDefinition, this);
        this.setInstForm(processDef.getInstForm());
    }

    public BpmDefinitionConfigVO() {
    }

    public BpmForm getGlobalForm() {
        return globalForm;
    }

    public void setGlobalForm(BpmForm globalForm) {
        this.globalForm = globalForm;
    }

    public BpmForm getGlobalMobileForm() {
        return globalMobileForm;
    }

    public void setGlobalMobileForm(BpmForm globalMobileForm) {
        this.globalMobileForm = globalMobileForm;
    }
}
