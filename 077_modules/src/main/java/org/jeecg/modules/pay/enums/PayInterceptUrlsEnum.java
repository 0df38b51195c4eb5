/*
 * Lists the request paths that the pay interceptor guards, each with a display title.
 * `payInterceptUrls` turns every constant into a path list, and `PayConfiguration` registers the
 * interceptor on those paths. `PayInterceptor` compares a request's path with single constants by
 * exact string equality. It uses `getUploadUrls` to send the six file-upload paths into its
 * storage-quota branch.
 */
package org.jeecg.modules.pay.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @description: 支付拦截的地址枚举类
 */
public enum PayInterceptUrlsEnum {

    /**
     * 新建应用路径
     */
    NEW_LOW_APP_ADD_URL("/online/lowApp/add", "新建应用路径"),
    /**
     * 复制应用
     */
    COPY_LOW_APP("/online/lowApp/copy", "复制应用"),
    /**
     * 复制模板
     */
    TEMPLATE_COPY("/online/lowApp/templateCopy", "复制模板"),
    /**
     * 新建工作表（设计新表单）
     */
    NEW_DESFORM_URL("/desform/add", "新建工作表（设计新表单）"),
    /**
     * 复制工作表
     */
    COPY_DESFORM_URL("/online/lowAppMenu/copy", "复制工作表"),
    /**
     * 新建仪表盘
     */
    NEW_DRAG_URL("/drag/page/add", "新建仪表盘"),
    /**
     * 新建大屏
     */
    NEW_BIGSCREEN_URL("/bigscreen/visual/save", "新建大屏"),
    /**
     * 复制大屏
     */
    COPY_BIGSCREEN_URL("/bigscreen/visual/copy", "复制大屏"),
    /**
     * 新建简流
     */
    NEW_SIMPLE_FLOW_URL("/act/designer/miniDesFlow/api/saveFlow", "新建简流"),
    /**
     * 复制简流
     */
    COPY_SIMPLE_FLOW_URL("/act/process/extActProcess/copyProcess", "复制简流"),
    /**
     * 新建组织
     */
    NEW_TENANT_URL("/sys/tenant/saveTenantJoinUser", "新建组织"),
    /**
     * 添加用户路径
     */
    USER_ADD_URL("/sys/user/add", "添加用户"),
    /**
     * 邀请用户
     */
    INVITATION_USER_URL("/sys/tenant/invitationUser", "邀请用户"),
    /**
     * 批准用户加入租户
     */
    UPDATE_USER_TENANT_STATUS_URL("/sys/tenant/updateUserTenantStatus", "批准用户加入租户"),
    /**
     * 用户同意加入租户
     */
    AGREE_OR_REFUSE_JOIN_TENANT("/sys/tenant/agreeOrRefuseJoinTenant", "用户同意加入租户"),
    /**
     * 通用文件上传接口
     */
    COMMON_UPLOAD_URL("/sys/common/upload", "通用文件上传接口"),
    /**
     * 系统评论表
     */
    COMMENT_ADD_FILE_URL("/sys/comment/addFile", "系统评论表"),
    /**
     * app端添加评论表
     */
    COMMENT_APP_ADD_FILE_URL("/sys/comment/appAddFile", "app端添加评论表"),
    /**
     * 知识库文件上传
     */
    FILE_UPLOAD_URL("/sys/files/uploadSysFile", "知识库文件上传"),
    /**
     * 聊天文件上传路径
     */
    IM_FILE_UPLOAD_URL("/eoa/im/newApi/sendFile", "聊天文件上传"),
    /**
     * 聊天图片上传路径
     */
    IM_IMAGE_UPLOAD_URL("/eoa/im/newApi/sendImage", "聊天图片上传"),
    /**
     * 积木报表添加路径
     */
    JM_REPORT_ADD_URL("/jmreport/save", "积木报表添加"),
    /**
     * 积木报表数据源添加路径
     */
    JM_REPORT_ADD_SOURCE_URL("/jmreport/addDataSource", "积木报表数据源添加"),
    /**
     * 大屏的数据源
     */
    BIGSCREEN_ADD_SOURCE_URL("/bigscreen/bigScreenDb/add", "大屏数据源添加"),

    /**
     * The lone semicolon ends the constant list, so a new path is added as one more constant above
     * it and is picked up by payInterceptUrls with no other change.
     */
    ;

    /**
     * Each constant pairs a path, relative to the servlet context path, with a human-readable
     * title. Only the path takes part in matching.
     */
    PayInterceptUrlsEnum(String url, String title) {
        this.url = url;
        this.title = title;
    }

    /**
     * Enum constants are single shared instances, so a value set through the setters below is seen
     * by every caller, including later calls to payInterceptUrls.
     */
    private String url;
    private String title;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Builds a new list on each call, holding every constant's path in declaration order. The
     * entries are literal paths without wildcards, so as interceptor patterns they match only
     * those exact paths.
     */
    public static List<String> payInterceptUrls(){
        return Arrays.stream(PayInterceptUrlsEnum.values())
                .map(PayInterceptUrlsEnum::getUrl)
                .collect(Collectors.toList());
    }

    /**
     * Holds the six paths that PayInterceptor handles as file uploads and checks against the
     * tenant's storage quota. The report and big-screen data-source paths are left out on purpose,
     * since they are limited by count instead.
     */
    public static List<String> getUploadUrls(){
        List<String> list = new ArrayList<>();
        list.add(COMMON_UPLOAD_URL.getUrl());
        list.add(COMMENT_ADD_FILE_URL.getUrl());
        list.add(COMMENT_APP_ADD_FILE_URL.getUrl());
        list.add(IM_FILE_UPLOAD_URL.getUrl());
        list.add(IM_IMAGE_UPLOAD_URL.getUrl());
        list.add(FILE_UPLOAD_URL.getUrl());
        return list;
    }
}
