/*
 * Holds one person's identifying fields, as selected by the getXyrbhInfo query in DdglDdlcMapper,
 * with Lombok generating accessors and chainable setters.
 */
package org.jeecg.modules.ddzh.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecg.common.aspect.annotation.Dict;

/**
 * <p>
 * 功能描述：xyrbhInfoDto 数据交互类
 * </p>
 **/
@Data
@Accessors(chain = true)
public class XyrbhInfoDto
{
    @ApiModelProperty("人员编号")
    private String xyrbh;

    @Dict(dicCode = "depart_code", dicText = "depart_name", dictTable = "sys_depart")
    @ApiModelProperty(value = "监室号")
    private String jsh;

    @Dict(dicCode = "depart_code", dicText = "depart_name", dictTable = "sys_depart")
    @ApiModelProperty(value = "监区号")
    private String jqh;

    @ApiModelProperty("人员名称")
    private String xm;
}
