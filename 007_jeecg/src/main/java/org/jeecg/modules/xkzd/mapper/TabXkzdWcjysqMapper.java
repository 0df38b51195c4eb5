/*
 * Offers only the generic MyBatis-Plus CRUD for TabXkzdWcjysq.
 */
package org.jeecg.modules.xkzd.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.xkzd.entity.TabXkzdWcjysq;

public interface TabXkzdWcjysqMapper extends BaseMapper<TabXkzdWcjysq> {
}
