/*
 * One setting row of binyuan_config, holding a key, its value, a show flag and an order number.
 */
package org.jeecg.modules.binyuanConfig.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/** 配置 */
@Data
@TableName("binyuan_config")
public class BinyuanConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When id is empty on insert, MyBatis-Plus generates it.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String configKey;
    private String value;
    private Integer isShow;
    private Integer sqeue;
}
