/*
 * Runs spatial overlay queries through GeoAnalysisMapper, one per ZYFXPZB configuration row, and
 * turns each returned row into a GeoAnalysis holding a Result with the rounded area, category
 * value, object id and optional INFO text. DrawMapByShape additionally appends a project-info map
 * when the target table is GD_DKXX. Shapefile export builds MultiPolygon features from WKT rows,
 * writes them into a per-call temporary directory, zips it, streams the zip to the HTTP response
 * and deletes the temporary files in a finally block.
 */
package org.jeecg.modules.geoAnalysis.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.geotools.data.DataUtilities;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.Transaction;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.jeecg.modules.commonQueryConfig.entity.CommonQueryConfig;
import org.jeecg.modules.geoAnalysis.entity.GeoAnalysis;
import org.jeecg.modules.geoAnalysis.entity.Result;
import org.jeecg.modules.geoAnalysis.entity.ZYFXPZB;
import org.jeecg.modules.geoAnalysis.mapper.GeoAnalysisMapper;
import org.jeecg.modules.geoAnalysis.service.IGeoAnlysisService;
import org.jeecg.modules.util.ZipUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GeoAnalysisServiceImpl extends ServiceImpl<GeoAnalysisMapper, GeoAnalysis> implements IGeoAnlysisService {

    private static final Logger log = LoggerFactory.getLogger(GeoAnalysisServiceImpl.class);

    @Autowired
    GeoAnalysisMapper geoAnalysisMapper;

    /**
     * Issues one mapper query per configuration row and flattens all returned rows into one list,
     * so results from different analysis tables are mixed in configuration order.
     */
    @Override
    public ArrayList<GeoAnalysis> DrawMap(List<ZYFXPZB> zyfxpzb,String[] shape) {
        ArrayList<GeoAnalysis> list = new ArrayList<>();
        // Formats to exactly four decimals, e.g. an AREA of 12.345678 becomes "12.3457" and 3
        // becomes "3.0000".
        DecimalFormat df = new DecimalFormat("0.0000");
        for (ZYFXPZB pzb : zyfxpzb) {
            // A fresh parameter map per configuration row, so no key from a previous table leaks
            // into the next query.
            HashMap map = new HashMap();
            String atableenam = pzb.getATABLEENAME();
            String afieldename = pzb.getAFIELDENAME();
            String atablecname = pzb.getATABLECNAME();
            String afieldcname = pzb.getAFIELDCNAME();
            map.put("shape", shape);
            map.put("table", atableenam);
            // DLMC carries the column name, and the same name is used below to read the category
            // value from each row.
            map.put("DLMC", afieldename);
            List<HashMap<String, Object>> hashMaps = geoAnalysisMapper.DrawMap(map);
            for (HashMap<String, Object> hashMap : hashMaps) {
                GeoAnalysis geoAnalysis = new GeoAnalysis();
                Result result = new Result();
                geoAnalysis.setType(atablecname);
                // AREA and the DLMC column must be non-null here; unlike DrawMapByShape, this
                // method does not skip such rows.
                result.setArea(df.format(new BigDecimal(hashMap.get("AREA").toString())));
                result.setTypes(hashMap.get(afieldename).toString());
                result.setObjectid(hashMap.get("OBJECTID").toString());
                // INFO is copied only when the driver returns a Clob; any other type leaves info
                // unset. getSubString is 1-based, and the length is cast to int.
                if (hashMap.get("INFO") instanceof Clob) {
                    Clob clob = (Clob) hashMap.get("INFO");
                    try {
                        result.setInfo(clob.getSubString(1L, (int) clob.length()));
                    } catch (SQLException throwables) {
                        // On a read failure the row is still added, just without info.
                        throwables.printStackTrace();
                    }
                }
                result.setAtableenam(atableenam);
                geoAnalysis.setResult(result);
                geoAnalysis.setAfieldcname(afieldcname);
                list.add(geoAnalysis);
            }
        }
        return list;
    }

    @Override
    public ZYFXPZB SelectByTbs(String MTABLENAME, String atableename) {
        return geoAnalysisMapper.SelectByTbs(MTABLENAME, atableename);
    }

    @Override
    public List<ZYFXPZB> SelectByTb(String MTABLENAME) {
        return geoAnalysisMapper.SelectByTb(MTABLENAME);
    }

    @Override
    public ArrayList<GeoAnalysis> DrawMapByShape(List<ZYFXPZB> zyfxpzb, String[] shape, String tables) {
        // Raw list because the GD_DKXX branch below appends a HashMap rather than a GeoAnalysis.
        ArrayList list = new ArrayList<>();
        DecimalFormat df = new DecimalFormat("0.0000"); // 设置保留位数
        // One map is reused for every configuration row; all four keys are overwritten on each
        // pass before the query.
        HashMap<String, Object> map = new HashMap<>();
        try {
            for (ZYFXPZB pzb : zyfxpzb) {
                map.put("DLMC", pzb.getAFIELDENAME());
                map.put("table", pzb.getATABLEENAME());
                map.put("tables", tables);
                map.put("shape", shape);
                List<HashMap<String, Object>> hashMaps = geoAnalysisMapper.DrawMapByShape(map);
                for (HashMap<String, Object> hashMap : hashMaps) {
                    // Rows without a category value or an area are dropped instead of failing the
                    // whole call.
                    if(hashMap.get(pzb.getAFIELDENAME())==null||hashMap.get("AREA")==null){
                        continue;
                    }
                    GeoAnalysis geoAnalysis = new GeoAnalysis();
                    Result result = new Result();
                    geoAnalysis.setType(pzb.getATABLECNAME());
                    geoAnalysis.setAfieldcname(pzb.getAFIELDCNAME());
                    result.setTypes(hashMap.get(pzb.getAFIELDENAME()).toString());
                    result.setArea(df.format(new BigDecimal(hashMap.get("AREA").toString())));
                    // OBJECTID is not checked for null; a missing value throws and is caught
                    // below, ending the loop.
                    result.setObjectid(hashMap.get("OBJECTID").toString());
                    if (hashMap.get("INFO") instanceof Clob) {
                        Clob clob = (Clob) hashMap.get("INFO");
                        try {
                            result.setInfo(clob.getSubString(1L, (int) clob.length()));
                        } catch (SQLException throwables) {
                            throwables.printStackTrace();
                        }
                    }
                    result.setAtableenam(pzb.getATABLEENAME());
                    geoAnalysis.setResult(result);
                    list.add(geoAnalysis);
                }
            }
            // For GD_DKXX the last element of the returned list is the raw project-info map, not a
            // GeoAnalysis.
            if(tables.equals("GD_DKXX")){
                HashMap<String ,Object> mapa = new HashMap<>();
                mapa.put("shape",shape);
                HashMap<String,Object> hashMaps = geoAnalysisMapper.SelectGdxmjbxx(mapa);
                list.add(hashMaps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(list);
        return list;
    }

    @Override
    public HashMap<String, Object> SelectDetails(HashMap map) {
        return geoAnalysisMapper.SelectDetails(map);
    }

    @Override
    public ArrayList<CommonQueryConfig> SelectByTable(String TABLEALIAS) {
        return geoAnalysisMapper.SelectByTable(TABLEALIAS);
    }

    /**
     * 导出shp文件
     */
    @Override
    public Boolean exportShps(HttpServletResponse response,String shape) {
        // The mapper returns rows with GEOM (WKT, possibly as a Clob) and DKMC, which exportShp
        // turns into features.
        List<Map<String, Object>> rows = geoAnalysisMapper.exportShp(shape);
        return exportShp(response, rows);
    }
    /**
     * 将查询结果写成shp文件，打包为zip后写入响应
     */
    public static boolean exportShp(HttpServletResponse response, List<Map<String, Object>> list) {
        // Becomes true only after the zip has been streamed; every failure path leaves it false.
        boolean flag = false;
        FileOutputStream fileOutputStream = null;
        // 临时存放目录
        String id = UUID.randomUUID().toString();
        String tempPath = "D:/temp/"+id+"/";
        String shpFilePath = tempPath + id + ".shp";
        String zippath = "D:/temp/" + id + ".zip";
        File dir = new File(tempPath);
        if (!dir.exists()) {  //判断目录是否存在，不存在建新目录
            dir.mkdirs();
        }
        File zipfile = new File(zippath);
        File shpFile = new File(shpFilePath);
        try {
            // 先创建Feature格式
            SimpleFeatureType TYPE = DataUtilities.createType("Location", "the_geom:MultiPolygon,DKMC:String");
            // Feature集合，用于存储所有的Feature
            List<SimpleFeature> features = new ArrayList<SimpleFeature>();
            // 单个Feature
            SimpleFeature feature;
            // feature生成器
            SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(TYPE);
            // Each row must contain GEOM; a null GEOM throws at toString and aborts the whole
            // export.
            for (Map<String, Object> map : list) {
                if (map.get("GEOM") instanceof Clob) {
                    Clob clob = (Clob) map.get("GEOM");
                    try {
                        // The Clob is replaced in the row map by its text, so the toString below
                        // yields WKT.
                        map.put("GEOM", clob.getSubString(1L, (int) clob.length()));
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                }
                // GEOM表示行域,DKMC表示自定义的名称
                String wkt = map.get("GEOM").toString();
                WKTReader wktReader = new WKTReader();   // 解析WKT格式
                //解析wkt
                Geometry geometry = null;
                // A WKT parse failure leaves geometry null, and the feature is still added without
                // a shape.
                try {
                    geometry = wktReader.read(wkt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 向shp文件添加
                featureBuilder.add(geometry);
                System.out.println("78888888888888888888888" + map.get("DKMC"));
                featureBuilder.add(map.get("DKMC"));
                // 添加进features
                feature = featureBuilder.buildFeature(null);
                features.add(feature);
            }
            ListFeatureCollection collection = new ListFeatureCollection(TYPE, features);
            //导出成Shp文件
            ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory();
            Map<String, Serializable> params = new HashMap<String, Serializable>();
            // The url names the .shp file, and the shapefile store creates its companion files
            // beside it in the temp directory.
            params.put("url", shpFile.toURI().toURL());
            params.put("create spatial index", Boolean.TRUE);
            ShapefileDataStore newDataStore = (ShapefileDataStore) dataStoreFactory.createNewDataStore(params);
            newDataStore.createSchema(TYPE);
            // 乱码的解决
            newDataStore.setCharset(Charset.forName("GBK"));
            // Writes the layer as WGS84, so the WKT coordinates are expected in longitude and
            // latitude.
            newDataStore.forceSchemaCRS(DefaultGeographicCRS.WGS84);

            //写特征
            Transaction transaction = new DefaultTransaction("create");
            // A shapefile store exposes a single type name, taken from the created schema.
            String typeName = newDataStore.getTypeNames()[0];
            ContentFeatureSource featureSource = newDataStore.getFeatureSource(typeName);
            // Features are written only when the source is writable; otherwise the zip contains an
            // empty layer.
            if (featureSource instanceof SimpleFeatureStore) {
                SimpleFeatureStore featureStore = (SimpleFeatureStore) featureSource;
                featureStore.setTransaction(transaction);
                try {
                    featureStore.addFeatures(collection);
                    transaction.commit();
                } catch (Exception problem) {
                    problem.printStackTrace();
                    transaction.rollback();
                } finally {
                    transaction.close();
                }
            }

            // 临时目录写入zip
            FileOutputStream fos1 = new FileOutputStream(new File(zippath));
            // Packs the whole temp directory, including every shapefile component, into the zip
            // next to it.
            ZipUtils.toZip(tempPath, fos1, true);
            InputStream inStream = new FileInputStream(zippath);
            // 设置输出的格式
            response.reset();
            response.setContentType("bin");
            response.addHeader("Content-Disposition","attachment;filename=" + URLEncoder.encode(zipfile.getName(),"UTF-8"));
            // 循环取出流中的数据
            ServletOutputStream outputStream = null;
            outputStream = response.getOutputStream();
            byte[] b = new byte[1024];
            int len;
            // Copies the zip in 1 KB chunks until read returns -1 at end of stream.
            while ((len = inStream.read(b)) > 0) {
                outputStream.write(b, 0, len);
            }
            inStream.close();
            outputStream.flush();
            outputStream.close();
            flag = true;
        } catch (Exception e) {
            log.error("【shp导出失败】" + e.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    log.error("【shp导出流关闭失败】" + e.getMessage());
                }
            }
            // 删除文件
            File filedir = new File(tempPath);
            if (filedir.exists() && filedir.isDirectory()) {
                File[] files = filedir.listFiles();
                for (File f : files) {
                    if (f.exists()) {
                        f.delete();
                    }
                }
                filedir.delete();
            }
            if (zipfile.exists()) {
                zipfile.delete();  // zip + shp 全部删除
            }
        }
        return flag;
    }
}
