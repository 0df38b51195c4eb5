/*
 * Holds one row of fabric-loss report data; Lombok generates accessors, chainable setters that
 * return this, equals, hashCode and toString over all eleven fields.
 */
package org.jeecg.modules.report.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.format.annotation.DateTimeFormat;

@Data
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Accessors(chain = true)
public class FabricLoss {
    private String csoCode;
    private String cDefine22;
    private String cPersonName;
    private String planner;
    private String number;
    private String outboundNumber;
    private String makingPeople;
    private String actualPrice;
    private String price;
    private String contractNo;
    /**
     * The date goes out as JSON text as yyyy-MM-dd in GMT+8, and request parameters bind to it
     * with the same pattern.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date dateTime;

}
