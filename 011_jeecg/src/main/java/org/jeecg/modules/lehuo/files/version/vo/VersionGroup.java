package org.jeecg.modules.lehuo.files.version.vo;

import java.util.List;

import org.jeecg.modules.lehuo.entity.CbaFile;

import lombok.Data;

/**
 * A group of files that are versions of one document, listed in OrganizeResult.
 */
@Data
public class VersionGroup {
    private String groupName;
    private List<CbaFile> files;
}
