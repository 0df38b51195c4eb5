package org.jeecg.modules.online.desform.datafactory.impl.sql.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormColumnData;

/**
 * The rows of {@code design_form_column_data}: a form record's values, one row a field.
 */
public interface IDesignFormColumnDataService extends IService<DesignFormColumnData> {
}
