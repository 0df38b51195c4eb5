/*
 * Request body carrying a customer's identifier, name, phone, company, job title and main
 * business, plus a numeric status; Lombok generates the accessors and Swagger labels each field.
 */
package org.jeecg.job.req;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class CustomerReq{
    @ApiModelProperty(value = "客户标识")
    private String customerId;
    @ApiModelProperty(value = "客户姓名")
    private String customerName;
    @ApiModelProperty(value = "联系电话")
    private String phone;
    @ApiModelProperty(value = "公司名称")
    private String companyName;
    @ApiModelProperty(value = "公司职务")
    private String companyPost;
    @ApiModelProperty(value = "主营业务")
    private String business;
    /**
     * Boxed Integer, so a status that is never set stays null instead of 0.
     */
    @ApiModelProperty(value = "客户状态")
    private Integer customerType;
}
