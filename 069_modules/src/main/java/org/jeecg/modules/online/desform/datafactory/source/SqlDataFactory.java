/*
 * A condition keyed "sql"; MongoTemplateConfig names it in @Conditional to register its
 * NullMongoTemplate bean.
 */
package org.jeecg.modules.online.desform.datafactory.source;

import org.jeecg.modules.online.desform.datafactory.source.base.DataFactoryCondition;

/**
 * 描述 sql数据工厂 <br>
 *
 */
public class SqlDataFactory extends DataFactoryCondition {
    SqlDataFactory() {
        super("sql");
    }
}
