/*
 * Holds the result for one directory: its candidate groups, the files left ungrouped, and two
 * counts.
 */
package org.jeecg.modules.lehuo.files.version.vo;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.lehuo.entity.CbaFile;

/**
 * 候选结果VO
 */
@Data
public class CandidatesResultVO {
    private String directoryPath;
    private List<VersionCandidateVO> candidates;
    private List<CbaFile> ungroupedFiles;
    /**
     * Both counts are primitive ints, so an unset count reads as 0 and is never null.
     */
    private int totalFiles;
    private int candidateGroups;
}
