/*
 * Contract for browsing the configured file storage: building directory trees, listing and
 * searching files, checking that a path lies under the storage root, and renaming files in batches
 * with per-file failures reported in a Result.
 */
package org.jeecg.modules.lehuo.files.directory;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.lehuo.files.directory.vo.BatchRenameDTO;
import org.jeecg.modules.lehuo.vo.FileTreeNode;
import org.jeecg.modules.lehuo.vo.FileTreeRequest;

/**
 * 目录服务接口
 */
public interface IDirectoryService {
    /**
     * 扫描目录
     */
    FileTreeNode scanDirectory(File directory, boolean recursive, boolean includeFiles);
    
    /**
     * 按需加载目录内容
     */
    FileTreeNode listNodeChildren(FileTreeRequest request) throws Exception;
    
    /**
     * 获取文件列表（扫描文件，不返回目录）
     * @param request 文件树请求
     * @return 文件列表
     */
    Map<String, Object> listDirectoryFiles(FileTreeRequest request) throws Exception;
    
    /**
     * 获取文件详细信息
     */
    FileTreeNode getFileInfo(String filePath) throws Exception;
    
    /**
     * 搜索文件
     */
    List<FileTreeNode> searchFiles(String keyword, boolean searchInFiles) throws Exception;
    
    /**
     * 验证文件夹路径是否有效
     */
    boolean isValidFolderPath(String folderPath);

    /**
     * Reports whether a directory path falls in an excluded area, so implementations and callers
     * can hide it from trees and listings.
     */
    boolean shouldExcludeDirectory(String directoryPath);
    
    /**
     * 批量重命名文件
     * 
     * @param renameItems 重命名项列表
     * @return 批量重命名结果，包含成功和失败的记录
     */
    Result<?> batchRenameFiles(List<BatchRenameDTO.RenameItem> renameItems);
}
