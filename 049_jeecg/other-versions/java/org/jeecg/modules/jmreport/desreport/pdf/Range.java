/*
 * Holds four int bounds fixed by the constructor; Lombok's @Data adds getters, setters, equals and
 * hashCode.
 */
package org.jeecg.modules.jmreport.desreport.pdf;

import lombok.Data;

@Data
public class Range {
    private int sri;

    private int eri;

    private int sci;

    private int eci;

    public Range(int sri, int eri, int sci, int eci) {
        this.sri = sri;
        this.eri = eri;
        this.sci = sci;
        this.eci = eci;
    }
}
