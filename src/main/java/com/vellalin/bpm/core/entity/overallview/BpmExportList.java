/*
 * Root object of an export, wrapping the list of exported processes.
 */
package com.vellalin.bpm.core.entity.overallview;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 导出 XML 的根对象
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BpmExportList {
    private List<BpmExport> bpmExportDTOList;
}
