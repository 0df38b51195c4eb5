package org.jeecg.modules.demo.erp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.demo.erp.entity.Bbs;

/**
 * @Description: 论坛管理
 */
public interface BbsMapper extends BaseMapper<Bbs> {

}
