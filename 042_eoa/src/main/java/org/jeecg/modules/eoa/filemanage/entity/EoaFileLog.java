/*
 * Maps one row of eoa_file_log, which records a user's action on a document: the operation code,
 * the acting user, the client IP and the time. MyBatis-Plus generates the id on insert because of
 * ASSIGN_ID. userId is shown through the sys_user dictionary as the user's realname, and
 * operateTime is formatted as yyyy-MM-dd HH:mm:ss for JSON (in GMT+8), for form binding and for
 * Excel export.
 */
package org.jeecg.modules.eoa.filemanage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.jeecg.common.aspect.annotation.Dict;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

@TableName("eoa_file_log")
@ApiModel(value = "eoa_file_log对象", description = "文档日志表")
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class EoaFileLog {
    /**
     * 文档日志id
     */
    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "文档日志id")
    private String id;
    /**
     * 文档id
     */
    @Excel(name = "文档id", width = 15)
    @ApiModelProperty(value = "文档id")
    private String docId;
    /**
     * 操作人
     */
    @Excel(name = "操作人", width = 15)
	@ApiModelProperty(value = "操作人")
	@Dict(dicCode = "id", dictTable = "sys_user", dicText = "realname")
	private String userId;
    /**
     * 类型（1：创建、2：编辑  3：删除 4：查看 5：下载）
     */
    @Excel(name = "类型（1：创建、2：编辑  3：删除 4：查看 5：下载）", width = 15)
    @ApiModelProperty(value = "类型（1：创建、2：编辑  3：删除 4：查看 5：下载）")
    private String operateType;
    /**
     * 客户端IP
     */
    @Excel(name = "客户端IP", width = 15)
    @ApiModelProperty(value = "客户端IP")
    private String userIp;
    /**
     * 操作时间
     */
    @Excel(name = "操作时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "操作时间")
    private Date operateTime;

    /**
     * Fills every field except id, which stays null until insert so that MyBatis-Plus can generate
     * it. The caller supplies the time, so a log can carry any timestamp it chooses.
     */
    public EoaFileLog(String docId, String userId, String operateType, String userIp, Date operateTime) {
        this.docId = docId;
        this.userId = userId;
        this.operateType = operateType;
        this.userIp = userIp;
        this.operateTime = operateTime;
    }

}
