/*
 * Team row in geke_teams pairing a user id with a team name; both fields are exported to Excel.
 */
package org.jeecg.modules.geke.teams.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 团队
 */
@Data
@TableName("geke_teams")
public class Teams implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Generated by MyBatis-Plus on insert when left null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**用户id*/
    @Excel(name = "用户id", width = 15)
    private String userId;
    /**团队名称*/
    @Excel(name = "团队名称", width = 15)
    private String name;
}
