package org.jeecg.modules.online.desform.datafactory.impl.sql.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;

/**
 * The rows of {@code design_form_mongo_table}.
 */
public interface DesignFormMongoTableMapper extends BaseMapper<DesignFormMongoTable> {
}
