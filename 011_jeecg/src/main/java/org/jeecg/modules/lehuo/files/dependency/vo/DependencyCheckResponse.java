/*
 * Holds the result of a third-party dependency check as plain data: a summary with a status
 * string, two counts and a list of entries, each of which may carry install text for several
 * platforms. Lombok generates accessors, equals/hashCode, a builder and both constructors for all
 * three classes.
 */
package org.jeecg.modules.lehuo.files.dependency.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 依赖检查响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "依赖检查响应", description = "第三方依赖检查结果")
public class DependencyCheckResponse {
    
    /**
     * Plain string, not checked here against the listed values or the counts.
     */
    @ApiModelProperty(value = "总体状态：all_installed / partial_installed / none_installed")
    private String overallStatus;
    
    /**
     * Primitive int, so it is zero when not set through the builder or the no-argument
     * constructor.
     */
    @ApiModelProperty(value = "已安装数量")
    private int installedCount;
    
    @ApiModelProperty(value = "总依赖数量")
    private int totalCount;
    
    /**
     * Stays null unless set, because the builder gives it no default list.
     */
    @ApiModelProperty(value = "依赖列表")
    private List<DependencyInfo> dependencies;
    
    /**
     * 依赖信息
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @ApiModel(value = "依赖信息", description = "单个依赖的详细信息")
    public static class DependencyInfo {
        
        @ApiModelProperty(value = "依赖标识（如：tesseract, ffmpeg, default_app）")
        private String key;
        
        @ApiModelProperty(value = "依赖名称（如：Tesseract OCR）")
        private String name;
        
        @ApiModelProperty(value = "依赖描述")
        private String description;
        
        @ApiModelProperty(value = "是否已安装")
        private boolean installed;
        
        /**
         * Primitive boolean, so an entry built without it is false and counts as optional.
         */
        @ApiModelProperty(value = "是否必需（必需依赖未安装时会影响核心功能）")
        private boolean required;
        
        /**
         * May be null.
         */
        @ApiModelProperty(value = "安装指引（不同平台）")
        private InstallGuide installGuide;
    }
    
    /**
     * 安装指引
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @ApiModel(value = "安装指引", description = "不同平台的安装指引")
    public static class InstallGuide {
        
        @ApiModelProperty(value = "Windows 安装指引")
        private String windows;
        
        @ApiModelProperty(value = "macOS 安装指引")
        private String mac;
        
        @ApiModelProperty(value = "Linux 安装指引")
        private String linux;
        
        @ApiModelProperty(value = "通用指引")
        private String common;
    }
}
