/*
 * A condition that passes the key "es" to DataFactoryCondition, for use with @Conditional.
 */
package org.jeecg.modules.online.desform.datafactory.source;

import org.jeecg.modules.online.desform.datafactory.source.base.DataFactoryCondition;

/**
 * 描述 es 的数据工厂 <br>
 *
 */
public class EsDataFactory extends DataFactoryCondition {
    EsDataFactory() {
        super("es");
    }
}
