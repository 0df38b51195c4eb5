package org.jeecg.modules.eoa.file.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.constant.enums.FileTypeEnum;
import org.jeecg.modules.eoa.file.entity.SysFiles;
import org.jeecg.modules.eoa.file.vo.SysFilesVo;

/**
 * @Description: 文件基本信息表
 */
public interface ISysFilesService extends IService<SysFiles> {

    /**
     * 初始化新建非空文件到磁盘
     * @param request http请求封装
     * @return SysFiles
     */
    SysFiles addSysFile(HttpServletRequest request);

    /**
     * 生成个人文件
     * @param sysFiles 生成的文件信息
     * @return SysFiles
     */
    SysFiles generateMyFile(SysFiles sysFiles);

    /**
     * 更新删除标志
     * @param fileId    文件(夹)id
     * @param flag      删除标志
     */
    void updateDelFlag(String fileId, String flag);

    /**
     * 复制文件
     * @param sysFilesVo 要复制或移动的文件内容
     */
    void copyFiles(SysFilesVo sysFilesVo);

    /**
     * 移动文件夹
     * @param sysFilesVo 要复制或移动的文件内容
     */
    void moveFiles(SysFilesVo sysFilesVo);

    /**
     * 删除共享文件夹
     * @param sysFilesVo 数据信息
     */
    void deleteShareFolder(SysFilesVo sysFilesVo);

    /**
     * 彻底删除文件夹
     * @param sysFilesVo 文件id
     */
    void removeCompletely(SysFilesVo sysFilesVo);

    /**
     * 编辑文件名称
     * @param sysFilesVo 数据信息
     */
    void editSysFile(SysFilesVo sysFilesVo);

    /**
     * 文件下载
     * @param fileId    文件id数组字符串
     * @param fileName  压缩之后的文件名，可为空或传null,默认为压缩
     * @param request   http请求封装
     * @param response  http响应封装
     */
    void downLoadFiles(String fileId, String fileName, HttpServletRequest request, HttpServletResponse response);

    /**
     * 获取路径字符串
     * @param parentId  父id
     * @param res       文件列表
     */
    void getPNameByPId(String parentId, List<SysFilesVo> res);

    /**
     * 添加数据修改日志
     * @param dataId        数据id
     * @param dataContent   数据内容
     */
    void addSysDataLog(String dataId, String dataContent);

    /**
     * 获取文件路径
     * @param sysFiles 文件信息
     * @param request  http请求封装
     * @return String
     */
    String getFileUrl(SysFiles sysFiles, HttpServletRequest request);

    /**
     * 新增用户主动新建文件
     * @param sysFilesVo 数据信息
     */
    void addMyFiles(SysFilesVo sysFilesVo);

    /**
     * 验证当前分享的文件是否被删除
     * true   文件可被访问
     * false  文件被删除或者不存在
     * @param id 文件id
     * @return boolean
     */
    boolean validateShareFile(String id);

    /**
     * 获取当前登录的用户总个人空间大小
     * @param username 当前登录用户
     * @return String
     */
    String getUserFileSize(String username);

    /**
     * 添加公共文件，给其他模块使用
     * @param fileName      文件名称
     * @param fileType      文件类型
     * @param filePath      文件路径(包括文件名)
     * @param size          文件大小
     */
    void addSysCommonFile(String fileName, FileTypeEnum fileType,String filePath, Long size);

    /**
     * 通过id更新阅读次数
     * @param fileId 文件id
     */
    void updateReadCount(String fileId);
}
