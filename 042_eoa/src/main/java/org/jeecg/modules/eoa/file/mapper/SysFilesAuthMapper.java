package org.jeecg.modules.eoa.file.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.eoa.file.entity.SysFiles;
import org.jeecg.modules.eoa.file.entity.SysFilesAuth;
import org.jeecg.modules.eoa.file.vo.SysFileLogVo;
import org.jeecg.modules.eoa.file.vo.SysFilesAuthVo;
import org.jeecg.modules.eoa.file.vo.SysFilesVo;

/**
 * 文件权限表
 */
public interface SysFilesAuthMapper extends BaseMapper<SysFilesAuth> {
    /**
     * 获取文件权限拥有用户信息列表
     * @param userId    当前登录用户
     * @param tenantId  租户id
     * @return List
     */
    List<SysFilesAuthVo> getIzRootFolderList(@Param("userId") String userId, @Param("tenantId") String tenantId);

    /**
     * 搜索文件夹列表数据
     * @param searchText    搜索字段
     * @param userId        用户id
     * @return List
     */
    List<SysFiles> searchFolder(@Param("searchText") String searchText, @Param("userId") String userId);

    /**
     * 获取共享信息
     * @param fileId 文件id
     * @return List
     */
    List<SysFilesAuthVo> getShareUser(@Param("fileId") String fileId);

    /**
     * 获取文件详情数据
     * @param fileId 文件id
     * @return SysFilesVo
     */
    SysFilesVo getFileDetail(@Param("fileId") String fileId);

    /**
     * 获取文件详情日志数据
     * @param fileId 文件id
     * @return List
     */
    List<SysFileLogVo> getDetailLog(@Param("fileId") String fileId);

    /**
     * 通过userId获取文件id
     * @param userId 用户id
     * @return List
     */
    List<String> getFileByUserId(@Param("userId") String userId);

    /**
     * 复制文件时需要获取租户id
     * @param userId 用户id
     * @param rootId rootId
     * @return SysFiles
     */
    SysFiles getTenantId(@Param("userId")String userId, @Param("rootId") String rootId);

    /**
     * 获取用户占用个人空间大小
     * @param username  当前登录用户
     * @return Double
     */
    @InterceptorIgnore(tenantLine = "true")
    Double getUserFileSize(@Param("username") String username);

}
