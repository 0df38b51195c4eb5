/*
 * Holds one chat2bi_upload row as the upload DAO binds and maps it. Lombok generates getters and
 * setters that return this, so a row can be filled in one chained expression. status holds one of
 * the three constants below.
 */
package org.jeecg.modules.chat2bi.report.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * 上传数据集元数据（chat2bi_upload）。
 * 状态：uploading / ready / dropfail。
 */
@Data
@Accessors(chain = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Chat2biUpload implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 状态常量 */
    public static final String STATUS_UPLOADING = "uploading";
    /**
     * The uploading and dropfail values are repeated as literals inside the DAO's listStale and
     * listDropFail SQL, so changing either one means editing those queries too.
     */
    public static final String STATUS_READY = "ready";
    public static final String STATUS_DROPFAIL = "dropfail";

    /** 主键 */
    String id;
    /** 关联的数据域 domain_id */
    String domainId;
    /** 关联的智能助手 assistant_id */
    String assistantId;
    /** 数据集下的表名（JSON 数组字符串） */
    String tablesJson;
    /** 上传文件名 */
    String fileNames;
    /** 总行数 */
    Integer rowCount;
    /** 状态：uploading / ready / dropfail */
    String status;

    String createBy;
    Date createTime;
    Integer tenantId;
}
