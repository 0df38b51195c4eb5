/*
 * Maps the workflow status codes "1" to "5" to their display names. A status can be looked up by
 * its code or by its constant name.
 */
package org.jeecg.modules.bpm.status;

/**
 * 流程状态码.
 */
public enum ProcessStatus {

    NOTSUBMIT("1", "待提交"),
    PROCESSING("2", "处理中"),
    FINISH("3", "已完成"),
    DELETE("4", "已作废"),
    SUSPEND("5", "已挂起");

    private String status;
    private String statusName;

    /**
     * Callers get a copy of the constants array, so changing the returned array cannot affect the
     * enum.
     */
    public static ProcessStatus[] getAll() {
        return ProcessStatus.values().clone();
    }

    /**
     * Lookup uses the constant name, such as "FINISH", not the code "3". An unknown name throws
     * IllegalArgumentException.
     */
    public static ProcessStatus fromName(String name) {
        return Enum.valueOf(ProcessStatus.class, name);
    }

    /**
     * Scans the constants in order; for example "3" returns "已完成", while null or an unknown code
     * returns "".
     */
    public static String getStatusName(String status) {
        for (ProcessStatus e : getAll()) {
            if (e.status.equals(status)) {
                return e.statusName;
            }
        }
        return "";
    }

    ProcessStatus(String status, String statusName) {
        this.status = status;
        this.statusName = statusName;
    }

    public String getStatus() {
        return status;
    }
}
