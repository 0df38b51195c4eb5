package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.htvideo.entity.HtJsfileInfo;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 文件信息
 */
public interface IHtJsfileInfoService extends IService<HtJsfileInfo> {
    /**
     * 保存JS文件
     * @param file 上传的文件
     * @param directoryId 目录ID
     * @param directoryName 目录名称
     * @return 保存的文件信息
     */
    HtJsfileInfo saveJsFile(MultipartFile file, String directoryId, String directoryName);

    /**
     * 获取目录下的文件列表
     * @param directoryId 目录ID
     * @return 文件列表
     */
    List<HtJsfileInfo> listByDirectoryId(String directoryId);

    /**
     * 读取JS文件内容
     * @param id 文件ID
     * @return 文件内容
     */
    String readJsFileContent(String id);

    /**
     * 保存JS文件内容
     * @param id 文件ID
     * @param content 文件内容
     */
    void saveJsFileContent(String id, String content);
}
