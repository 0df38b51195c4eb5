/*
 * Lists data sources, Redis as code 1 and the database as code 2. allValues returns a copy of the
 * constants, and fromName needs an exact constant name: an unknown name throws
 * IllegalArgumentException.
 */
package org.jeecg.modules.extbpm.process.adapter.types;

public enum DataSourceType {
    /**
     * 从 Redis 获取数据
     */
    from_redis(1),
    /**
     * 从数据库中获取数据
     */
    from_db(2);


    public static DataSourceType[] allValues() {
        return(DataSourceType[])values().clone();
    }
    public static DataSourceType fromName(String name) {
        return Enum.valueOf(DataSourceType.class, name);
    }

    private Integer type;

    DataSourceType(Integer i) {
        this.type = i;
    }

    public Integer getType() {
        return type;
    }
}
