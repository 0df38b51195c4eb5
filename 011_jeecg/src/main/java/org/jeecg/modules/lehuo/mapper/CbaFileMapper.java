package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.CbaFile;

/**
 * @Description: 文件
 */
public interface CbaFileMapper extends BaseMapper<CbaFile> {

}
