package org.jeecg.modules.online.desform.datafactory.impl.sql.service.data;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesignFormDataMapper;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * The plain row service of {@code design_form_data} that the SQL data service reads and writes through.
 */
@Conditional(SqlDataFactory.class)
@Service
public class DesignFormDataSuperService extends ServiceImpl<DesignFormDataMapper, DesignFormData> {
}
