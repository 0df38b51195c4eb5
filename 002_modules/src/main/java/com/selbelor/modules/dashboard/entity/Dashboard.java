/*
 * A dashboard row in table els_dashboard, with the id, account and audit columns of BaseEntity.
 * DashboardChart rows point at it by dashboardId.
 */
package com.selbelor.modules.dashboard.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.selbelor.common.system.base.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 看板: a dashboard, found by its code */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("els_dashboard")
public class Dashboard extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String dashboardCode;
    private String dashboardName;
}
