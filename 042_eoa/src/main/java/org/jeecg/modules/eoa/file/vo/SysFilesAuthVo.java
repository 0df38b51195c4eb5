package org.jeecg.modules.eoa.file.vo;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString from every field below.
 */
@Data
public class SysFilesAuthVo {
    private String fileId;
    private String fileName;
    /**系统文件类型编号*/
    private String fileType;
    /**是否加星*/
    private String izStar;
    /**权限标识*/
    private String authority;
    /**真实名字*/
    private String realname;
    /**租用号*/
    private String tenantId;
    /**用户id*/
    private String id;
    /**头像图片*/
    private String avatar;
    /**权限人 "," 隔开*/
    private  String userIds;
}
