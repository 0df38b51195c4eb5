/*
 * Maps a row of tab_xkzd_zdsbxx: a terminal device's number with a generated id.
 */
package org.jeecg.modules.xkzd.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 终端设备信息: a terminal device by its number (sbbh)
 */
@Data
@TableName("tab_xkzd_zdsbxx")
public class Zdsbxx implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID has MyBatis-Plus fill the id when it is null on insert.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String sbbh;
}
