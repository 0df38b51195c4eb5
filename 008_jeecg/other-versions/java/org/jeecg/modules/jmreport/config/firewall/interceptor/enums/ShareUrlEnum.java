/*
 * Lists the URL patterns of report and drag screens, each tagged with a type of "report" or
 * "drag", and offers two static lookups that filter the constants by that tag and return only
 * their path strings. Patterns can hold path variables such as {id} and Ant-style ** wildcards and
 * are returned unchanged, in declaration order.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 分享报表URL地址
 */
public enum ShareUrlEnum {

    GET_QUERY_INFO("report","/jmreport/getQueryInfo"),
    SHARE_VERIFICATION("report","/jmreport/share/verification"),
    ADD_VIEW_COUNT("report","/jmreport/addViewCount/{id}"),
    SHOW_DATA("report","/jmreport/show"),
    EXPORT_PDF_STREAM("report","/jmreport/exportPdfStream"),
    EXPORT_ALL_EXCEL_STREAM("report","/jmreport/exportAllExcelStream"),
    EXPORT_WORD_STREAM("report","/jmreport/export/word"),
    CHECK_PARAM("report","/jmreport/checkParam/{id}"),
    QUERYMAP_BY_CODE("report","/jmreport/map/queryMapByCode"),
    QUREST_SQL("report","/jmreport/qurestSql"),
    QUREST_API("report","/jmreport/qurestApi"),
    GET_CHAR_DATA("report","/jmreport/getCharData"),
    FORM_REPEAT_CHECK("report","/jmreport/form/repeat/check/{reportId}/{field}/{value}"),
    FORM_REPEAT_SUBMIT("report","/jmreport/form/submit"),


    DRAG_SHARE_VIEW("drag","/drag/share/view/**"),
    DRAG_PAGE_QUERY("drag","/drag/page/queryById"),
    DRAG_PAGE_ADDNUM("drag","/drag/page/addVisitsNumber"),
    DRAG_PAGE_TEMPLATE_LIST("drag","/drag/page/queryTemplateList"),
    DRAG_QUERY_CHART_DATA("drag","/drag/onlDragDatasetHead/getAllChartData"),
    DRAG_QUERY_TOTAL_DATA("drag","/drag/onlDragDatasetHead/getTotalData"),
    DRAG_QUERY_DICT_CODES("drag","/drag/onlDragDatasetHead/getDictByCodes"),
    DRAG_MOCK_JSON("drag","/drag/mock/json/**"),
    DRAG_GET_IMAGE_BASE64("drag","/drag/getImageBase64/**"),
    DRAG_GET_MAP_DATA_BY_CODE("drag","/drag/onlDragDatasetHead/getMapDataByCode"),
    DRAG_VIEW("drag","/drag/view"),

    /**
     * The jimubi paths carry the "drag" tag, so they are returned by getDragShareUrls, not by
     * getShareUrls.
     */
    JIMUBI_VIEW("drag","/jimubi/view"),
    JIMUBI_SHARE_VIEW("drag","/jimubi/share/view/**"),

    /**
     * The lone semicolon ends the constant list; fields and methods follow.
     */
    ;

    private String type;
    private final String value;

    ShareUrlEnum(String type,String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {return type;}
    public String getValue() {
        return value;
    }

    /**
     * Streams every constant, keeps those whose type equals "report" ignoring case, and maps each
     * to its path, so the fourteen report entries come back in declaration order. A new list is
     * built on each call.
     */
    public static List<String> getShareUrls() {
        return Arrays.stream(ShareUrlEnum.values()).filter(factory -> "report".equalsIgnoreCase(factory.getType())).map(ShareUrlEnum::getValue).collect(Collectors.toList());
    }

    /**
     * Same filter as getShareUrls with the "drag" tag, giving the eleven /drag paths followed by
     * the two /jimubi paths.
     */
    public static List<String> getDragShareUrls() {
        return Arrays.stream(ShareUrlEnum.values()).filter(factory -> "drag".equalsIgnoreCase(factory.getType())).map(ShareUrlEnum::getValue).collect(Collectors.toList());
    }
}
