/*
 * Holds four integer range bounds, with Lombok-generated accessors and an all-arguments
 * constructor.
 */
package org.jeecg.modules.jmreport.desreport.pdf;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Range {
    private int sri;
    private int eri;
    private int sci;
    private int eci;
}
