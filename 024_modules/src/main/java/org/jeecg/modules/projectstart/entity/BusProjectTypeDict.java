/*
 * Holds a bus_project_type_dict row, a dictCode and dictName pair. It also carries a list of
 * BusProjectTypeDictItem children that is not stored in the table.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import java.util.List;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_project_type_dict")
public class BusProjectTypeDict implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus generates this key on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "dictCode", width = 15)
    private String dictCode;
    @Excel(name = "dictName", width = 15)
    private String dictName;

    /**
     * With exist = false, MyBatis-Plus leaves this out of generated SQL, so a plain select returns
     * it as null and the caller must fill it.
     */
    @TableField(exist = false)
    private List<BusProjectTypeDictItem> busProjectTypeDictItemList;
}
