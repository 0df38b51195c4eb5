/*
 * Maps each data source to a fixed integer code, which getType returns.
 */
package org.jeecg.modules.minides.enums;

/**
 * 简易流程取数节点的数据来源
 */
public enum GetDataTypeEnums {
    /** 从 Redis 获取数据 */
    from_redis(1),
    /** 从数据库获取数据 */
    from_db(2);

    private final Integer type;

    GetDataTypeEnums(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
