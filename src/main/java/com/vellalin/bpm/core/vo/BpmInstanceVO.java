/*
 * Pairs one process instance with a list of instances grouped under it, so a parent and its
 * children travel together.
 */
package com.vellalin.bpm.core.vo;

import com.vellalin.bpm.core.entity.BpmInstance;

import java.io.Serializable;
import java.util.List;

public class BpmInstanceVO implements Serializable {

    private static final long serialVersionUID = 9137988774351540439L;
    private BpmInstance bpmInstance;

    private List<BpmInstance> children;

    /**
     * Stores both references as given. The list is not copied, so later changes to the caller's
     * list show through getChildren.
     */
    public BpmInstanceVO(BpmInstance bpmInstance, List<BpmInstance> children) {
        this.bpmInstance = bpmInstance;
        this.children = children;
    }

    public BpmInstanceVO() {

    }

    public BpmInstance getBpmInstance() {
        return bpmInstance;
    }

    public void setBpmInstance(BpmInstance bpmInstance) {
        this.bpmInstance = bpmInstance;
    }

    public List<BpmInstance> getChildren() {
        return children;
    }

    public void setChildren(List<BpmInstance> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        // Nested output comes from BpmInstance.toString and the list's own toString. A null field
        // prints as "null".
        return "BpmInstanceVO{" +
                "bpmInstance=" + bpmInstance +
                ", children=" + children +
                '}';
    }

}
