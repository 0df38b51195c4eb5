/*
 * Candidate directory that pairs a full and a relative path with its snapshot, a time difference
 * and a match score; all fields are public, final and set once.
 */
package org.jeecg.modules.lehuo.files.vo;

public class PotentialTarget {
    public final String fullPath;
    public final String relativePath;
    public final DirectorySnapshot snapshot;
    public final long timeDiff;
    public final double matchScore; // 匹配分数

    public PotentialTarget(String fullPath, String relativePath, DirectorySnapshot snapshot,
                           long timeDiff, double matchScore) {
        this.fullPath = fullPath;
        this.relativePath = relativePath;
        this.snapshot = snapshot;
        this.timeDiff = timeDiff;
        this.matchScore = matchScore;
    }
}
