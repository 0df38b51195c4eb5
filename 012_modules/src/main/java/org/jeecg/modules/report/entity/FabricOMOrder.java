package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 面料损耗-委外订单
 */
@Data
@Accessors(chain = true)
@ApiModel(value = "demo对象", description = "面料损耗-委外订单")
@ToString
public class FabricOMOrder {

    /**
     * 制造工艺
     */
    @ApiModelProperty("制造工艺")
    private String cVCName;
    /**
     * 工厂
     */
    @ApiModelProperty("工厂")
    private String cVenAbbName;
    /**
     * 材料出库数量
     */
    @ApiModelProperty("材料出库数量")
    private String iQuantityCK;
    /**
     * 采购入库数量
     */
    @ApiModelProperty("采购入库数量")
    private String iQuantityRK;
    /**
     * 物料编码
     */
    @ApiModelProperty("物料编码")
    private String cInvCode;

    /**
     * 物料名称
     */
    @ApiModelProperty("物料名称")
    private String cInvName;

    /**
     * 颜色
     */
    @ApiModelProperty("颜色")
    private String cfree1;

    /**
     * 计划数量
     */
    @ApiModelProperty("计划数量")
    private String iQuantity;

    /**
     * 多发少发
     */
    @ApiModelProperty("多发少发")
    private String sum;
    /**
     * 损耗
     */
    @ApiModelProperty("损耗")
    private String count;
    /**
     * 子表id
     */
    @ApiModelProperty("子表id")
    private String iOMoDID;
    /**
     * 单位类型(入库)
     */
    @ApiModelProperty("单位类型(入库)")
    private String type;
    /**
     * 单位类型(出库)
     */
    @ApiModelProperty("单位类型(出库)")
    private String types;
    /**
     * 匹数(入库)
     */
    @ApiModelProperty("匹数(入库)")
    private String ps;
    /**
     * 匹数(出库)
     */
    @ApiModelProperty("匹数(出库)")
    private String pst;

    /**
     * 单位(入库)
     */
    @ApiModelProperty("单位(入库)")
    private List<Map<String, Object>> children = new ArrayList<>();

    /**
     * 单位(出库)
     */
    @ApiModelProperty("单位(出库)")
    private List<Map<String, Object>> childrens = new ArrayList<>();
    /**
     * 委外类型
     */
    @ApiModelProperty("委外类型")
    private String motype;
}
