/*
 * Holds one report dataset definition as a mutable bean: identifiers, a code and display name, the
 * source kind with the values each kind uses (table and dynamic SQL, data source key, Java type
 * and value, API address and method), a fill-in key and table, paging and list flags, audit users
 * and times, and nested field and parameter lists. Getters return fields as stored and setters
 * return the same instance so calls chain. @Excel gives spreadsheet column titles and widths; the
 * Jackson and Spring annotations fix the date text layout. equals, hashCode and toString each read
 * all 24 fields through the getters.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.List;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Nothing here validates or defaults a value: every field starts null and stays null until a
 * setter runs, and flags such as isPage and isList are kept as strings, so callers compare their
 * text rather than a boolean. Value equality covers every field, including the nested lists and
 * the audit fields, so two records that differ only in updateTime or createBy are not equal.
 */
public class JmReportDb {


    /** 主键 */
    private String id;
    /** 主键 */
    @Excel(name = "主键字段", width = 15)
    private String jimuReportId;
    /** 编码 */
    @Excel(name = "数据集编码", width = 15)
    private String dbCode;
    /** 名称 */
    @Excel(name = "数据集名字", width = 15)
    private String dbChName;
    /** 数据源类型 */
    @Excel(name = "数据源类型", width = 15)
    private String dbType;
    /** 数据库表名 */
    @Excel(name = "数据库表名", width = 15)
    private String dbTableName;
    /** 动态查询sql */
    @Excel(name = "动态查询SQL", width = 15)
    private String dbDynSql;
    /** 数据源 */
    @Excel(name = "数据源KEY", width = 15)
    private String dbKey;
    /** 填报数据源Key */
    @Excel(name = "填报数据源", width = 15)
    private String tbDbKey;
    /** 填报表名 */
    @Excel(name = "填报数据表", width = 15)
    private String tbDbTableName;
    /** java类 */
    @Excel(name = "java类数据集  类型（spring:springkey,class:java类名）", width = 15)
    private String javaType;
    /** java数据源 */
    @Excel(name = "java类数据源  数值（bean key/java类名）", width = 15)
    private String javaValue;
    /** API地址 */
    @Excel(name = "api数据源", width = 15)
    private String apiUrl;
    /** API请求方式 */
    @Excel(name = "api请求方法", width = 15)
    private String apiMethod;
    /** 字段列表 */
    private List<JmReportDbField> fieldList;
    /** 参数列表 */
    private List<JmReportDbParam> paramList;
    /** 是否分页*/
    @Excel(name = "是否分页", width = 15)
    private String isPage;
    /** 是否列表*/
    @Excel(name = "是否列表", width = 15)
    private String isList;

