package org.jeecg.modules.jmreport.common.constant;

import java.util.regex.Pattern;

/**
 * Desform 常量定义
 * 用于数据源查询与参数解析过程中的 URL 模板、配置与固定参数名
 */
public interface DesformConstants {
    /** 查询根据 ID 的 URL（V2 接口） */
    String queryByIdV2Url = "/desform/api/v2/data/${desformId}/queryById?id=${id}&token=${token}";
    /** 查询根据 ID 的 URL（老接口） */
    String queryByIdUrl = "/desform/api/data/${desformCode}/queryById?id=${id}&token=${token}";
    /** 查询字段的 API 接口 */
    String fieldsUrl = "/desform/api/fields/";
    /** 根据 ID 查询表单 */
    String queryByIdOrCodeUrl = "/desform/queryByIdOrCode?id=";
    /** 通过 desformCode 查询表单 */
    String queryByIdOrCodeParamUrl = "/desform/queryByIdOrCode?desformCode=";
    /** 通过 desformCode 查询表单 */
    String queryByCodeUrl = "/desform/queryByCode?desformCode=";
    /** 表单编辑 URL */
    String editUrl = "/desform/edit";

    /** 切割索引 */
    int[] indexPair = {0, 3};

    /** 表单编码 key */
    String desformCodeKey = "desformCode";
    /** 子表查询 param key */
    String subTableParam = "?subTable=";
    /** 返回成功码 key */
    String successKey = "success";
    /** 查询结果 key */
    String resultKey = "result";
    /** id key */
    String idKey = "id";

    /** code key */
    String codeKey = "code";

    /** desformName key */
    String desformNameKey = "desformName";

    /** desformDesignJson key */
    String desformDesignJsonKey = "desformDesignJson";

    /** config key */
    String configKey = "config";

    /** updateCount key */
    String updateCountKey = "updateCount";

    /** allowJmReport key */
    String allowJmReportKey = "allowJmReport";

    /** jmReportURL key */
    String jmReportUrlKey = "jmReportURL";

    /** 查询子表数据根据 ID 的 URL */
    String subTableQueryByIdUrl = "/desform/api/v2/data/${mainId}/${subCode}/queryById?id=${id}";

    /** fields key */
    String fieldsKey = "fields";

    /** children key */
    String childrenKey = "children";

    /** name key */
    String nameKey = "name";
    /** model key */
    String modelKey = "model";
    /** options key */
    String optionsKey = "options";
    /** barcode key */
    String barcodeKey = "barcode";
    /** sourceModel key */
    String sourceModelKey = "sourceModel";
    /** codeType key */
    String codeTypeKey = "codeType";
    /** sourceCode key */
    String sourceCodeKey = "sourceCode";
    /** type key */
    String typeKey = "type";
    /** showMode key */
    String showModeKey = "showMode";

    /**子表设计标识**/
    String subTableDesignType = "sub-table-design";
    /**关联记录标识**/
    String linkRecordType = "link-record";
    /**many 标识**/
    String manyType = "many";
    /**
     * These are boxed Integers. Compare them with equals or unbox them first: == only holds for
     * values in the Integer cache range of -128 to 127.
     */
    Integer count120 = 120;
    Integer count57 = 57;
    Integer count40 = 40;
    Integer count0 = 0;
    Integer count1 = 1;
    Integer count2 = 2;
    Integer count3 = 3;
    Integer count4 = 4;
    Integer count5 = 5;

    /**生成字段前缀**/
    String genPrefix = "gen_";

    /**
     * Matches only the old-style path with a single non-slash segment between /data/ and
     * /queryById. The v2 URLs contain /api/v2/data/, so they never match. The pattern is
     * unanchored, so a find() matches it anywhere in a longer URL.
     */
    Pattern desformQueryPattern = Pattern.compile("/desform/api/data/[^/]+/queryById");

    /**hand-sign 手写签名**/
    String handSignType = "hand-sign";
    /**imgupload 图片上传**/
    String imageUploadType = "imgupload";
    /**approval_pinions 审批意见**/
    String approvalPinionsType = "approval_pinions";
    /** 流程审批意见查询 URL */
    String approvalCommentsUrl = "/act/task/getProcessApprovalComments?procInstId=${procInstId}";
    /** 审批意见适配器名 */
    String approvalCommentsAdapterName = "jimuApprovalCommentsAdapter";
}
