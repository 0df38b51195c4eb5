/*
 * Declares the mapper for file rows, adding a custom generateMyFile statement alongside the
 * inherited base CRUD methods.
 */
package org.jeecg.modules.eoa.file.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.eoa.file.entity.SysFiles;

/**
 * 文件基本信息表
 *
 */
public interface SysFilesMapper extends BaseMapper<SysFiles> {

    void generateMyFile(@Param("sysFiles")SysFiles sysFiles);
}
