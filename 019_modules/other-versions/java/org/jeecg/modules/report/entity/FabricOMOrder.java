/*
 * Holds one row of a fabric-loss report for outsourced orders, as the Swagger model label states.
 * A row carries the process, the factory, the material and its color, and the ordered, outbound
 * and inbound quantities. It also carries the over- or under-issue and the loss. The class has no
 * logic of its own: Lombok generates its accessors, equals, hashCode and toString, and other code
 * fills and reads it. Quantities are boxed Double, so a missing value stays null, while the loss
 * and the bolt counts are kept as text.
 */
package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Data
@Accessors(chain = true)
@ApiModel(value = "面料损耗-委外订单", description = "面料损耗-委外订单")
public class FabricOMOrder {


    /**
     * 制造工艺
     */
    @ApiModelProperty(value = "制造工艺")
    private java.lang.String cVCName;

    /**
     * 工厂
     */
    @ApiModelProperty(value = "工厂")
    private java.lang.String cVenName;

    /**
     * 工厂缩写
     */
    @ApiModelProperty(value = "工厂缩写")
    private java.lang.String cVenAbbName;

    /**
     * 材料出库数量
     */
    @ApiModelProperty(value = "材料出库数量")
    private java.lang.Double iQuantityOut;

    /**
     * 采购入库数量
     */
    @ApiModelProperty(value = "采购入库数量")
    private java.lang.Double iQuantityIn;

    /**
     * 物料编码
     */
    @ApiModelProperty(value = "物料编码")
    private java.lang.String cInvCode;

    /**
     * 物料名称
     */
    @ApiModelProperty(value = "物料名称")
    private java.lang.String cInvName;

    /**
     * 颜色
     */
    @ApiModelProperty(value = "颜色")
    private java.lang.String cColor;

    /**
     * 委外订单数量
     */
    @ApiModelProperty(value = "委外订单数量")
    private java.lang.Double iQuantity;

    /**
     * 多发少发
     */
    @ApiModelProperty(value = "多发少发")
    private java.lang.Double iQuantityMoreLess;

    /**
     * 损耗
     */
    @ApiModelProperty(value = "损耗")
    private java.lang.String cQuantityLoss;

    /**
     * 子表id
     */
    @ApiModelProperty(value = "子表id")
    private java.lang.String iOMoDID;



    /**
     * 单位类型(入库)
     */

    @ApiModelProperty(value = "单位类型(入库)")
    private java.lang.String type;

    /**
     *  单位类型(出库)
     */
    @ApiModelProperty(value = "单位类型(出库)")
    private java.lang.String types;

    /**
     * 匹数(入库)
     */
    @ApiModelProperty(value = "匹数(入库)")
    private java.lang.String ps;

    /**
     * 匹数(出库)
     */
    @ApiModelProperty(value = "匹数(出库)")
    private java.lang.String pst;

    /**
     * 单位(入库)
     */
    @ApiModelProperty(value = "单位(入库)")
    private List<Map<String, Object>> children = new ArrayList<>();

    /**
     * 单位(出库)
     */
    @ApiModelProperty(value = "单位(出库)")
    private List<Map<String, Object>> childrens = new ArrayList<>();

    /**
     * 委外类型
     */
    @ApiModelProperty(value = "委外类型")
    private java.lang.String motype;

}
