package org.jeecg.modules.eoa.file.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.eoa.file.entity.SysFiles;
import org.jeecg.modules.eoa.file.entity.SysFilesAuth;
import org.jeecg.modules.eoa.file.vo.SysFileLogVo;
import org.jeecg.modules.eoa.file.vo.SysFilesAuthVo;
import org.jeecg.modules.eoa.file.vo.SysFilesVo;

/**
 * 文件授权表
 */
public interface ISysFilesAuthService extends IService<SysFilesAuth> {
    /**
     * 获取文件权限拥有用户信息列表
     * @param userId   当前登录用户
     * @param tenantId 租户id
     * @return List
     */
    List<SysFilesAuthVo> getIzRootFolderList(String userId, String tenantId);

    /**
     * 搜索文件夹列表数据
     * @param searchText    搜索字段
     * @param userId        用户id
     * @return List
     */
    List<SysFiles> searchFolder(String searchText, String userId);

    /**
     * 获取共享信息
     * @param fileId 文件id
     * @return List
     */
    List<SysFilesAuthVo> getShareUser(String fileId);

    /**
     * 授权
     * @param sysFilesVo 数据信息
     */
    void entrustedFolder(SysFilesVo sysFilesVo);

    /**
     * 添加新用户
     * @param userData  用户信息
     * @param fileId    文件id
     */
    void addAuthUser(String userData, String fileId);

    /**
     * 获取文件详情数据
     * @param fileId 文件id
     * @return SysFilesVo
     */
    SysFilesVo getFileDetail(String fileId);

    /**
     * 获取详情日志数据
     * @param fileId 文件id
     * @return List
     */
    List<SysFileLogVo> getDetailLog(String fileId);

    /**
     * 插入详情日志数据
     * @param sysFilesVo    数据信息
     * @param authority     权限
     */
    void insertFileDataLog(SysFilesVo sysFilesVo, String authority);

    /**
     * 复制文件时需要获取租户id
     * @param userId 用户id
     * @param rootId rootId
     * @return SysFiles
     */
    SysFiles getTenantId(String userId, String rootId);

    /**
     * 单个人移除信息，并发送消息
     * @param fileId    文件id
     * @param userId    用户id
     */
    void sendMsgRemoveContent(String fileId, String userId);
}
