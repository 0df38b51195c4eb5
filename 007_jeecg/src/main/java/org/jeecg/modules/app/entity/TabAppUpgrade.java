package org.jeecg.modules.app.entity;

import java.io.Serializable;
import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * A released app version that clients of a platform and app type may upgrade to (table tab_app_upgrade).
 */
@Data
@TableName("tab_app_upgrade")
public class TabAppUpgrade implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String platform;
    private String product;
    private String appType;
    private String appName;
    private String appVersion;
    private String apkUrl;
    /** Y when the client must upgrade. */
    private String forceUpgrade;
    private Date createTime;
}
