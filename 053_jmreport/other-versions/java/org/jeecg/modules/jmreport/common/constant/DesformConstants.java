/*
 * Collects shared desform constants: request paths and URL templates whose ${...} placeholders
 * stand for per-call values, JSON keys, component type names, cell sizes, display and style codes,
 * and one path pattern. Interface fields are implicitly public static final, so callers read them
 * through the interface name.
 */
package org.jeecg.modules.jmreport.common.constant;

import java.util.regex.Pattern;

public interface DesformConstants {
    
    /**
     * Unlike DESFORM_DATA_BY_CODE_URL, this template has a v2 segment and names the form by id;
     * both need the form key, id and token placeholders filled in.
     */
    String DESFORM_DATA_BY_ID_URL = "/desform/api/v2/data/${desformId}/queryById?id=${id}&token=${token}";
    String DESFORM_DATA_BY_CODE_URL = "/desform/api/data/${desformCode}/queryById?id=${id}&token=${token}";
    String DESFORM_FIELDS_PATH = "/desform/api/fields/";
    String QUERY_BY_ID_OR_CODE_PATH = "/desform/queryByIdOrCode?id=";
    String QUERY_BY_ID_OR_CODE_PARAM_PATH = "/desform/queryByIdOrCode?desformCode=";
    String QUERY_BY_CODE_PATH = "/desform/queryByCode?desformCode=";
    String DESFORM_EDIT_PATH = "/desform/edit";
    int[] SUB_TABLE_INDEXES = {0, 3};
    String DESFORM_CODE_KEY = "desformCode";
    String SUB_TABLE_PARAM = "?subTable=";
    String SUCCESS_KEY = "success";
    String RESULT_KEY = "result";
    String ID_KEY = "id";
    String CODE_KEY = "code";
    String DESFORM_NAME_KEY = "desformName";
    String DESIGN_JSON_KEY = "desformDesignJson";
    String CONFIG_KEY = "config";
    String UPDATE_COUNT_KEY = "updateCount";
    String ALLOW_JM_REPORT_KEY = "allowJmReport";
    String JM_REPORT_URL_KEY = "jmReportURL";
    String SUB_DATA_BY_ID_URL = "/desform/api/v2/data/${mainId}/${subCode}/queryById?id=${id}";
    String FIELDS_KEY = "fields";
    String CHILDREN_KEY = "children";
    String NAME_KEY = "name";
    String MODEL_KEY = "model";
    String OPTIONS_KEY = "options";
    String SOURCE_CODE_KEY = "sourceCode";
    String TYPE_KEY = "type";
    String SHOW_MODE_KEY = "showMode";
    String SUB_TABLE_DESIGN_TYPE = "sub-table-design";
    String LINK_RECORD_TYPE = "link-record";
    String MANY_TYPE = "many";
    Integer DEFAULT_CELL_WIDTH = 120;
    Integer SMALL_CELL_WIDTH = 57;
    Integer DEFAULT_CELL_HEIGHT = 40;
    Integer DISPLAY_NONE = 0;
    Integer DISPLAY_BLOCK = 1;
    Integer STYLE_TWO = 2;
    Integer STYLE_THREE = 3;
    Integer STYLE_FOUR = 4;
    Integer STYLE_FIVE = 5;
    String GEN_PREFIX = "gen_";
    /**
     * The [^/]+ part takes one non-empty segment, so /desform/api/data/abc/queryById matches, but
     * the v2 path does not, because v2 sits between api and data.
     */
    Pattern DESFORM_BY_ID_PATTERN = Pattern.compile("/desform/api/data/[^/]+/queryById");
    String HAND_SIGN_TYPE = "hand-sign";
    String IMAGE_UPLOAD_TYPE = "imgupload";
    String APPROVAL_PINIONS_TYPE = "approval_pinions";
    String APPROVAL_COMMENTS_PATH = "/act/task/getProcessApprovalComments?procInstId=${procInstId}";
    String APPROVAL_COMMENTS_ADAPTER = "jimuApprovalCommentsAdapter";
}
