package org.jeecg.modules.lehuo.files.directory.vo;

import lombok.Data;

/**
 * Items of a batch rename: each file's id, old and new name and relative path.
 */
@Data
public class BatchRenameDTO {

    @Data
    public static class RenameItem {
        private String fileId;
        private String oldName;
        private String newName;
        private String oldPath;
        private String newPath;
    }
}
