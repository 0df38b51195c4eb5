/*
 * A flat row for importing scenic spots from a spreadsheet through the jeecg POI Excel
 * annotations. Each field is bound to the column whose header equals the field's own name.
 */
package org.jeecg.modules.lehuo.vo;

import java.math.BigDecimal;
import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** A scenic spot's row of an import: the exported columns, with the tags as one comma list. */
@Data
public class LehuoScenicForImportVo {
    @Excel(name = "beenCount", width = 15)
    private Integer beenCount;

    @Excel(name = "beenFlag", width = 15)
    private Integer beenFlag;

    @Excel(name = "changeAreaFlag", width = 15)
    private Integer changeAreaFlag;

    @Excel(name = "changeAreaStartFlag", width = 15)
    private Integer changeAreaStartFlag;

    @Excel(name = "channel", width = 15)
    private Integer channel;

    /**
     * Area fields come in pairs of a code and its Name, once for the spot and once for a start
     * location.
     */
    @Excel(name = "city", width = 15)
    private String city;

    @Excel(name = "cityName", width = 15)
    private String cityName;

    @Excel(name = "cityStart", width = 15)
    private String cityStart;

    @Excel(name = "cityStartName", width = 15)
    private String cityStartName;

    @Excel(name = "collectCount", width = 15)
    private Integer collectCount;

    @Excel(name = "collectFlag", width = 15)
    private Integer collectFlag;

    @Excel(name = "district", width = 15)
    private String district;

    @Excel(name = "districtName", width = 15)
    private String districtName;

    @Excel(name = "districtStart", width = 15)
    private String districtStart;

    @Excel(name = "districtStartName", width = 15)
    private String districtStartName;

    @Excel(name = "fromMe", width = 15)
    private Double fromMe;

    /**
     * Latitude and longitude are BigDecimal, so imported decimals keep their digits without binary
     * rounding; fromMe is a Double instead.
     */
    @Excel(name = "latitude", width = 15)
    private BigDecimal latitude;

    @Excel(name = "likeCount", width = 15)
    private Integer likeCount;

    @Excel(name = "likeFlag", width = 15)
    private Integer likeFlag;

    @Excel(name = "lineFlag", width = 15)
    private Integer lineFlag;

    @Excel(name = "longitude", width = 15)
    private BigDecimal longitude;

    @Excel(name = "province", width = 15)
    private String province;

    @Excel(name = "provinceName", width = 15)
    private String provinceName;

    @Excel(name = "provinceStart", width = 15)
    private String provinceStart;

    @Excel(name = "provinceStartName", width = 15)
    private String provinceStartName;

    @Excel(name = "publishFlag", width = 15)
    private Integer publishFlag;

    /**
     * score is BigDecimal, while the count and flag columns are Integer.
     */
    @Excel(name = "score", width = 15)
    private BigDecimal score;

    @Excel(name = "title", width = 15)
    private String title;

    @Excel(name = "twins", width = 15)
    private String twins;

    @Excel(name = "wantCount", width = 15)
    private Integer wantCount;

    @Excel(name = "wantFlag", width = 15)
    private Integer wantFlag;

    /**
     * Unlike the other columns, tags arrive as one string holding a comma list, which whoever
     * stores them has to split.
     */
    @Excel(name = "tags", width = 15)
    private String tags;
}
