/*
 * Maps one file attached to a start order onto a row of table bus_start_order_file. startOrderId
 * ties the row to its order, and sortNum holds the file's place among that order's files. The
 * Excel annotations export every field except id as a column 15 wide.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * Lombok's chained setters return this, so calls can be strung together. When id is left null,
 * MyBatis-Plus fills it in on insert.
 */
@Data
@Accessors(chain = true)
@TableName("bus_start_order_file")
@ApiModel(value = "bus_start_order_file对象", description = "bus_start_order_file")
public class BusStartOrderFile implements Serializable{

    private static final long serialVersionUID = 1L;

	/**主键*/
	@TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "主键")
    private String id;
	/**项目启动单id*/
	@Excel(name = "项目启动单id", width = 15)
    @ApiModelProperty(value = "项目启动单id")
    private String startOrderId;
	/**文件路径*/
	@Excel(name = "文件路径", width = 15)
    @ApiModelProperty(value = "文件路径")
    private String filePath;
	/**文件名称*/
	@Excel(name = "文件名称", width = 15)
    @ApiModelProperty(value = "文件名称")
    private String fileName;
	/**排序*/
	@Excel(name = "排序", width = 15)
    @ApiModelProperty(value = "排序")
    private Integer sortNum;

}
