/*
 * Immutable record of a directory's former absolute and relative paths, stamped with the
 * wall-clock time in epoch milliseconds when the record was created.
 */
package org.jeecg.modules.lehuo.files.vo;

// 目录重命名记录
public class DirectoryRenameInfo {
    private final String oldPath;
    private final String oldRelativePath;
    private final long timestamp;

    public DirectoryRenameInfo(String oldPath, String oldRelativePath) {
        this.oldPath = oldPath;
        this.oldRelativePath = oldRelativePath;
        this.timestamp = System.currentTimeMillis();
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getOldRelativePath() {
        return oldRelativePath;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
