/*
 * Holds aggregate statistics for linked records: how many values are empty and not empty, plus
 * sum, average, maximum and minimum. Callers fill it either with isEmpty, which records only an
 * empty count, or with setInfo, which sets every field. getSummaryVal then reads one statistic
 * back by a type key and wraps it as a BSON Decimal128. Lombok generates the getters and setters.
 */
package org.jeecg.modules.online.desform.vo;

import java.math.BigDecimal;

import lombok.Data;

import org.bson.types.Decimal128;

@Data
public class LinkRecordSummary {
    private Integer emptyCount;

    private Integer notEmptyCount;

    private BigDecimal sum;

    private BigDecimal avg;

    private BigDecimal max;

    private BigDecimal min;

    /**
     * Despite its name this sets values and returns nothing. It stores the empty count, sets
     * notEmptyCount to zero and clears every numeric aggregate, so getSummaryVal yields null for
     * the sum, average, max and min keys.
     */
    public void isEmpty(final int emptyCount) {
        this.emptyCount = emptyCount;
        this.notEmptyCount = 0;
        min = null;
        max = null;
        avg = null;
        sum = null;
    }

    /**
     * The parameters take max before min, while the assignments below follow a different order, so
     * callers must pass the values by position.
     */
    public void setInfo(final Integer emptyCount, final Integer notEmptyCount, final BigDecimal max, final BigDecimal min, final BigDecimal avg, final BigDecimal sum) {
        this.emptyCount = emptyCount;
        this.notEmptyCount = notEmptyCount;
        this.min = min;
        this.max = max;
        this.avg = avg;
        this.sum = sum;
    }

    /**
     * Each key reads one field, and an unset field or an unrecognised key returns null. Example:
     * with sum 12.5, "inner-sum" gives Decimal128 12.5; with notEmptyCount 3,
     * "inner-completed-count" gives Decimal128 3. A null type throws NullPointerException because
     * the switch is on a String.
     */
    public Object getSummaryVal(final String type) {
        switch (type) {
            case "inner-completed-count":
                if (this.notEmptyCount == null) {
                    return null;
                } else {
                    return new Decimal128(this.notEmptyCount.intValue());
                }
            case "inner-incompletely-count":
                if (this.emptyCount == null) {
                    return null;
                } else {
                    return new Decimal128(this.emptyCount.intValue());
                }
            case "inner-sum":
                if (this.sum == null) {
                    return null;
                } else {
                    return new Decimal128(this.sum);
                }
            case "inner-average":
                if (this.avg == null) {
                    return null;
                } else {
                    return new Decimal128(this.avg);
                }
            case "inner-max":
                if (this.max == null) {
                    return null;
                } else {
                    return new Decimal128(this.max);
                }
            case "inner-min":
                if (this.min == null) {
                    return null;
                } else {
                    return new Decimal128(this.min);
                }
        }
        return null;
    }
}
