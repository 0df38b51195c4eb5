package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.online.desform.entity.DesignFormUrlAuth;

/** The forms' public addresses (design_form_url_auth). */
public interface DesignFormUrlAuthMapper extends BaseMapper<DesignFormUrlAuth> {
}
