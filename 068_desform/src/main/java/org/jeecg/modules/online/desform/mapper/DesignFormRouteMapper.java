package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.online.desform.entity.DesignFormRoute;

/** The forms' routes (design_form_route). */
public interface DesignFormRouteMapper extends BaseMapper<DesignFormRoute> {
}
