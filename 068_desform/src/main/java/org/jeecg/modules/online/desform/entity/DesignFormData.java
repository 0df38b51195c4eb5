package org.jeecg.modules.online.desform.entity;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * A record of a designer form (table design_form_data; in MongoDB a document of the collection
 * named by the form code): the form's field values as JSON and the record's system fields.
 */
@Data
@NoArgsConstructor
@TableName("design_form_data")
public class DesignFormData implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String desformId;
    private String desformCode;
    private String desformName;
    private Integer desformVersion;
    /** the field values, as JSON */
    private String desformDataJson;
    private String onlineFormCode;
    /** the id of the online form's row that mirrors this record */
    private String onlineFormDataId;
    private String bpmStatus;
    private String importDataId;
    private String sysOrgCode;
    private Integer delFlag;
    private String deleteBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date deleteTime;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
    private Date xOaTimeoutDate;
    private Integer xOaArchiveStatus;

    /** the field values (the parsed desformDataJson) */
    @TableField(exist = false)
    private JSONObject desformData;
    /** whether saving the record may start its process (callers turn it off) */
    @TableField(exist = false)
    private boolean triggerProcess = true;
    /** the record's lock flag, kept in its MongoDB document */
    @TableField(exist = false)
    private Boolean recordIsLocked;

    /** The field values; a record read from its table has only desformDataJson, parsed here. */
    public JSONObject getDesformData() {
        if (desformData == null && desformDataJson != null) {
            desformData = JSONObject.parseObject(desformDataJson);
        }
        return desformData;
    }

    /**
     * A record of the form from its stored values (a MongoDB document or a JSON object): the
     * values are the record's data, its id is "_id" or "id", and the system fields come from the
     * keys under which they are stored.
     */
    public DesignFormData(String desformCode, Map<String, Object> values) {
        JSONObject json = values instanceof JSONObject ? (JSONObject) values : new JSONObject(values);
        this.desformCode = desformCode;
        this.desformData = json;
        this.desformDataJson = json.toJSONString();
        this.id = json.containsKey("_id") ? String.valueOf(json.get("_id")) : json.getString("id");
        this.desformId = json.getString("desform_id");
        this.desformName = json.getString("desform_name");
        this.desformVersion = json.getInteger("desform_version");
        this.onlineFormCode = json.getString("online_form_code");
        this.onlineFormDataId = json.getString("online_form_id");
        this.bpmStatus = json.getString("bpm_status");
        this.sysOrgCode = json.getString("sys_org_code");
        this.delFlag = json.getInteger("del_flag");
        this.createBy = json.getString("create_by");
        this.createTime = json.getDate("create_time");
        this.updateBy = json.getString("update_by");
        this.updateTime = json.getDate("update_time");
        this.xOaTimeoutDate = json.getDate("x_oa_timeout_date");
        this.xOaArchiveStatus = json.getInteger("x_oa_archive_status");
    }

    public Date getxOaTimeoutDate() {
        return xOaTimeoutDate;
    }

    public void setxOaTimeoutDate(Date xOaTimeoutDate) {
        this.xOaTimeoutDate = xOaTimeoutDate;
    }

    public Integer getxOaArchiveStatus() {
        return xOaArchiveStatus;
    }

    public void setxOaArchiveStatus(Integer xOaArchiveStatus) {
        this.xOaArchiveStatus = xOaArchiveStatus;
    }
}
