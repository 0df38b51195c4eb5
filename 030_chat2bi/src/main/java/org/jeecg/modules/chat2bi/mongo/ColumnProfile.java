/*
 * Mutable result of sampling one field. It holds the name, a type string, a case-conflict flag,
 * and whether the field can be queried, with a reason when it cannot. The nested SampleResult
 * collects the sampled FieldSchema list, a truncation flag and the sample count. Setters do no
 * validation.
 */
package org.jeecg.modules.chat2bi.mongo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个字段的采样画像：名称、类型、大小写冲突标记与可查询性。
 */
public class ColumnProfile {

    private String name;
    private String type;
    private boolean caseConflict;
    // 默认可查询
    private boolean queryable = true;
    // 不可查询的原因
    private String reason;

    public ColumnProfile() {
    }

    /**
     * Leaves caseConflict false, queryable true and reason null.
     */
    public ColumnProfile(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCaseConflict() {
        return caseConflict;
    }

    public void setCaseConflict(boolean caseConflict) {
        this.caseConflict = caseConflict;
    }

    public boolean isQueryable() {
        return queryable;
    }

    public void setQueryable(boolean queryable) {
        this.queryable = queryable;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * 字段采样结果：采到的字段、是否截断、采样条数。
     */
    public static class SampleResult {
        /**
         * There is no setter, so callers fill this list through the reference that getColumns
         * returns.
         */
        private final List<FieldSchema> columns = new ArrayList<>();
        private boolean truncated;
        /**
         * Stays 0 until setSampled is called.
         */
        private int sampled;

        public List<FieldSchema> getColumns() {
            return columns;
        }

        public boolean isTruncated() {
            return truncated;
        }

        public void setTruncated(boolean truncated) {
            this.truncated = truncated;
        }

        public int getSampled() {
            return sampled;
        }

        public void setSampled(int sampled) {
            this.sampled = sampled;
        }
    }
}
