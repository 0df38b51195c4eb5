/*
 * Lists files and records what users do with them. The inherited mapper runs the listing queries
 * and stores sys_files_operate rows, while SysFilesMapper walks folders and bumps download counts.
 * getFileList gathers the folder ids to search before it queries, taking in sub-folders only for
 * an "all" keyword search.
 */
package org.jeecg.modules.eoa.file.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.eoa.file.entity.SysFiles;
import org.jeecg.modules.eoa.file.entity.SysFilesOperate;
import org.jeecg.modules.eoa.file.mapper.SysFilesMapper;
import org.jeecg.modules.eoa.file.mapper.SysFilesOperateMapper;
import org.jeecg.modules.eoa.file.service.ISysFilesOperateService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Listing files (of a folder, of a view, of the recycle bin) and what users do with them.
 */
@Service
public class SysFilesOperateServiceImpl extends ServiceImpl<SysFilesOperateMapper, SysFilesOperate> implements ISysFilesOperateService {

    @Autowired
    private SysFilesMapper sysFilesMapper;

    /**
     * Called as (page, conditions, keyword, user, searchType): the files of the folder
     * sysFiles.parentId; with a keyword and searchType "all" also those of all its sub-folders.
     */
    @Override
    public IPage<SysFiles> getFileList(Page<SysFiles> page, SysFiles sysFiles, String keyword, String parentId, String userId) {
        // This starts as the single target folder and stays empty when no parentId is given.
        List<String> folders = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(sysFiles.getParentId())) {
            folders.add(sysFiles.getParentId());
            if ("all".equals(userId) && oConvertUtils.isNotEmpty(keyword)) {
                // folders grows inside this loop and size() is read again on each pass, so newly
                // found sub-folders are scanned too. This reaches any depth, with one query per
                // folder.
                for (int i = 0; i < folders.size(); i++) {
                    // Only the ids of folders (izFolder "1") that are not in the recycle bin
                    // (delFlag "0") are fetched, so files and deleted folders never join the
                    // search list.
                    for (SysFiles sub : sysFilesMapper.selectList(new LambdaQueryWrapper<SysFiles>().select(SysFiles::getId)
                            .eq(SysFiles::getParentId, folders.get(i)).eq(SysFiles::getIzFolder, "1").eq(SysFiles::getDelFlag, "0"))) {
                        folders.add(sub.getId());
                    }
                }
            }
        }
        // Without a folder, the page is returned as passed and no query runs.
        if (folders.isEmpty()) {
            return page;
        }
        return page.setRecords(baseMapper.getFileList(page, sysFiles, keyword, folders));
    }

    @Override
    public IPage<SysFiles> getFileListByType(Page<SysFiles> page, SysFiles sysFiles, String keyword, String userId, String type) {
        return page.setRecords(baseMapper.getFileListByType(page, sysFiles, keyword, userId, type));
    }

    /** A star is one row per user and file that is switched on and off; other operations are recorded. */
    @Override
    public void fileOperate(SysFilesOperate sysFilesOperate) {
        LambdaQueryWrapper<SysFilesOperate> query = new LambdaQueryWrapper<SysFilesOperate>()
                .eq(SysFilesOperate::getFileId, sysFilesOperate.getFileId())
                .eq(SysFilesOperate::getUserId, sysFilesOperate.getUserId())
                .eq(SysFilesOperate::getOperateType, sysFilesOperate.getOperateType());
        // getOne with false takes the first match instead of throwing when there are several.
        // Other types skip the lookup, so each of them inserts a new row.
        SysFilesOperate existing = "star".equals(sysFilesOperate.getOperateType()) ? getOne(query, false) : null;
        if (existing == null) {
            sysFilesOperate.setCreateTime(new Date());
            save(sysFilesOperate);
        } else {
            // Only izStar changes, so createTime keeps the time of the first star. For example,
            // izStar "1" and later "0" switches the same row on and then off.
            existing.setIzStar(sysFilesOperate.getIzStar());
            updateById(existing);
        }
    }

    @Override
    public void updateDownNum(SysFilesOperate sysFilesOperate) {
        // The increment runs in SQL with a null entity, so only setSql applies. COALESCE turns a
        // null count into 1 on the first download.
        sysFilesMapper.update(null, new LambdaUpdateWrapper<SysFiles>().eq(SysFiles::getId, sysFilesOperate.getFileId())
                .setSql("down_count = COALESCE(down_count, 0) + 1"));
        // The type is forced to "down" whatever the caller sent, and every download adds a row.
        sysFilesOperate.setOperateType("down");
        sysFilesOperate.setCreateTime(new Date());
        save(sysFilesOperate);
    }

    @Override
    public List<SysFiles> getRecycleBinList(String fileId, String keyword, String type, String userId) {
        return baseMapper.getRecycleBinList(fileId, keyword, type);
    }
}
