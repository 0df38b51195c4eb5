package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.FeeUser;

/**
 * @Description: 会员管理
 */
public interface LehuoFeeUserMapper extends BaseMapper<FeeUser> {

}
