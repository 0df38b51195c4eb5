/*
 * Maps one erp_goods_category row with a name and a pid field. Lombok generates the accessors, and
 * MyBatis-Plus assigns the id when it is left empty.
 */
package org.jeecg.modules.demo.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/** 商品分类 */
@Data
@TableName("erp_goods_category")
public class GoodsCategory {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String pid;
    private String name;
    private String createBy;
    private Date createTime;
}
