/*
 * Maps one erp_addr_manager row, a receiver with phone and address tied to a userId. Lombok
 * supplies the accessors, and MyBatis-Plus assigns the id on insert when it is empty.
 */
package org.jeecg.modules.demo.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/** 收货地址 */
@Data
@TableName("erp_addr_manager")
public class AddrManager {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String userId;
    private String receiver;
    private String phone;
    private String address;
    private String createBy;
    private Date createTime;
}
