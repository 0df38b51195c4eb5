package org.jeecg.modules.standingBook.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("bus_contract_review_form_partya_detail")
public class BusContractReviewFormPartyaDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String pid;
    private Integer serialNumber;
    private Integer isUse;
    private String projectId;
    private String itemNo;
    private String projectLeader;
    private String nodeName;
    private String projectAmount;
}
