/*
 * Provides the MyBatis-Plus row service of design_form_column_data. All create, read, update and
 * delete methods are inherited from ServiceImpl over DesignFormColumnDataMapper, and the class
 * adds none of its own.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormColumnData;
import org.jeecg.modules.online.desform.datafactory.impl.sql.mapper.DesignFormColumnDataMapper;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.IDesignFormColumnDataService;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * The bean exists only when the SqlDataFactory condition matches; otherwise there is no
 * IDesignFormColumnDataService to inject.
 */
@Conditional(SqlDataFactory.class)
@Service
public class DesignFormColumnDataServiceImpl extends ServiceImpl<DesignFormColumnDataMapper, DesignFormColumnData>
        implements IDesignFormColumnDataService {
}
