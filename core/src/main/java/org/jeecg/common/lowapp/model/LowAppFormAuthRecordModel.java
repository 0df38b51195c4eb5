package org.jeecg.common.lowapp.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * The record scope a user's app roles grant on a form: which records ("all", "join" = those the
 * user joined, "own", "readonly") and whether the records of subordinates count too.
 * A wider scope ranks higher; at the same scope, subordinates ranks higher.
 */
@Data
public class LowAppFormAuthRecordModel implements Serializable, Comparable<LowAppFormAuthRecordModel> {

    /** Scopes from narrowest to widest. */
    private static final List<String> SCOPE_ORDER = Arrays.asList("readonly", "own", "join", "all");

    /** An app admin sees every record. */
    private boolean hasAdmin;

    private String scope;

    private boolean subStatus;

    public LowAppFormAuthRecordModel() {
    }

    public LowAppFormAuthRecordModel(boolean hasAdmin) {
        this.hasAdmin = hasAdmin;
    }

    public LowAppFormAuthRecordModel(String scope, boolean subStatus) {
        this.scope = scope;
        this.subStatus = subStatus;
    }

    /** whether every record may be edited (an admin, or the scope "all") */
    public boolean isUpdateAll() {
        return hasAdmin || "all".equals(scope);
    }

    /** whether every record may be read (an admin, or the scope "all") */
    public boolean isReadAll() {
        return hasAdmin || "all".equals(scope);
    }

    /** whether the user's own records may be edited (every scope wider than "readonly") */
    public boolean isUpdateOwn() {
        return hasAdmin || SCOPE_ORDER.indexOf(scope) > 0;
    }

    @Override
    public int compareTo(LowAppFormAuthRecordModel other) {
        if (hasAdmin != other.hasAdmin) {
            return hasAdmin ? 1 : -1;
        }
        int byScope = Integer.compare(SCOPE_ORDER.indexOf(scope), SCOPE_ORDER.indexOf(other.scope));
        return byScope != 0 ? byScope : Boolean.compare(subStatus, other.subStatus);
    }
}
