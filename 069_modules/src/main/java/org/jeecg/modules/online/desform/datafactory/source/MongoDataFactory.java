/*
 * A condition keyed "mongo"; the Mongo DAOs name it in @Conditional so they register only in that
 * mode.
 */
package org.jeecg.modules.online.desform.datafactory.source;

import org.jeecg.modules.online.desform.datafactory.source.base.DataFactoryCondition;

/**
 * 描述 mongodb 数据工厂 <br>
 *
 */
public class MongoDataFactory extends DataFactoryCondition {
    MongoDataFactory() {
        super("mongo");
    }
}
