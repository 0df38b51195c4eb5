package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.htvideo.entity.HtFileDirectory;

/**
 * @Description: 文件目录
 */
public interface IHtFileDirectoryService extends IService<HtFileDirectory> {
    /**
     * 获取目录树
     * @return
     */
    List<HtFileDirectory> getDirectoryTree();

    /**
     * 删除目录及其所有内容
     * @param id 目录ID
     */
    void deleteDirectoryWithChildren(String id);
}
