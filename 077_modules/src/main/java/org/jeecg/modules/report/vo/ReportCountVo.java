/*
 * Carries report totals such as tables, records, apps, flows, upload size and user counts, plus a
 * realname. Lombok's @Data generates the accessors, equals, hashCode and toString. Every count is
 * a boxed Long, so an unset field stays null rather than zero.
 */
package org.jeecg.modules.report.vo;

import lombok.Data;

/**
 * App数量统计
 *
 */
@Data
public class ReportCountVo {
    /**
     * 数据库表数量
     */
    private Long tableCount;

    /**
     * 数据库表总数据条数
     */
    private Long tableRecordCount;

    /**
     * 应用总数量
     */
    private Long appCount;

    /**
     * 流程总数量
     */
    private Long flowCount;

    /**
     * 自定义应用总数量
     */
    private Long tableAppCount;

    /**
     * 数据看板应用总数量
     */
    private Long dashboardAppCount;

    /**
     * 流程应用总数
     */
    private Long flowAppCount;

    /**
     * 总上传大小
     */
    private Long uploadSizeCount;

    /**
     * appId总数量
     */
    private Long appIdCount;

    /**
     * 数据库表数据条数总用户数
     */
    private Long tableUserCount;

    /**
     * app数量总用户数
     */
    private Long appUserCount;


    private String realname;
}
