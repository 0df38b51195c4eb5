/*
 * Declares the MyBatis-Plus data access for spatial analysis: inherited CRUD for GeoAnalysis,
 * overlay queries that return rows as column-name maps, configuration lookups and geometry rows
 * for shapefile export.
 */
package org.jeecg.modules.geoAnalysis.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.commonQueryConfig.entity.CommonQueryConfig;
import org.jeecg.modules.geoAnalysis.entity.GeoAnalysis;
import org.jeecg.modules.geoAnalysis.entity.ZYFXPZB;

public interface GeoAnalysisMapper extends BaseMapper<GeoAnalysis> {

    /**
     * The service fills keys shape, table and DLMC, then reads AREA, OBJECTID, INFO and the column
     * named by DLMC from each row.
     */
    List<HashMap<String, Object>> DrawMap(HashMap map);

    List<HashMap<String, Object>> DrawMapByShape(HashMap map);

    List<ZYFXPZB> SelectByTb(String mtablename);

    ZYFXPZB SelectByTbs(String MTABLENAME, String atableenam);

    HashMap<String,Object> SelectDetails(HashMap map);

    ArrayList<CommonQueryConfig> SelectByTable(String TABLEALIAS);

    HashMap<String,Object> SelectGdxmjbxx(HashMap map);
    List<Map<String,Object>> exportShp(String Shape);


}
