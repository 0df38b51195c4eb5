package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.online.desform.entity.DesignFormTemplet;

/** The form templates (design_form_templet). */
public interface DesignFormTempletMapper extends BaseMapper<DesignFormTemplet> {
}
