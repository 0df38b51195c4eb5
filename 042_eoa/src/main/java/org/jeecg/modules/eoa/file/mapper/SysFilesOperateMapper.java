package org.jeecg.modules.eoa.file.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.eoa.file.entity.SysFiles;
import org.jeecg.modules.eoa.file.entity.SysFilesOperate;

/**
 * 文件操作表
 *
 */
public interface SysFilesOperateMapper extends BaseMapper<SysFilesOperate> {
    /**
     * 获取文件列表
     * @param page          分页信息
     * @param sysFiles      查询条件
     * @param keyword       搜索关键词
     * @param parentIds     权限共享文件夹
     * @return List
     */
    List<SysFiles> getFileList(Page<SysFiles> page,
                               @Param("sysFiles")SysFiles sysFiles,
                               @Param("keyword") String keyword,
                               @Param("parentIds") List<String> parentIds);

    /**
     * 获取文件列表
     * @param page      分页信息
     * @param userId    当前登录用户
     * @param type      请求路径
     * @return List
     */
    List<SysFiles> getFileListByType(Page<SysFiles> page,
                               @Param("sysFiles")SysFiles sysFiles,
                               @Param("keyword") String keyword,
                               @Param("userId") String userId,
                               @Param("type") String type);

    /**
     * 获取回收站下的文件数据
     *
     * @param parentId 父id
     * @return List
     */
    List<SysFiles> getRecycleBinList(@Param("parentId") String parentId, @Param("keyword") String keyword,@Param("type") String type);

    /**
     * 获取回收站文件夹下不能彻底删除的子文件的id，即视为为权限组内文件，不能删除
     * @param parentId 父id
     * @return List
     */
    List<String> getNoDeleteFolder(@Param("parentId") String parentId);
}
