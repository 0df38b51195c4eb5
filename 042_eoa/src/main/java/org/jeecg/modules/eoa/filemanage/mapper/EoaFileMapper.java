package org.jeecg.modules.eoa.filemanage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.eoa.filemanage.entity.EoaFile;

/**
 * <p>
 * 文件管理表 Mapper 接口
 * </p>
 *
 */
public interface EoaFileMapper extends BaseMapper<EoaFile> {

}
