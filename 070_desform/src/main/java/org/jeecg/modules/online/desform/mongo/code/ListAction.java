package org.jeecg.modules.online.desform.mongo.code;

/**
 * @Description: DesignForm 枚举状态
 */

public enum ListAction {
        SHOW_CREATE_BTN, //列表页间接显示新建按钮
        IMPORT_DATA, // 显示导入数据按钮
        VIEW_EXPORT, //视图导出按钮
        BATCH_ACTION, // 列表页批量操作（批量编辑、导出、删除）
        BATCH_EDIT, // 批量编辑按钮
        BATCH_SYS_PRINT, // 批量打印按钮
        BATCH_EXPORT, // 批量导出按钮
        BATCH_REMOVE, // 批量删除按钮
        BATCH_CUSTOM_BUTTON, // 批量自定义按钮
        RECORD_SHARE, //列表页 记录分享
        RECORD_COMMENT, //列表页 记录评论
        RECORD_SYS_PRINT, //列表页 记录打印
        FILES_DOWNLOAD, // 文件下载
        RECORD_LOGS;  // 查看记录日志


        /**
         * Returns a copy so callers can change the array without affecting other callers.
         */
        public static ListAction[] copyValues() {
                return values().clone();
        }


        /**
         * Must match a constant name exactly and case-sensitively. Unknown names throw
         * IllegalArgumentException, and null throws NullPointerException.
         */
        public static ListAction parseValue(String value) {
                return Enum.valueOf(ListAction.class, value);
        }
}
