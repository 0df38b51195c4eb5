package org.jeecg.modules.xkzd.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 对象信息: an object of a case (dxbh), its case (ajid) and attachment (fjid)
 */
@Data
@TableName("tab_xkzd_dxxx")
public class Dxxx implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String dxbh;
    private String ajid;
    private String fjid;
}
