/*
 * Callers first load ZYFXPZB configuration rows for a main table with SelectByTb. They pass those
 * rows with the drawn shape to DrawMap or DrawMapByShape, getting one GeoAnalysis per matching
 * record. exportShps streams a zipped shapefile.
 */
package org.jeecg.modules.geoAnalysis.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.commonQueryConfig.entity.CommonQueryConfig;
import org.jeecg.modules.geoAnalysis.entity.GeoAnalysis;
import org.jeecg.modules.geoAnalysis.entity.ZYFXPZB;

public interface IGeoAnlysisService extends IService<GeoAnalysis> {

 ArrayList<GeoAnalysis> DrawMap(List<ZYFXPZB> zyfxpzb,String[] shape);

 ZYFXPZB SelectByTbs(String MTABLENAME,String atableename);

 List<ZYFXPZB> SelectByTb(String MTABLENAME);

 ArrayList<GeoAnalysis> DrawMapByShape(List<ZYFXPZB> zyfxpzb,String[] shape,String tables);

 HashMap<String,Object> SelectDetails(HashMap map);

 ArrayList<CommonQueryConfig> SelectByTable(String TABLEALIAS);

 /**
  * The implementation returns true only after the zip has been fully copied to the response.
  */
 Boolean exportShps(HttpServletResponse response,String shape);
}