    /** 数据源 */
    @Excel(name = "数据源", width = 15)
    private String dbSource;
    private String dbSourceType;
    /** 创建人登录名称 */
    @Excel(name = "创建人登录名称", width = 15)
    private String createBy;
    /** 更新人登录名称 */
    @Excel(name = "更新人登录名称", width = 15)
    private String updateBy;
    /** 创建日期 */
    @Excel(name = "创建日期", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    /** 更新日期 */
    @Excel(name = "更新日期", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    /**
     * Getters return the stored value as is, with no default applied: an unset field reads as
     * null.
     */
    public String getId() {
        return this.id;
    }

    public String getJimuReportId() {
        return this.jimuReportId;
    }

    public String getDbCode() {
        return this.dbCode;
    }

    public String getDbChName() {
        return this.dbChName;
    }

    public String getDbType() {
        return this.dbType;
    }

    public String getDbTableName() {
        return this.dbTableName;
    }

    public String getDbDynSql() {
        return this.dbDynSql;
    }

    public String getDbKey() {
        return this.dbKey;
    }

    /**
     * The fill-in key and table are held apart from dbKey and dbTableName; this class does not
     * require either pair to be set, nor keeps them in step.
     */
    public String getTbDbKey() {
        return this.tbDbKey;
    }

    public String getTbDbTableName() {
        return this.tbDbTableName;
    }

    public String getJavaType() {
        return this.javaType;
    }

    public String getJavaValue() {
        return this.javaValue;
    }

    public String getApiUrl() {
        return this.apiUrl;
    }

    public String getApiMethod() {
        return this.apiMethod;
    }

    /**
     * Returns the stored list reference itself, not a copy, so adding to or removing from the
     * returned list changes this record and with it the result of equals and hashCode.
     */
    public List<JmReportDbField> getFieldList() {
        return this.fieldList;
    }

    public List<JmReportDbParam> getParamList() {
        return this.paramList;
    }

    /**
     * Paging and list flags come back as raw strings; this class gives their values no meaning and
     * accepts any text.
     */
    public String getIsPage() {
        return this.isPage;
    }

    public String getIsList() {
        return this.isList;
    }

    /**
     * dbSource and dbKey are separate fields; nothing here ties one to the other.
     */
    public String getDbSource() {
        return this.dbSource;
    }

    public String getDbSourceType() {
        return this.dbSourceType;
    }

    public String getCreateBy() {
        return this.createBy;
    }

    public String getUpdateBy() {
        return this.updateBy;
    }

    /**
     * Date getters hand out the stored Date object, and Date is mutable, so calling setTime on the
     * result alters this record. Jackson writes the value with the GMT+8 "yyyy-MM-dd HH:mm:ss"
     * layout from the field annotation, so the text shows wall time in that zone rather than the
     * server's zone.
     */
    public Date getCreateTime() {
        return this.createTime;
    }

    public Date getUpdateTime() {
        return this.updateTime;
    }

    /**
     * Each setter assigns its argument with no check and returns this, so calls chain, as in new
     * JmReportDb().setId(a).setDbCode(b); passing null is accepted and clears the field.
     */
    public JmReportDb setId(String id) {
        this.id = id;return this;
    }

    public JmReportDb setJimuReportId(String jimuReportId) {
        this.jimuReportId = jimuReportId;return this;
    }

    public JmReportDb setDbCode(String dbCode) {
        this.dbCode = dbCode;return this;
    }

    public JmReportDb setDbChName(String dbChName) {
        this.dbChName = dbChName;return this;
    }

    public JmReportDb setDbType(String dbType) {
        this.dbType = dbType;return this;
    }

    public JmReportDb setDbTableName(String dbTableName) {
        this.dbTableName = dbTableName;return this;
    }

    public JmReportDb setDbDynSql(String dbDynSql) {
        this.dbDynSql = dbDynSql;return this;
    }

    public JmReportDb setDbKey(String dbKey) {
        this.dbKey = dbKey;return this;
    }

    public JmReportDb setTbDbKey(String tbDbKey) {
        this.tbDbKey = tbDbKey;return this;
    }

    public JmReportDb setTbDbTableName(String tbDbTableName) {
        this.tbDbTableName = tbDbTableName;return this;
    }

    public JmReportDb setJavaType(String javaType) {
        this.javaType = javaType;return this;
    }

    public JmReportDb setJavaValue(String javaValue) {
        this.javaValue = javaValue;return this;
    }

    public JmReportDb setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;return this;
    }

    public JmReportDb setApiMethod(String apiMethod) {
        this.apiMethod = apiMethod;return this;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes the caller makes to
     * that list show through this record; setParamList below behaves the same way.
     */
    public JmReportDb setFieldList(List<JmReportDbField> fieldList) {
        this.fieldList = fieldList;return this;
    }

    public JmReportDb setParamList(List<JmReportDbParam> paramList) {
        this.paramList = paramList;return this;
    }

    public JmReportDb setIsPage(String isPage) {
        this.isPage = isPage;return this;
    }

    public JmReportDb setIsList(String isList) {
        this.isList = isList;return this;
    }

    public JmReportDb setDbSource(String dbSource) {
        this.dbSource = dbSource;return this;
    }

    public JmReportDb setDbSourceType(String dbSourceType) {
        this.dbSourceType = dbSourceType;return this;
    }

    public JmReportDb setCreateBy(String createBy) {
        this.createBy = createBy;return this;
    }

    public JmReportDb setUpdateBy(String updateBy) {
        this.updateBy = updateBy;return this;
    }

    @JsonFormat(
            timezone = "GMT+8",
            pattern = "yyyy-MM-dd HH:mm:ss"
    )
    public JmReportDb setCreateTime(Date createTime) {
        this.createTime = createTime;return this;
    }

    @JsonFormat(
            timezone = "GMT+8",
            pattern = "yyyy-MM-dd HH:mm:ss"
    )
    public JmReportDb setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;return this;
    }

    /**
     * Builds the text from every getter, so the full dynamic SQL, the API address and both nested
     * lists (through their own toString) appear in it; null fields print as "null".
     */
    public String toString() {
        return "JmReportDb(id=" + this.getId() + ", jimuReportId=" + this.getJimuReportId() + ", dbCode=" + this.getDbCode() + ", dbChName=" + this.getDbChName() + ", dbType=" + this.getDbType() + ", dbTableName=" + this.getDbTableName() + ", dbDynSql=" + this.getDbDynSql() + ", dbKey=" + this.getDbKey() + ", tbDbKey=" + this.getTbDbKey() + ", tbDbTableName=" + this.getTbDbTableName() + ", javaType=" + this.getJavaType() + ", javaValue=" + this.getJavaValue() + ", apiUrl=" + this.getApiUrl() + ", apiMethod=" + this.getApiMethod() + ", fieldList=" + this.getFieldList() + ", paramList=" + this.getParamList() + ", isPage=" + this.getIsPage() + ", isList=" + this.getIsList() + ", dbSource=" + this.getDbSource() + ", dbSourceType=" + this.getDbSourceType() + ", createBy=" + this.getCreateBy() + ", updateBy=" + this.getUpdateBy() + ", createTime=" + this.getCreateTime() + ", updateTime=" + this.getUpdateTime() + ")";
    }

    /**
     * Compares all 24 fields in declaration order and returns false at the first mismatch; the
     * order affects only how soon it stops, not the result.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof JmReportDb)) {
            // instanceof is false for null, so equals(null) returns false here instead of
            // throwing.
            return false;
        } else {
            JmReportDb other = (JmReportDb)o;
            // Asking the other object's canEqual keeps equals symmetric when a subclass overrides
            // canEqual to reject plain JmReportDb instances.
            if (!other.canEqual(this)) {
                return false;
            } else {
                // Null-safe check used for each field: two nulls match, one null against a value
                // does not, otherwise the value's own equals decides.
                Object this$id = this.getId();
                Object other$id = other.getId();
                if (this$id == null) {
                    if (other$id != null) {
                        return false;
                    }
                } else if (!this$id.equals(other$id)) {
                    return false;
                }

                Object this$jimuReportId = this.getJimuReportId();
                Object other$jimuReportId = other.getJimuReportId();
                if (this$jimuReportId == null) {
                    if (other$jimuReportId != null) {
                        return false;
                    }
                } else if (!this$jimuReportId.equals(other$jimuReportId)) {
                    return false;
                }

                Object this$dbCode = this.getDbCode();
                Object other$dbCode = other.getDbCode();
                if (this$dbCode == null) {
                    if (other$dbCode != null) {
                        return false;
                    }
                } else if (!this$dbCode.equals(other$dbCode)) {
                    return false;
                }

                // The labeled block is the same null-safe test written inverted: matching values
                // break out of the block, and falling through to the return false below means they
                // differ.
                label413: {
                    Object this$dbChName = this.getDbChName();
                    Object other$dbChName = other.getDbChName();
                    if (this$dbChName == null) {
                        if (other$dbChName == null) {
                            break label413;
                        }
                    } else if (this$dbChName.equals(other$dbChName)) {
                        break label413;
                    }

                    return false;
                }

                Object this$dbType = this.getDbType();
                Object other$dbType = other.getDbType();
                if (this$dbType == null) {
                    if (other$dbType != null) {
                        return false;
                    }
                } else if (!this$dbType.equals(other$dbType)) {
                    return false;
                }

                label399: {
                    Object this$dbTableName = this.getDbTableName();
                    Object other$dbTableName = other.getDbTableName();
                    if (this$dbTableName == null) {
                        if (other$dbTableName == null) {
                            break label399;
                        }
                    } else if (this$dbTableName.equals(other$dbTableName)) {
                        break label399;
                    }

                    return false;
                }

                Object this$dbDynSql = this.getDbDynSql();
                Object other$dbDynSql = other.getDbDynSql();
                if (this$dbDynSql == null) {
                    if (other$dbDynSql != null) {
                        return false;
                    }
                } else if (!this$dbDynSql.equals(other$dbDynSql)) {
                    return false;
                }

                label385: {
                    Object this$dbKey = this.getDbKey();
                    Object other$dbKey = other.getDbKey();
                    if (this$dbKey == null) {
                        if (other$dbKey == null) {
                            break label385;
                        }
                    } else if (this$dbKey.equals(other$dbKey)) {
                        break label385;
                    }

                    return false;
                }

                label378: {
                    Object this$tbDbKey = this.getTbDbKey();
                    Object other$tbDbKey = other.getTbDbKey();
                    if (this$tbDbKey == null) {
                        if (other$tbDbKey == null) {
                            break label378;
                        }
                    } else if (this$tbDbKey.equals(other$tbDbKey)) {
                        break label378;
                    }

                    return false;
                }

                Object this$tbDbTableName = this.getTbDbTableName();
                Object other$tbDbTableName = other.getTbDbTableName();
                if (this$tbDbTableName == null) {
                    if (other$tbDbTableName != null) {
                        return false;
                    }
                } else if (!this$tbDbTableName.equals(other$tbDbTableName)) {
                    return false;
                }

                Object this$javaType = this.getJavaType();
                Object other$javaType = other.getJavaType();
                if (this$javaType == null) {
                    if (other$javaType != null) {
                        return false;
                    }
                } else if (!this$javaType.equals(other$javaType)) {
                    return false;
                }

                label357: {
                    Object this$javaValue = this.getJavaValue();
                    Object other$javaValue = other.getJavaValue();
                    if (this$javaValue == null) {
                        if (other$javaValue == null) {
                            break label357;
                        }
                    } else if (this$javaValue.equals(other$javaValue)) {
                        break label357;
                    }

                    return false;
                }

                Object this$apiUrl = this.getApiUrl();
                Object other$apiUrl = other.getApiUrl();
                if (this$apiUrl == null) {
                    if (other$apiUrl != null) {
                        return false;
                    }
                } else if (!this$apiUrl.equals(other$apiUrl)) {
                    return false;
                }

                label343: {
                    Object this$apiMethod = this.getApiMethod();
                    Object other$apiMethod = other.getApiMethod();
                    if (this$apiMethod == null) {
                        if (other$apiMethod == null) {
                            break label343;
                        }
                    } else if (this$apiMethod.equals(other$apiMethod)) {
                        break label343;
                    }

                    return false;
                }

                label336: {
                    // List.equals compares element by element in order, so the same
                    // JmReportDbField items in another order make the records unequal, and the
                    // outcome also rests on how JmReportDbField defines equals.
                    Object this$fieldList = this.getFieldList();
                    Object other$fieldList = other.getFieldList();
                    if (this$fieldList == null) {
                        if (other$fieldList == null) {
                            break label336;
                        }
                    } else if (this$fieldList.equals(other$fieldList)) {
                        break label336;
                    }

                    return false;
                }

                Object this$paramList = this.getParamList();
                Object other$paramList = other.getParamList();
                if (this$paramList == null) {
                    if (other$paramList != null) {
                        return false;
                    }
                } else if (!this$paramList.equals(other$paramList)) {
                    return false;
                }

                label322: {
                    Object this$isPage = this.getIsPage();
                    Object other$isPage = other.getIsPage();
                    if (this$isPage == null) {
                        if (other$isPage == null) {
                            break label322;
                        }
                    } else if (this$isPage.equals(other$isPage)) {
                        break label322;
                    }

                    return false;
                }

                Object this$isList = this.getIsList();
                Object other$isList = other.getIsList();
                if (this$isList == null) {
                    if (other$isList != null) {
                        return false;
                    }
                } else if (!this$isList.equals(other$isList)) {
                    return false;
                }

                Object this$dbSource = this.getDbSource();
                Object other$dbSource = other.getDbSource();
                if (this$dbSource == null) {
                    if (other$dbSource != null) {
                        return false;
                    }
                } else if (!this$dbSource.equals(other$dbSource)) {
                    return false;
                }

                label301: {
                    Object this$dbSourceType = this.getDbSourceType();
                    Object other$dbSourceType = other.getDbSourceType();
                    if (this$dbSourceType == null) {
                        if (other$dbSourceType == null) {
                            break label301;
                        }
                    } else if (this$dbSourceType.equals(other$dbSourceType)) {
                        break label301;
                    }

                    return false;
                }

                label294: {
                    Object this$createBy = this.getCreateBy();
                    Object other$createBy = other.getCreateBy();
                    if (this$createBy == null) {
                        if (other$createBy == null) {
                            break label294;
                        }
                    } else if (this$createBy.equals(other$createBy)) {
                        break label294;
                    }

                    return false;
                }

                Object this$updateBy = this.getUpdateBy();
                Object other$updateBy = other.getUpdateBy();
                if (this$updateBy == null) {
                    if (other$updateBy != null) {
                        return false;
                    }
                } else if (!this$updateBy.equals(other$updateBy)) {
                    return false;
                }

                label280: {
                    // Date.equals compares millisecond values, so two times that print alike at
                    // second precision can still be unequal.
                    Object this$createTime = this.getCreateTime();
                    Object other$createTime = other.getCreateTime();
                    if (this$createTime == null) {
                        if (other$createTime == null) {
                            break label280;
                        }
                    } else if (this$createTime.equals(other$createTime)) {
                        break label280;
                    }

                    return false;
                }

                Object this$updateTime = this.getUpdateTime();
                Object other$updateTime = other.getUpdateTime();
                if (this$updateTime == null) {
                    if (other$updateTime != null) {
                        return false;
                    }
                } else if (!this$updateTime.equals(other$updateTime)) {
                    return false;
                }

                // Reached only when all 24 fields matched.
                return true;
            }
        }
    }

    /**
     * Returns true for this class and any subclass; a subclass that adds its own fields would
     * override it so that a base instance does not count as equal to it.
     */
    protected boolean canEqual(Object other) {
        return other instanceof JmReportDb;
    }

    /**
     * Combines every field's hash in the same order equals checks them, so equal records give
     * equal hashes. Each step multiplies the running value by 59 and adds the field's hash, or 43
     * for null; int overflow simply wraps. Because every field is mutable, changing one after the
     * record is placed in a HashSet or used as a HashMap key leaves it filed under its old hash.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        int result1 = result;
        Object $id = this.getId();
        // Worked example with all fields null: 1*59+43 = 102 after id, then 102*59+43 = 6061 after
        // jimuReportId, and so on until the value wraps past the int range.
        result1 = result1 * 59 + ($id == null ? 43 : $id.hashCode());
        Object $jimuReportId = this.getJimuReportId();
        result1 = result1 * 59 + ($jimuReportId == null ? 43 : $jimuReportId.hashCode());
        Object $dbCode = this.getDbCode();
        result1 = result1 * 59 + ($dbCode == null ? 43 : $dbCode.hashCode());
        Object $dbChName = this.getDbChName();
        result1 = result1 * 59 + ($dbChName == null ? 43 : $dbChName.hashCode());
        Object $dbType = this.getDbType();
        result1 = result1 * 59 + ($dbType == null ? 43 : $dbType.hashCode());
        Object $dbTableName = this.getDbTableName();
        result1 = result1 * 59 + ($dbTableName == null ? 43 : $dbTableName.hashCode());
        Object $dbDynSql = this.getDbDynSql();
        // dbDynSql hashes its whole SQL text, so a long statement costs a full String.hashCode
        // pass the first time; String caches the value afterward.
        result1 = result1 * 59 + ($dbDynSql == null ? 43 : $dbDynSql.hashCode());
        Object $dbKey = this.getDbKey();
        result1 = result1 * 59 + ($dbKey == null ? 43 : $dbKey.hashCode());
        Object $tbDbKey = this.getTbDbKey();
        result1 = result1 * 59 + ($tbDbKey == null ? 43 : $tbDbKey.hashCode());
        Object $tbDbTableName = this.getTbDbTableName();
        result1 = result1 * 59 + ($tbDbTableName == null ? 43 : $tbDbTableName.hashCode());
        Object $javaType = this.getJavaType();
        result1 = result1 * 59 + ($javaType == null ? 43 : $javaType.hashCode());
        Object $javaValue = this.getJavaValue();
        result1 = result1 * 59 + ($javaValue == null ? 43 : $javaValue.hashCode());
        Object $apiUrl = this.getApiUrl();
        result1 = result1 * 59 + ($apiUrl == null ? 43 : $apiUrl.hashCode());
        Object $apiMethod = this.getApiMethod();
        result1 = result1 * 59 + ($apiMethod == null ? 43 : $apiMethod.hashCode());
        Object $fieldList = this.getFieldList();
        // The fieldList hash comes from List.hashCode, which folds in each element's hashCode in
        // order, so reordering the same fields changes it too.
        result1 = result1 * 59 + ($fieldList == null ? 43 : $fieldList.hashCode());
        Object $paramList = this.getParamList();
        result1 = result1 * 59 + ($paramList == null ? 43 : $paramList.hashCode());
        Object $isPage = this.getIsPage();
        result1 = result1 * 59 + ($isPage == null ? 43 : $isPage.hashCode());
        Object $isList = this.getIsList();
        result1 = result1 * 59 + ($isList == null ? 43 : $isList.hashCode());
        Object $dbSource = this.getDbSource();
        result1 = result1 * 59 + ($dbSource == null ? 43 : $dbSource.hashCode());
        Object $dbSourceType = this.getDbSourceType();
        result1 = result1 * 59 + ($dbSourceType == null ? 43 : $dbSourceType.hashCode());
        Object $createBy = this.getCreateBy();
        result1 = result1 * 59 + ($createBy == null ? 43 : $createBy.hashCode());
        Object $updateBy = this.getUpdateBy();
        result1 = result1 * 59 + ($updateBy == null ? 43 : $updateBy.hashCode());
        Object $createTime = this.getCreateTime();
        result1 = result1 * 59 + ($createTime == null ? 43 : $createTime.hashCode());
        Object $updateTime = this.getUpdateTime();
        result1 = result1 * 59 + ($updateTime == null ? 43 : $updateTime.hashCode());
        // Returns the wrapped int, which can be negative.
        return result1;
    }
}
