/*
 * Holds one report dataset definition as a plain data object: its codes and names, the SQL, Java,
 * API or JSON settings that describe its source, its field and parameter lists, paging and list
 * flags, sharing settings and audit stamps. Lombok's @Data adds getters, equals, hashCode and
 * toString. The hand-written setters each assign one field and return this, so calls can be
 * chained. Most scalar fields carry @Excel, so the Easypoi exporter writes them as columns under
 * the annotated names. The two dates are bound and rendered as yyyy-MM-dd HH:mm:ss.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * 积木报表 数据集实体类
 */
@Data
@Accessors(chain = true)
public class JmReportDb{

	/**主键id*/
	private String id;

	/**主键字段*/
	@Excel(name = "主键字段", width = 15)
	private String jimuReportId;

	/**数据集编码*/
	@Excel(name = "数据集编码", width = 15)
	private String dbCode;

	/**数据集名字*/
	@Excel(name = "数据集名字", width = 15)
	private String dbChName;

	/**数据源类型*/
	@Excel(name = "数据源类型", width = 15)
	private String dbType;

	/**数据库表名*/
	@Excel(name = "数据库表名", width = 15)
	private String dbTableName;

	/**动态查询SQL*/
	@Excel(name = "动态查询SQL", width = 15)
	private String dbDynSql;

	/**数据源KEY*/
	@Excel(name = "数据源KEY", width = 15)
	private String dbKey;

	/**填报数据源*/
	@Excel(name = "填报数据源", width = 15)
	private String tbDbKey;

	/**填报数据表*/
	@Excel(name = "填报数据表", width = 15)
	private String tbDbTableName;

	/**java类数据集  类型（spring:springkey,class:java类名）*/
	@Excel(name = "java类数据集  类型（spring:springkey,class:java类名）", width = 15)
	private String javaType;

	/**java类数据源  数值（bean key/java类名）*/
	@Excel(name = "java类数据源  数值（bean key/java类名）", width = 15)
	private String javaValue;

	/**api数据源*/
	@Excel(name = "api数据源", width = 15)
	private String apiUrl;

	/**api请求方法*/
	@Excel(name = "api请求方法", width = 15)
	private String apiMethod;

	/**json数据*/
	@Excel(name = "json数据", width = 15)
	private String jsonData;

	/**字段信息*/
	private List<JmReportDbField> fieldList;

	/**参数信息*/
	private List<JmReportDbParam> paramList;

	/**是否分页*/
	@Excel(name = "是否分页", width = 15)
	private String isPage;

	/**是否集合*/
	@Excel(name = "是否集合", width = 15)
	private String isList;

	/**数据源*/
	@Excel(name = "数据源", width = 15)
	private String dbSource;

	/**数据源类型*/
	private String dbSourceType;

	/**创建人登录名称*/
	@Excel(name = "创建人登录名称", width = 15)
	private String createBy;

	/**更新人登录名称*/
	@Excel(name = "更新人登录名称", width = 15)
	private String updateBy;

	/**创建日期*/
	@JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
	@DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
	@Excel(name = "创建日期", width = 20, format = "yyyy-MM-dd HH:mm:ss")
	private Date createTime;

	/**更新日期*/
	@JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
	@DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
	@Excel(name = "更新日期", width = 20, format = "yyyy-MM-dd HH:mm:ss")
	private Date updateTime;

	/**API数据转换*/
	private String apiConvert;
	/**是否共享数据源*/
	private Integer izSharedSource;
	/**共享数据源报表id*/
	private String jimuSharedSourceId;

    public JmReportDb setId(String id) {
        this.id = id;
        return this;
    }

    public JmReportDb setJimuReportId(String jimuReportId) {
        this.jimuReportId = jimuReportId;
        return this;
    }

    public JmReportDb setDbCode(String dbCode) {
        this.dbCode = dbCode;
        return this;
    }

    public JmReportDb setDbChName(String dbChName) {
        this.dbChName = dbChName;
        return this;
    }

    public JmReportDb setDbType(String dbType) {
        this.dbType = dbType;
        return this;
    }

    public JmReportDb setDbTableName(String dbTableName) {
        this.dbTableName = dbTableName;
        return this;
    }

    /**
     * The SQL text is stored exactly as given; nothing here checks or parses it.
     */
    public JmReportDb setDbDynSql(String dbDynSql) {
        this.dbDynSql = dbDynSql;
        return this;
    }

    public JmReportDb setDbKey(String dbKey) {
        this.dbKey = dbKey;
        return this;
    }

    public JmReportDb setTbDbKey(String tbDbKey) {
        this.tbDbKey = tbDbKey;
        return this;
    }

    public JmReportDb setTbDbTableName(String tbDbTableName) {
        this.tbDbTableName = tbDbTableName;
        return this;
    }

    /**
     * javaType and javaValue are plain strings set independently, so nothing here checks that they
     * match.
     */
    public JmReportDb setJavaType(String javaType) {
        this.javaType = javaType;
        return this;
    }

    public JmReportDb setJavaValue(String javaValue) {
        this.javaValue = javaValue;
        return this;
    }

    public JmReportDb setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
        return this;
    }

    public JmReportDb setApiMethod(String apiMethod) {
        this.apiMethod = apiMethod;
        return this;
    }

    public JmReportDb setJsonData(String jsonData) {
        this.jsonData = jsonData;
        return this;
    }

    public JmReportDb setFieldList(List<JmReportDbField> fieldList) {
        this.fieldList = fieldList;
        return this;
    }

    /**
     * Like the field list, the parameter list is kept by reference and is not exported.
     */
    public JmReportDb setParamList(List<JmReportDbParam> paramList) {
        this.paramList = paramList;
        return this;
    }

    /**
     * isPage and isList are strings, not booleans, so any value the caller stores, including null,
     * is kept unchanged.
     */
    public JmReportDb setIsPage(String isPage) {
        this.isPage = isPage;
        return this;
    }

    public JmReportDb setIsList(String isList) {
        this.isList = isList;
        return this;
    }

    public JmReportDb setDbSource(String dbSource) {
        this.dbSource = dbSource;
        return this;
    }

    public JmReportDb setDbSourceType(String dbSourceType) {
        this.dbSourceType = dbSourceType;
        return this;
    }

    public JmReportDb setCreateBy(String createBy) {
        this.createBy = createBy;
        return this;
    }

    public JmReportDb setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
        return this;
    }

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    public JmReportDb setCreateTime(Date createTime) {
        this.createTime = createTime;
        return this;
    }

    /**
     * updateTime uses the same pattern and zone as createTime, so the two stamps stay comparable
     * when serialized.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    public JmReportDb setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public JmReportDb setApiConvert(String apiConvert) {
        this.apiConvert = apiConvert;
        return this;
    }

    /**
     * izSharedSource is an Integer, so null stays distinct from any number, and callers must
     * null-check before unboxing. It is not exported.
     */
    public JmReportDb setIzSharedSource(Integer izSharedSource) {
        this.izSharedSource = izSharedSource;
        return this;
    }

    /**
     * jimuSharedSourceId is stored independently of izSharedSource; nothing here keeps the two
     * consistent.
     */
    public JmReportDb setJimuSharedSourceId(String jimuSharedSourceId) {
        this.jimuSharedSourceId = jimuSharedSourceId;
        return this;
    }
}
