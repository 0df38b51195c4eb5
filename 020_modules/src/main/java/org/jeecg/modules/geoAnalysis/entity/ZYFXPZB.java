package org.jeecg.modules.geoAnalysis.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description: zyfxpzb
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ZYFXPZB {
    
    /**id*/
    private Integer xh;
    /**主序号*/
    private Integer ZXH;
    /**主表名*/
    private String MTABLENAME;
    /**主表字段名*/
    private String MFIELDNAME;
    /**参与分析表名*/
    private String ATABLEENAME;
    /**参与分析表中文名*/
    private String ATABLECNAME;
    /**参与分析字段名*/
    private String AFIELDENAME;
    /**参与分析字段中文名*/
    private String AFIELDCNAME;


}
