package org.jeecg.modules.htvideo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.jeecg.modules.htvideo.entity.HtSiteGroup;

/**
 * @Description: 自定义域名分组

 */
@Mapper
public interface HtSiteGroupMapper extends BaseMapper<HtSiteGroup> {

}
