package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.CbaFileCaption;

/**
 * <p>
 * 用户文件标注表 服务类
 * </p>
 *
 */
public interface ICbaFileCaptionService extends IService<CbaFileCaption> {

    /**
     * 根据文件ID删除关联的标注记录
     *
     * @param fileId 文件ID
     */
    void deleteByFileId(String fileId);

    /**
     * 根据ID获取文件标注信息
     *
     * @param id 文件ID
     * @return 文件标注信息
     */
    CbaFileCaption getById(String id);
}
