/*
 * Holds the choices offered when the next node is picked freely. It carries the candidate nodes,
 * whether several may be chosen, an ExplainConfig, node info entries, a user-type string and a
 * custom-gateway flag. Two getters substitute defaults for unset state: getNodeUserType returns
 * "no" and getCustGatewayRouter returns false.
 */
package com.vellalin.bpm.core.vo;

import cn.hutool.core.util.StrUtil;

import com.vellalin.bpm.core.vo.plugin.EnsureNodeInfoVo;
import com.vellalin.bpm.engine.plugin.candidate.ExplainConfig;

import java.io.Serializable;
import java.util.Collection;

/**
 * 多选节点VO
 */
public class FreeSelectNodeVO implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * 抄送参与人员设置
     */
    private String nodeUserType;



    /**
     * 多选节点信息
     */
    private Collection<FreeNodeVO> freeNodeList;

    /**
     * 是否多选节点
     */
    private Boolean multiple;

    /**
     * 节点驳回配置
     */
    private ExplainConfig ensureCandidate;
    /**
     * 节点驳回配置
     */
    private Collection<EnsureNodeInfoVo> nodeInfoList;
    /**
     * 是否有自定义网关
     */
    private Boolean custGatewayRouter;

    /**
     * Unlike getCustGatewayRouter, this getter has no default and may return null.
     */
    public Boolean getMultiple() {
        return multiple;
    }

    public void setMultiple(Boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * Here ensureCandidate is an ExplainConfig object, not the boolean of the same name used in
     * BpmFormDataVO.
     */
    public ExplainConfig getEnsureCandidate() {
        return ensureCandidate;
    }

    public void setEnsureCandidate(ExplainConfig ensureCandidate) {
        this.ensureCandidate = ensureCandidate;
    }

    public Collection<EnsureNodeInfoVo> getNodeInfoList() {
        return nodeInfoList;
    }

    public void setNodeInfoList(Collection<EnsureNodeInfoVo> nodeInfoList) {
        this.nodeInfoList = nodeInfoList;
    }

    /**
     * StrUtil.isEmpty is true for both null and "", so both read as "no". A string of spaces is
     * returned unchanged.
     */
    public String getNodeUserType() {
        if (StrUtil.isEmpty(nodeUserType)) {
            return "no";
        }
        return nodeUserType;
    }

    public void setNodeUserType(String nodeUserType) {
        this.nodeUserType = nodeUserType;
    }

    public Collection<FreeNodeVO> getFreeNodeList() {
        return freeNodeList;
    }

    public void setFreeNodeList(Collection<FreeNodeVO> freeNodeList) {
        this.freeNodeList = freeNodeList;
    }

    /**
     * A null field maps to false, so callers can unbox the result without a null check. The stored
     * field itself stays null.
     */
    public Boolean getCustGatewayRouter() {
        if (this.custGatewayRouter == null) {
            return false;
        }
        return custGatewayRouter;
    }

    public void setCustGatewayRouter(Boolean custGatewayRouter) {
        this.custGatewayRouter = custGatewayRouter;
    }
}
