/*
 * In-memory snapshot of one directory: its path, file and subdirectory names, total size and file
 * count, stamped with its creation time in epoch milliseconds. All counts come from the caller
 * except the subdirectory count, which is taken from the name set.
 */
package org.jeecg.modules.lehuo.files.vo;

import java.util.Set;

/**
 * 目录快照类（用于内存中的目录信息）
 */
public class DirectorySnapshot {

    private final String path; // 原始目录路径
    private final Set<String> fileNames;
    private final Set<String> subDirNames;
    private final long totalSize;
    private final int fileCount;
    private final int subDirCount;
    private final long timestamp;

    public DirectorySnapshot(String path,Set<String> fileNames, Set<String> subDirNames,
                            long totalSize, int fileCount) {
        this.path = path;
        this.fileNames = fileNames;
        this.subDirNames = subDirNames;
        this.totalSize = totalSize;
        this.fileCount = fileCount;
        // Taken once from the set's size, so a null set throws NullPointerException; the sets are
        // stored without copying, so later changes to them do not update this count.
        this.subDirCount = subDirNames.size();
        this.timestamp = System.currentTimeMillis();
    }



    /**
     * 空目录判断
     */
    public boolean isEmpty() {
        // Only the passed-in file count decides this, so a directory holding only subdirectories
        // still reports empty.
        return this.fileCount == 0;
    }


    // Getters
    public Set<String> getFileNames() {
        return fileNames;
    }

    public Set<String> getSubDirNames() {
        return subDirNames;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getSubDirCount() {
        return subDirCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPath() {
        return path;
    }
}
