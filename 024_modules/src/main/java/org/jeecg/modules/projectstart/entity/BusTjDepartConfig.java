/*
 * Holds a bus_tj_depart_config row pairing an orgCode with an orgName; only these two fields are
 * Excel columns.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_tj_depart_config")
public class BusTjDepartConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When this is null on insert, MyBatis-Plus assigns a generated key.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "orgCode", width = 15)
    private String orgCode;
    /**
     * Audit fields here are createBy and updateBy rather than the createUser and updateUser used
     * by the other entities, and there are no time columns.
     */
    private String createBy;
    private String updateBy;
    @Excel(name = "orgName", width = 15)
    private String orgName;
}
