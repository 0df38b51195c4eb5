/*
 * Constants for calling and reading the form designer (desform) API. The URL templates hold
 * ${name} placeholders, and several paths end in "=" so that a value can be appended straight
 * after them. Most of the remaining strings are JSON keys or widget type names, and one
 * precompiled pattern recognises the version-one record query path.
 */
package org.jeecg.modules.jmreport.common.constant;

import java.util.regex.Pattern;

public interface DesformConstants {

    /**
     * Version-two record lookup keyed by form id; the id, token and form id all have to be
     * substituted into it.
     */
    public static final String queryByIdV2Url = "/desform/api/v2/data/${desformId}/queryById?id=${id}&token=${token}";//api/v2/data/{表单id}/queryById?id=xxx&token=xx
    /**
     * Version-one lookup keyed by form code rather than id; queryByIdPattern matches its path
     * part.
     */
    public static final String queryByIdUrl = "/desform/api/data/${desformCode}/queryById?id=${id}&token=${token}";//api/data/{表单代码}/queryById?id=xxx&token=xx
    public static final String fieldsApiPath = "/desform/api/fields/";//api/fields/{表单代码}
    /**
     * Ends in "id=", so the caller appends the raw value directly with no further separator.
     */
    public static final String queryByIdOrCodePath = "/desform/queryByIdOrCode?id=";
    public static final String queryByIdOrDesformCodePath = "/desform/queryByIdOrCode?desformCode=";
    public static final String queryByCodePath = "/desform/queryByCode?desformCode=";
    public static final String editPath = "/desform/edit";
    public static final int[] pairIndexes = {0, 3};
    public static final String desformCodeKey = "desformCode";
    public static final String subTableQuerySuffix = "?subTable=";
    public static final String successKey = "success";
    public static final String resultKey = "result";
    public static final String idKey = "id";
    public static final String codeKey = "code";
    public static final String desformNameKey = "desformName";
    public static final String desformDesignJsonKey = "desformDesignJson";
    public static final String configKey = "config";
    public static final String updateCountKey = "updateCount";
    public static final String allowJmReportKey = "allowJmReport";
    public static final String jmReportUrlKey = "jmReportURL";
    /**
     * Sub-table lookup addressed by main id and sub code; unlike the two lookups above, it carries
     * no token placeholder.
     */
    public static final String subTableQueryByIdUrl = "/desform/api/v2/data/${mainId}/${subCode}/queryById?id=${id}";
    public static final String fieldsKey = "fields";
    public static final String childrenKey = "children";
    public static final String nameKey = "name";
    public static final String modelKey = "model";
    public static final String optionsKey = "options";
    public static final String sourceCodeKey = "sourceCode";
    public static final String typeKey = "type";
    public static final String showModeKey = "showMode";
    public static final String subTableDesignType = "sub-table-design";
    public static final String linkRecordType = "link-record";
    public static final String manyType = "many";
    public static final Integer widthLimit120 = 120;
    public static final Integer widthLimit57 = 57;
    public static final Integer widthLimit40 = 40;
    public static final Integer zeroValue = 0;
    public static final Integer oneValue = 1;
    public static final Integer twoValue = 2;
    public static final Integer threeValue = 3;
    public static final Integer fourValue = 4;
    public static final Integer fiveValue = 5;
    public static final String genPrefix = "gen_";
    /**
     * Needs exactly one non-slash segment between "data/" and "/queryById":
     * "/desform/api/data/abc/queryById" matches, but a v2 path does not, because "v2/" sits
     * between "api/" and "data/".
     */
    public static final Pattern queryByIdPattern = Pattern.compile("/desform/api/data/[^/]+/queryById");
    public static final String handSignType = "hand-sign";
    public static final String imageUploadType = "imgupload";
}
