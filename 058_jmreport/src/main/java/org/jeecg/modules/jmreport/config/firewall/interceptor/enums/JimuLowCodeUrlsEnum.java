/*
 * Lists URL path patterns for the designer, dataset, data source and dictionary operations, each
 * with a Chinese title. getLowCodeInterceptUrls gathers the url of every constant, in declaration
 * order, into one list of path strings. Each constant holds two fields, and the setters can change
 * them at runtime.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>Title: 低代码对外url</p>
 */
public enum JimuLowCodeUrlsEnum {

    /**=========================设计器相关==========================*/
    JIMU_SAVE("/jmreport/save", "积木报表保存"),
    JIMU_DEL("/jmreport/delete", "积木报表删除"),
    JIMU_COPY("/jmreport/reportCopy", "积木报表复制"),
    JIMU_TEMPLATE("/jmreport/setTemplate", "积木报表收藏"),
    JIMU_PUTFILE("/jmreport/putFile", "积木报表上传封面"),
    JIMU_CONFIG_IMPORT("/jmreport/importReportConfig","积木报表配置导入"),
    JIMU_CONFIG_EXPORT("/jmreport/exportReportConfig","积木报表配置导出"),
    JIMU_GET("/jmreport/get/**", "获取报表设计配置"),

    /**========================= 数据集相关==========================*/
    JIMU_FIELD_TREE("/jmreport/field/tree/**", "数据集字段树"),
    JIMU_LOAD_DB_DATA("/jmreport/loadDbData/**", "数据集详情"),
    JIMU_LOAD_TABLE("/jmreport/loadTable", "查询数据库中的表"),
    JIMU_QUERY_TABLE_NAME("/jmreport/queryTableName","根据表名查询"),
    JIMU_ANALYSIS_SQL("/jmreport/queryFieldBySql", "解析SQL"),
    JIMU_LOAD_TABLEDATA("/jmreport/loadTableData", "解析SQL-数据预览"),
    JIMU_ANALYSIS_API("/jmreport/executeSelectApi", "API解析"),
    JIMU_ANALYSIS_JAVA_BEAN("/jmreport/queryFieldByBean", "javabean解析"),
    JIMU_QURESTSQL("/jmreport/qurestSql", "根据sql解析数据集"),

    /**========================= 数据源相关==========================*/
    JIMU_DATASOURCE_ADD("/jmreport/addDataSource","新增/编辑数据源"),
    JIMU_DATASOURCE_DEL("/jmreport/delDataSource","删除数据源"),
    JIMU_DATASOURCE("/jmreport/getDataSourceById", "获取数据源信息"),
    JIMU_DB_CONNECTION("/jmreport/testConnection", "测试数据源连接"),
    JIMU_DB_SAVE("/jmreport/saveDb", "数据集保存"),
    JIMU_DB_DEL("/jmreport/delDbData/**", "数据集删除"),

    /**========================= 字典相关==========================*/
    JIMU_DICT_ADD("/jmreport/dict/add", "字典新增"),
    JIMU_DICT_EDIT("/jmreport/dict/edit", "字典编辑"),
    JIMU_DICT_DEL("/jmreport/dict/delete", "字典删除"),
    JIMU_DICT_ITEM_ADD("/jmreport/dictItem/add", "字典配置新增"),
    JIMU_DICT_ITEM_EDIT("/jmreport/dictItem/edit", "字典配置编辑"),
    JIMU_DICT_ITEM_DELETE("/jmreport/dictItem/delete", "字典配置删除"),
    ;

    private String url;
    private String title;

    public String getUrl() {
        return url;
    }

    /**
     * Changing the url affects this constant for the whole JVM, so later calls to
     * getLowCodeInterceptUrls return the new value.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    JimuLowCodeUrlsEnum(String url, String title) {
        this.url = url;
        this.title = title;
    }

    /**
     * 获取低代码对外接口
     * @return
     */
    public static List<String> getLowCodeInterceptUrls() {
        // Builds a new list on each call from values(). It keeps declaration order, from JIMU_SAVE
        // to JIMU_DICT_ITEM_DELETE, and holds one entry for each of the 29 constants.
        return Arrays.stream(JimuLowCodeUrlsEnum.values()).map(JimuLowCodeUrlsEnum::getUrl).collect(Collectors.toList());
    }


}
