/*
 * An application row of qc_ssgqzysytdqk, made of the columns inherited from QcSsgqzysytdqk1 plus
 * the review status, reviewer and date, supporting files, file type and company fields. Twelve
 * further area values are not columns. They give four areas, each in square metres, mu and
 * hectares.
 */
package org.jeecg.modules.zrzyqc.qcsb.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.util.Date;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.jeecg.common.aspect.annotation.Dict;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 全程核查申请单：qc_ssgqzysytdqk 的一行（QcSsgqzysytdqk1 的列）加审核列，
 * 以及列表里按亩、平方米、公顷换算出的面积。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@TableName("qc_ssgqzysytdqk")
public class QcSsgqzysytdqk extends QcSsgqzysytdqk1 {
    private static final long serialVersionUID = 1L;

    /**审核状态*/
    @Dict(dicCode = "shzt")
    private String shzt;
    /**审核人*/
    private String shren;
    /**审核日期*/
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date shrq;
    /**佐证文件相关证明材料*/
    private String zbwzxgzmcl;
    /**统一社会信用代码、上级单位、机构类型（填报时从企业信息带入）*/
    private String tyshxydm;
    private String sjdw;
    private String jglx;
    /**文件类型*/
    private String wjlx;

    /**面积换算：Pf 平方米、M 亩、Gq 公顷*/
    @TableField(exist = false)
    private Double sjzytdmjPf;
    /**
     * With exist = false, MyBatis-Plus leaves these fields out of its generated SQL, so they stay
     * null after a load until code sets them.
     */
    @TableField(exist = false)
    private Double sjzytdmjM;
    @TableField(exist = false)
    private Double sjzytdmjGq;
    /**
     * The same three units follow for sjsyjzmj, then for qzpztdmj and qzpzjzmj.
     */
    @TableField(exist = false)
    private Double sjsyjzmjPf;
    @TableField(exist = false)
    private Double sjsyjzmjM;
    @TableField(exist = false)
    private Double sjsyjzmjGq;
    @TableField(exist = false)
    private Double qzpztdmjPf;
    @TableField(exist = false)
    private Double qzpztdmjM;
    @TableField(exist = false)
    private Double qzpztdmjGq;
    @TableField(exist = false)
    private Double qzpzjzmjPf;
    @TableField(exist = false)
    private Double qzpzjzmjM;
    @TableField(exist = false)
    private Double qzpzjzmjGq;
}
