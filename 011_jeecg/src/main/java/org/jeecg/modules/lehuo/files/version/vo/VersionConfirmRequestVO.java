package org.jeecg.modules.lehuo.files.version.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Confirmed version groups of a directory: the main file of each group and its history files.
 */
@Data
public class VersionConfirmRequestVO {
    private String directoryPath;

    private List<GroupConfirm> groups;

    @Data
    public static class GroupConfirm {
        private String mainFileId;
        private String mainFileNewName;
        private List<HistoryFileInfo> historyFiles;
        /** Version number per file id. */
        private Map<String, String> versionNumbers;
        /** Version note per file id. */
        private Map<String, String> versionNotes;
    }

    @Data
    public static class HistoryFileInfo {
        private String id;
        private String newName;
    }
}
