/*
 * Holds the options for one translation pass: an optional whitelist of field names to return,
 * which stays null until the first add, and a nested file-upload setting for returning only file
 * names.
 */
package org.jeecg.modules.online.desform.translate.model;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class TranslateConfig {
    /**
     * 只返回 onlyFields 字段
     */
    private Set<String> onlyFields = null;

    /**
     * 文件上传配置
     */
    private FileUpload fileUpload = new FileUpload();

    /**
     * 添加 onlyFields 字段
     * 
     * @param fieldNames 字段名称
     */
    public void addOnlyFields(String... fieldNames) {
        if (onlyFields == null) {
            onlyFields = new HashSet<>();
        }

        // Set.of throws on a null or repeated name within one call, so each call's arguments must
        // be distinct and non-null; repeats across separate calls are merged by the HashSet.
        onlyFields.addAll(Set.of(fieldNames));
    }

    /**
     * 是否只返回文件上传的文件名
     * 
     * @param onlyName 是否只返回文件名
     */
    public void setFileUploadOnlyName(boolean onlyName) {
        this.fileUpload.setOnlyName(onlyName);
    }

    /**
     * 文件上传配置
     */
    @Data
    public static class FileUpload {
        /**
         * 是否只返回文件名
         */
        private boolean onlyName = false;
    }
}
