/*
 * Gathers what is needed to draw a process diagram together with its run history. This includes
 * opinions grouped by a string key, task stacks, flow elements, node info by key, and waypoints
 * for each flow line. It also holds the diagram's Activiti artifacts, pools and lanes. No field is
 * initialized, so each getter returns null until a caller sets it.
 */
package com.vellalin.bpm.core.vo;

import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.entity.BpmTaskStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.Artifact;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.bpmn.model.Lane;
import org.activiti.bpmn.model.Pool;

public class FlowImageInfoVO implements Serializable {
    private static final long serialVersionUID = 5790718792511878118L;
    /**
     * Each map value holds the list of task opinions filed under its string key.
     */
    private Map<String, List<BpmTaskOpinion>> opinionMap;
    private List<BpmTaskStack> stacks;
    private List<FlowElementVO> flowElements;
    /**
     * Values are NodeInfoVO objects, which extend GraphicInfo, so each entry also carries its
     * position and size.
     */
    private Map<String, NodeInfoVO> nodeMap;
    /**
     * 流程线的位置
     */
    private Map<String,List<GraphicInfo>> flowLocation;
    /**artifacts
     * 分组
     */
    private Collection<Artifact> artifacts;
    /**
     * Pools and lanes are kept as Activiti BPMN model objects, not converted into view types.
     */
    private List<Pool> pools;
    private List<Lane> lanes;

    /**
     * No-argument constructor; all fields stay null until set.
     */
    public FlowImageInfoVO() {
    }

    public Map<String, List<BpmTaskOpinion>> getOpinionMap() {
        return opinionMap;
    }

    public void setOpinionMap(Map<String, List<BpmTaskOpinion>> opinionMap) {
        this.opinionMap = opinionMap;
    }

    public List<BpmTaskStack> getStacks() {
        return stacks;
    }

    public void setStacks(List<BpmTaskStack> stacks) {
        this.stacks = stacks;
    }

    public List<FlowElementVO> getFlowElements() {
        return flowElements;
    }

    public void setFlowElements(List<FlowElementVO> flowElements) {
        this.flowElements = flowElements;
    }

    public Map<String, NodeInfoVO> getNodeMap() {
        return nodeMap;
    }

    public void setNodeMap(Map<String, NodeInfoVO> nodeMap) {
        this.nodeMap = nodeMap;
    }

    /**
     * Each map value holds the list of GraphicInfo points for one flow line under its string key.
     */
    public Map<String, List<GraphicInfo>> getFlowLocation() {
        return flowLocation;
    }

    public void setFlowLocation(Map<String, List<GraphicInfo>> flowLocation) {
        this.flowLocation = flowLocation;
    }

    public Collection<Artifact> getArtifacts() {
        return artifacts;
    }

    public void setArtifacts(Collection<Artifact> artifacts) {
        this.artifacts = artifacts;
    }

    public List<Pool> getPools() {
        return pools;
    }

    public void setPools(List<Pool> pools) {
        this.pools = pools;
    }

    public List<Lane> getLanes() {
        return lanes;
    }

    public void setLanes(List<Lane> lanes) {
        this.lanes = lanes;
    }

    /**
     * Prints every collection in full, so the output grows with the size of the diagram.
     */
    @Override
    public String toString() {
        return "FlowImageInfoVO{" +
                "opinionMap=" + opinionMap +
                ", stacks=" + stacks +
                ", flowElements=" + flowElements +
                ", nodeMap=" + nodeMap +
                ", flowLocation=" + flowLocation +
                ", artifacts=" + artifacts +
                ", pools=" + pools +
                ", lanes=" + lanes +
                '}';
    }
}
