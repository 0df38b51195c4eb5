package com.selbelor.modules.control.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.selbelor.common.system.base.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 驾驶舱: a control cabin (a screen of charts) and its layout */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("els_control_cabin_head")
public class ElsControlCabinHead extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String cabinName;
    private String cabinConfig;
}
