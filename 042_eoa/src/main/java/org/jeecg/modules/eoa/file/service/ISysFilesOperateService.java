package org.jeecg.modules.eoa.file.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.eoa.file.entity.SysFiles;
import org.jeecg.modules.eoa.file.entity.SysFilesOperate;

/**
 * 文件操作表
 *
 */
public interface ISysFilesOperateService extends IService<SysFilesOperate> {
    /**
     * 获取文件列表数据
     * @param page          分页信息
     * @param sysFiles      查询条件
     * @param keyword       搜索关键词
     * @param userId        当前登录用户id
     * @param parentId      权限父级id
     * @return IPage
     */
    IPage<SysFiles> getFileList(Page<SysFiles> page, SysFiles sysFiles, String keyword, String parentId, String userId);

    /**
     * 获取我共享、共享给我文件列表数据
     * @param page      分页信息
     * @param userId    用户id
     * @param type      请求路径
     * @return IPage
     */
    IPage<SysFiles> getFileListByType(Page<SysFiles> page,
                                      SysFiles sysFiles,
                                      String keyword,
                                      String userId,
                                      String type);

    /**
     * 文件相关操作
     * @param sysFilesOperate 实体
     */
    void fileOperate(SysFilesOperate sysFilesOperate);

    /**
     * 更新下载数量
     * @param sysFilesOperate 实体
     */
    void updateDownNum(SysFilesOperate sysFilesOperate);

    /**
     * 获取文件列表数据
     * @param fileId    自己生成一个，作为查询条件的父id
     * @param keyword   搜索关键词
     * @param userId    当前登录用户id
     * @return List
     */
    List<SysFiles> getRecycleBinList(String fileId, String keyword, String type, String userId);


}
