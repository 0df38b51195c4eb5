package org.jeecg.modules.standingBook.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class PartyBContractAccount implements Serializable {

    /**
     * Fixed UID keeps older serialized forms readable after fields change; fields those forms lack
     * load as null.
     */
    private static final long serialVersionUID = 1L;

    private String departmentCode;//所属部门编码
    /**
     * Text, so the date format is whatever the caller supplies.
     */
    private String signingDate;//签订日期
    private String contractNo;//合同编号
    private String natureContract;//合同性质
    private String contractTextIntensive;//合同文本密级
    private String name;//流程名称
    private String projectIntensive;//项目密级
    private String firstPartyCompany;//甲方公司
    private String itemNo;//项目编号
    private String projectAmount;//项目金额
    private String instituteNo;//所级编号
    private String cycleTime;//周期时间
    private String contractAmount;//合同金额
    private String handlerId;//经办人ID
    private String htId;//合同id
    private String xmName;//项目名称

}
