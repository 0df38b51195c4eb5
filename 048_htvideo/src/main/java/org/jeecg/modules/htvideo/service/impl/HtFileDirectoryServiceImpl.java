/*
 * Keeps directory records in step with folders under the upload root's advjs subfolder. Listing
 * returns all rows. Deletion removes the folder on disk before the row, so a failed disk delete
 * leaves the row in place.
 */
package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jeecg.modules.htvideo.entity.HtFileDirectory;
import org.jeecg.modules.htvideo.mapper.HtFileDirectoryMapper;
import org.jeecg.modules.htvideo.service.IHtFileDirectoryService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @Description: 文件目录
 */
@Service
public class HtFileDirectoryServiceImpl extends ServiceImpl<HtFileDirectoryMapper, HtFileDirectory> implements IHtFileDirectoryService {

    @Value("${jeecg.path.upload}")
    private String uploadPath;

    @Override
    public List<HtFileDirectory> getDirectoryTree() {
        // Returns every row as a flat list, without building any nesting here.
        return this.list();
    }

    @Override
    public void deleteDirectoryWithChildren(String id) {
        HtFileDirectory directory = this.getById(id);
        if (directory == null) {
            return;
        }
        // 删除文件系统中的目录
        String dirPath = uploadPath + "/advjs/" + directory.getName();
        try {
            // Canonical paths resolve names such as "../x" or "." before the containment check.
            File baseDir = new File(uploadPath + "/advjs").getCanonicalFile();
            File target = new File(baseDir, directory.getName()).getCanonicalFile();
            // Rejects a folder outside advjs, and also advjs itself, since deleting that would
            // wipe every directory's folder.
            if (!target.toPath().startsWith(baseDir.toPath()) || target.equals(baseDir)) {
                throw new IOException("Invalid directory name: " + directory.getName());
            }
            FileUtils.deleteDirectory(target);
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete directory: " + dirPath, e);
        }
        // 删除数据库记录
        this.removeById(id);
    }
}
