package org.jeecg.modules.xkzd.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 外出就医申请: a request to leave for medical care (its process row is TabXkzdFlw)
 */
@Data
@TableName("tab_xkzd_wcjysq")
public class TabXkzdWcjysq implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String bizStatus;
}
