package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoFile;

/**
 * @Description: 文件
 */
public interface LehuoFileMapper extends BaseMapper<LehuoFile> {

}
