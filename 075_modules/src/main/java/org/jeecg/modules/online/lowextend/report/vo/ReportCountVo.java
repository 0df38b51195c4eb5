/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for these report totals.
 * Every counter is a boxed Long, so a field that is never set stays null rather than zero.
 * realname is the only non-numeric field.
 */
package org.jeecg.modules.online.lowextend.report.vo;

import lombok.Data;

@Data
public class ReportCountVo {
    /**
     * 数据表数量
     */
    private Long tableCount;
    /**
     * 数据表包含的数据总量
     */
    private Long tableRecordCount;
    /**
     * 应用包含的数量
     */
    private Long appCount;
    /**
     * 流程运行次数
     */
    private Long flowCount;
    /**
     * 应用使用的数据表的总数量
     */
    private Long tableAppCount;
    /**
     * 应用中仪表盘总数
     */
    private Long dashboardAppCount;
    /**
     * 应用中流程总数
     */
    private Long flowAppCount;
    /**
     * 存储空间大小
     */
    private Long uploadSizeCount;

    private Long appIdCount;
    /**
     * 数据表来自于几个成员之手
     */
    private Long tableUserCount;
    /**
     * 应用总开发人数数据
     */
    private Long appUserCount;

    private String realname;

}
