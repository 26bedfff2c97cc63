/*
 * Carries five counts for the current user: to-do tasks, applications, completed approvals,
 * returned items and copies received. Every count is an Integer, so an unset count is null rather
 * than zero.
 */
package com.vellalin.bpm.core.vo;

import java.io.Serializable;

/**
 * 我的流程&待办 数量统计 VO
 */
public class MyFlowCountsVO implements Serializable {
    
	private static final long serialVersionUID = -8028138976244969558L;
	
	/**
     * 待办任务数
     */
    private  Integer todoTask;
    
    /**
     * 我的申请数
     */
    private  Integer apply;
    
    /**
     * 我的办结数
     */
    private  Integer approve;
    
    /**
     * 我发起的且已退回数
     */
    private  Integer back;

    /**
     * 抄送我的数量
     */
    private Integer copyMeCount;

	/**
	 * Static accessor for the serialization id. Because it is static, it is not a property of
	 * instances.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public Integer getTodoTask() {
		return todoTask;
	}

	public void setTodoTask(Integer todoTask) {
		this.todoTask = todoTask;
	}

	public Integer getApply() {
		return apply;
	}

	public void setApply(Integer apply) {
		this.apply = apply;
	}

	public Integer getApprove() {
		return approve;
	}

	public void setApprove(Integer approve) {
		this.approve = approve;
	}

	public Integer getBack() {
		return back;
	}

	public void setBack(Integer back) {
		this.back = back;
	}

	public Integer getCopyMeCount() {
		return copyMeCount;
	}

	public void setCopyMeCount(Integer copyMeCount) {
		this.copyMeCount = copyMeCount;
	}

	/**
	 * Unset counts print as "null".
	 */
	@Override
	public String toString() {
		return "MyFlowCountsVO{" +
				"todoTask=" + todoTask +
				", apply=" + apply +
				", approve=" + approve +
				", back=" + back +
				", copyMeCount=" + copyMeCount +
				'}';
	}
}
