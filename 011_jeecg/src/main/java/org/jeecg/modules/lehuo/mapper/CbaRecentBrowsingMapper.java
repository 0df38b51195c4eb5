package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.CbaRecentBrowsing;

/**
 * @Description: 最近浏览
 */
public interface CbaRecentBrowsingMapper extends BaseMapper<CbaRecentBrowsing> {

}
