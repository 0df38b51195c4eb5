package org.jeecg.config.transactional;

/**
 * 数据库事务常量
 *
 */

public class DbTxConstants {
    /**
     * 默认第一个库事务
     */
    public static final String DB1_TX = "master";

    /**
     * 第二个库事务
     */
    public static final String DB2_TX = "multidatasource1";

}
