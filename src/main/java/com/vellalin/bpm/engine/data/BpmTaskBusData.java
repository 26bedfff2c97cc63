/*
 * Default business data plus the BpmTask being handled, so task-level actions carry the task
 * alongside the instance, form and permission data.
 */
package com.vellalin.bpm.engine.data;

import com.vellalin.bpm.core.entity.BpmTask;

/**
 * 流程任务上下文对象。
 */
public class BpmTaskBusData extends DefaultBpmBusData {

  private static final long serialVersionUID = 1L;

  private BpmTask bpmTask;

  public BpmTask getBpmTask() {
    return bpmTask;
  }

  public void setBpmTask(BpmTask bpmTask) {
    this.bpmTask = bpmTask;
  }

}
