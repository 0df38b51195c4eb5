/*
 * Groups shared workflow constants: a process-instance variable name, a form field name, a role
 * key, status codes, department letters, role codes and an execution-result pair.
 */
package org.jeecg.modules.config;

/**
 * Several constants share one value. "4" serves end status, under-review status and the generated
 * flag, while "1" serves low risk, a role code and "executed". A stored value alone therefore
 * cannot say which meaning it carries.
 */
public class ProcConstants {
    //流程实例变量【申请人ID】
    public static final String APPLY_USER_ID="applyUserId";

    /**
     * 流程编码 flow_code 流程表单标识字段名；
     */
    public static final String FLOW_CODE="flow_code";

    //主任
    public static final String DIRECTOR="case_monitor_zr";
    /**
     * 流程组件状态 结束
     */
    public static final String BPM_STATUS_END="4";

    /**
     * 低风险1
     */
    public static final String LOW_RISK="1";

    /**
     * 应急处置-评审决定审结-审核状态-通过
     */
    public static final String APPROVED="2";

    /**
     * 联动备案流程实例 状态：审核中
     */
    public static final String SHZT_SHZ = "4";

    /**
     * 应急处置-是否已生成评审决定审结等
     */
    public static final String YSCPSJJD = "4";

    /**
     * 评审决定审结等数量
     */
    public static final Integer PSJJDSL = 0;

    /**
     * 督导办
     */
    public final static String ZDSBA="H";

    /**
     * 调训处
     */
    public final static String DXCL="G";

    /**
     * 审理一处
     */
    public final static String SLZCL="F";

    /**
     * 审委办
     */
    public final static String SWCCL="E";

    /**
     * 应处
     */
    public final static String YCL="1";

    /**
     * 处长
     */
    public final static String CLZ="2";

    /**
     * 执行结果未执行
     */
    public final static String ZXJG_WZX="0";

    /**
     * 执行结果已执行
     */
    public final static String ZXJG_YZX="1";
}
