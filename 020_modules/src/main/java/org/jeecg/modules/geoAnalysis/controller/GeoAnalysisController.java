/*
 * Exposes GET endpoints that pass request parameters to the geo-analysis service and wrap its
 * output in a Result. The two drawing endpoints split a comma-separated list of analysis table
 * names, look up one ZYFXPZB configuration per name, and pass that list with the comma-split
 * coordinate string to the service. SelectDetails reads the query configuration for a table to
 * build column labels and select expressions, then queries once per object id and turns CLOB
 * values into strings.
 */
package org.jeecg.modules.geoAnalysis.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.commonQueryConfig.entity.CommonQueryConfig;
import org.jeecg.modules.geoAnalysis.entity.DetailsResult;
import org.jeecg.modules.geoAnalysis.entity.GeoAnalysis;
import org.jeecg.modules.geoAnalysis.entity.ZYFXPZB;
import org.jeecg.modules.geoAnalysis.service.IGeoAnlysisService;
import org.jeecg.modules.geoAnalysis.service.impl.GeoAnalysisServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each endpoint is a GET under /geoAnalysis/Analysis and answers Result.OK with the message 成功 and
 * the service's return value.
 */
@Api(tags = "分析")
@RestController
@RequestMapping("/geoAnalysis/Analysis")
public class GeoAnalysisController extends JeecgController<GeoAnalysis, IGeoAnlysisService> {

    private static final Logger log = LoggerFactory.getLogger(GeoAnalysisController.class);
    @Autowired
    GeoAnalysisServiceImpl geoAnalysisService;


    /*
     * @Description  通过获取坐标串进行分析
     * @return 返回一个图层列表
     */
    @AutoLog("")
    @ApiOperation(value = " 通过获取坐标串进行分析", notes = " 通过获取坐标串进行分析")
    @GetMapping(value = "/DrawMap")
    public Result<?> DrawMapByzb(@RequestParam(name = "jwd", required = false) String jwd,
                                 @RequestParam(name = "table", required = false) String table,
                                 @RequestParam(name = "atableename", required = false) String atableename) {
        // Both atableename and jwd are dereferenced directly, so callers must send them even
        // though the mapping marks them optional.
        String[] split = atableename.split(",");
        // Each comma-separated token becomes one array element; for "x1,y1,x2,y2" the service
        // receives four strings.
        String[] shape = jwd.split(",");
        ArrayList<ZYFXPZB> yj_kszlq = new ArrayList<>();
        // For "a,b" two lookups are made and added in that order; without a comma the whole name
        // is looked up once.
        if (atableename.contains(",")) {
            for (String s : split) {
                ZYFXPZB zyfxpzb = geoAnalysisService.SelectByTbs(table, s);
                yj_kszlq.add(zyfxpzb);
            }
        }else {
            ZYFXPZB zyfxpzb = geoAnalysisService.SelectByTbs(table, atableename);
            yj_kszlq.add(zyfxpzb);
        }
        ArrayList<GeoAnalysis> geoAnalyses = geoAnalysisService.DrawMap(yj_kszlq, shape);
        System.out.println(geoAnalyses);
        return Result.OK("成功", geoAnalyses);
    }

    /*
     * @Description  通过获取表名和坐标分析
     * @return 返回一个图层列表
     */
    @AutoLog("")
    @ApiOperation(value = " 通过获取表名和坐标分析", notes = " 通过获取表名和坐标分析")
    @GetMapping(value = "/DrawMapByid")
    public Result<?> DrawMapByid(@RequestParam(name = "table", required = false) String table,
                                 @RequestParam(name = "jwd", required = false) String jwd,
                                 @RequestParam(name = "atableename", required = false) String atableename) {
        ArrayList<ZYFXPZB> yj_kszlq = new ArrayList<>();
        String[] shape = jwd.split(",");
        if (atableename.contains(",")) {
            String[] split = atableename.split(",");
            for (String s : split) {
                ZYFXPZB zyfxpzb = geoAnalysisService.SelectByTbs(table, s);
                yj_kszlq.add(zyfxpzb);
            }
        }else {
            ZYFXPZB zyfxpzb = geoAnalysisService.SelectByTbs(table, atableename);
            yj_kszlq.add(zyfxpzb);
        }

        // Unlike DrawMap, this variant also hands the service the table name.
        ArrayList<GeoAnalysis> geoAnalyses = geoAnalysisService.DrawMapByShape(yj_kszlq, shape,table);
        System.out.println(geoAnalyses);
        return Result.OK("成功", geoAnalyses);
    }

