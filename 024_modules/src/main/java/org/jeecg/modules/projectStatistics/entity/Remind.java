/*
 * Holds one reminder record as eleven string fields covering organisation, node, contract,
 * project, billing and payment data. Lombok @Data supplies accessors, equals, hashCode and
 * toString over all of them.
 */
package org.jeecg.modules.projectStatistics.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class Remind implements Serializable {
    private static final long serialVersionUID = 1L;
    private String orgCode;
    private String nowTime;
    private String id;
    private String nodeName;
    private String nodeTime;
    private String contractNo;
    private String htName;
    private String xmName;
    private String xmCode;
    private String billingTime;
    private String paymentAmount;
}
