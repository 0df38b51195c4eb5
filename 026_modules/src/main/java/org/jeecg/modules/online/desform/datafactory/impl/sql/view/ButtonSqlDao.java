/*
 * Registers a button DAO for the SQL data source that reports no buttons for any form.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.view;

import java.util.Collections;
import java.util.List;

import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformButtonDao;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * The bean is registered only when SqlDataFactory, used here as a Spring condition class, matches.
 */
@Component("desformButtonDaoSqlImpl")
@Conditional(SqlDataFactory.class)
public class ButtonSqlDao implements IDesformButtonDao {
    @Override
    public List<ButtonInfo> selectList(String desformCode) {
        return Collections.emptyList();
    }
}