    /*
     * @Description  通过获取表名查询分析图层
     * @return 返回一个list
     */
    @AutoLog("")
    @ApiOperation(value = " 通过获取表名查询分析图层", notes = " 通过获取表名查询分析图层")
    @GetMapping(value = "/SelectByTb")
    public Result<?> SelectByTb(@RequestParam(name = "table", required = false) String table){
        List<ZYFXPZB> zyfxpzbs = geoAnalysisService.SelectByTb(table);
        return Result.OK("成功", zyfxpzbs);
    }

    /*
     * @Description  导出shape文件
     */
    @AutoLog("")
    @ApiOperation(value = " 导出shape文件", notes = " 导出shape文件")
    @GetMapping(value = "/exportShapes")
    public Result<?> exportShapes(HttpServletResponse response,@RequestParam(name = "id", required = false) String id){
        Boolean aBoolean = geoAnalysisService.exportShps(response, id);
        return Result.OK("成功", aBoolean);
    }


    /*
     * @Description 分析查看详情信息
     */
    @AutoLog("")
    @ApiOperation(value = " 分析查看详情信息", notes = " 分析查看详情信息")
    @GetMapping(value = "/SelectDetails")
    public Result<?> SelectDetails(@RequestParam(name = "table",required = false) String table,
                                      @RequestParam(name = "objectid",required = false) String objectid){
        // Keyed by the unrewritten field name and kept in configuration order, so clients can show
        // labels in the configured sequence.
        LinkedHashMap<String, String> maps = new LinkedHashMap<>();
        String[] split = null;
        String objectids = null;
        HashMap<String, Object> map = new HashMap<>();
        String tables = null;
        if (objectid.contains(",")){
            split = objectid.split(",");
        }else{
            split = new String[]{objectid};
        }
        ArrayList<String> arr = new ArrayList<>();
        ArrayList<DetailsResult> arrayList = new ArrayList<>();
        ArrayList<CommonQueryConfig> list = geoAnalysisService.SelectByTable(table);
        for (CommonQueryConfig commonQueryConfig : list) {
            String fldalias = commonQueryConfig.getFldalias();
            String unit = commonQueryConfig.getUnit();
            String fldname = commonQueryConfig.getFldname();
            Integer pre = commonQueryConfig.getPre();
            StringBuilder label = new StringBuilder();
            // For alias 面积 and unit 亩 the label becomes "面积（亩）"; without a unit it is just the
            // alias.
            if (commonQueryConfig.getUnit()!=null){
                label.append(fldalias);
                label.append("（"+ unit +"）");
            }else {
                label.append(fldalias);
            }
            // This must run before the rename below, otherwise the key would be the round(...)
            // expression instead of the plain field name.
            maps.put(commonQueryConfig.getFldname(), label.toString());
            if (commonQueryConfig.getPre() != null){
                // With pre 2 and field AREA this yields "round(AREA,2) as AREA", so the result
                // column keeps the original name and the label map still matches it.
                commonQueryConfig.setFldname("round("+ fldname +","+ pre +") as " + fldname);
            }
            arr.add(commonQueryConfig.getFldname());

            // Only the last configuration row's analysis table survives; with no rows it stays
            // null.
            tables = commonQueryConfig.getAnalysistablename();
        }


        // One query and one DetailsResult per id; every result shares the same label map, and the
        // same parameter map is reused with only "id" overwritten.
        for (String s : split) {
            DetailsResult detailsResult =new DetailsResult();
            detailsResult.setFldalia(maps);
            map.put("table",tables);
            map.put("shape",arr);
            map.put("id",s);
            HashMap<String, Object> details = geoAnalysisService.SelectDetails(map);
            // CLOB values are replaced by their text content
            Iterator<String> iterator = details.keySet().iterator();
            // Replacing the value of a key already present is not a structural change, so the
            // keySet iteration does not fail.
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (details.get(next) instanceof Clob){
                    Clob clob= (Clob) details.get(next);
                    try {
                        // Clob positions start at 1, so this reads the whole text; the int cast
                        // caps it at Integer.MAX_VALUE characters.
                        details.put(next,clob.getSubString(1, (int) clob.length()));
                    } catch (SQLException throwables) {
                        // On failure the raw Clob stays in the map and the loop continues with the
                        // next column.
                        throwables.printStackTrace();
                    }
                }
            }
            detailsResult.setResult(details);
            arrayList.add(detailsResult);
        }

        System.out.println(arrayList);

        return Result.OK("成功", arrayList);
    }

}
