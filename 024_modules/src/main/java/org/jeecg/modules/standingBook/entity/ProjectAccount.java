package org.jeecg.modules.standingBook.entity;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/***
 * 下面是ProjectAccount类中常见的 Lombok 注解的作用解释：
 * @Data
 * 作用：用于自动生成所有字段的getter和setter方法。
 * 相当于添加：@Getter、@Setter、@RequiredArgsConstructor、@ToString、@EqualsAndHashCode注解。
 *
 * @ToString
 * 作用：用于自动生成toString()方法，便于输出对象的字符串表示，通常用于调试或日志输出。
 *
 * @EqualsAndHashCode
 * 作用：自动生成equals()和hashCode()方法，用于对象的比较和哈希码生成。
 * callSuper = false：表示在生成equals()和hashCode()方法时，不调用父类的对应方法。只基于ProjectAccount类的字段来比较和生成哈希码。
 *
 * 通过这些注解，ProjectAccount 类可以自动生成常用的成员方法，减少了代码冗余，提高了开发效率。
 */
@Data
@ToString
@EqualsAndHashCode(callSuper = false)
public class ProjectAccount implements Serializable {
    private static final long serialVersionUID = 1L; //该常量通常用于 Java 中的序列化和反序列化过程中，确保在对象的序列化和反序列化过程中能够正确地识别和保存对象的状态

    private String departmentCode;//部门代码
    private String htId;  //序号
    private String projectId;//项目编号
    private String cycleStart;//项目周期，开始时间
    private String itemNo;//计划排产编号
    private String projectCategory;//项目类别
    private String taskBearingDepartment; //任务承载部门
    private String projectLeader;//项目负责人
    private String name;//客户名称
    private String projectClassification;//项目分级
    private String applicationAdvanceFunds;//是否申请垫资
    /**
     * Amounts are kept as text, so sums or comparisons must parse them first, and a blank or
     * non-numeric value has to be handled by the caller.
     */
    private String contractAmount;//合同金额（万元）
    private String projectAmount;//项目金额（万元）
    private String contractNo;//合同号
    private String contractName;//实验部专业类型
    private String earlyStart;//项目周期，结束时间

    /**
     * These are boxed Integers and stay null when unset; unboxing a null into int throws
     * NullPointerException.
     */
    private Integer proposalFinsh;
    private Integer issf;
}
