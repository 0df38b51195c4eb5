/*
 * Holds the outcome of an organize run: processed and history counts, the resulting version
 * groups, and a message.
 */
package org.jeecg.modules.lehuo.files.version.vo;

import java.util.List;

import lombok.Data;

/**
 * 整理结果
 */
@Data
public class OrganizeResult {
    private int processedCount;
    private int historyCount;
    private List<VersionGroup> versionGroups;
    private String message;
}
