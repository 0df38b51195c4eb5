package org.jeecg.modules.zrzyqc.qcsb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqkzc;

/**
 * @Description: 支持文件下载
 */
public interface QcSsgqzysytdqkzcMapper extends BaseMapper<QcSsgqzysytdqkzc> {

}
