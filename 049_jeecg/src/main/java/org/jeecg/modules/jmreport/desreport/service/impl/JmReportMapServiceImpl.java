/*
 * Saves and pages map records through the DAO, and resolves map GeoJSON by code, preferring a
 * cached JSON file in the "mapjson" folder under the configured upload path. queryMapByCode first
 * checks that the file name resolves inside that folder. If it does not, only the database is
 * queried. An empty cache read triggers a remote fetch, whose body is wrapped in a new record,
 * written to the cache file and returned. A non-empty read is parsed back into the entity. The DAO
 * and the upload config are the only shared state.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;

import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportMapDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportMap;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJmReportMapService;
import org.jeecg.modules.jmreport.desreport.util.HttpClientUtil;
import org.jeecg.modules.jmreport.desreport.util.JmPageConverter;
import org.jeecg.modules.jmreport.desreport.util.ReportFileUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * @Description: 地图服务类
 */
@Service("jmReportMapServiceImpl")
public class JmReportMapServiceImpl implements IJmReportMapService {

    @Autowired
    private JimuReportMapDao jimuReportMapDao;
    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;

    @Override
    public void saveMapSource(JmReportMap jimuReportMap) {
        // A non-empty id means an existing row, so it is updated; otherwise a Snowflake id is set
        // before insert, so the caller's object carries the new id afterwards.
        if (OkConvertUtils.isNotEmpty(jimuReportMap.getId())) {
            jimuReportMapDao.update(jimuReportMap);
        } else {
            jimuReportMap.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            jimuReportMapDao.insert(jimuReportMap);
        }
    }

    @Override
    public JmPage<JmReportMap> queryPageList(JmReportMap jimuReportMap, Integer pageNo, Integer pageSize) {
        // The DAO's paged result is converted and cast to the report's page type.
        return (JmPage<JmReportMap>) JmPageConverter.toJmPage(jimuReportMapDao.getAll(jimuReportMap, pageNo, pageSize));
    }

    @Override
    public void removeById(String id) {
        jimuReportMapDao.deleteById(id);
    }

    @Override
    public JmReportMap queryMapByCode(String name, String delFlag, String mapType, String label) {
        ReportFileUtil reportFileUtil = new ReportFileUtil();
        ResponseEntity<String> responseEntity = null;
        String path = jimuReportUploadConfig.getPath().getUpload() + File.separator + "mapjson";
        // Type "3" reads name.json and any other type reads name_full.json, e.g. name "abc" gives
        // "abc.json" for type "3" and "abc_full.json" for type "1".
        String fileName = "3".equals(mapType) ? name + ".json" : name + "_full.json";
        // A name with segments such as "../" that resolve outside the folder skips the cache and
        // its file write entirely.
        if (!isInsideFolder(path, fileName)) {
            return jimuReportMapDao.queryMapByCode(name, delFlag);
        }
        String localJson = reportFileUtil.readRegionalJson(path, fileName);
        if (OkConvertUtils.isEmpty(localJson)) {
            String urlKey = "";
            if ("3".equals(mapType)) {
                urlKey = "https://geo.datav.aliyun.com/areas_v2/bound/geojson?code=" + name;
            } else {
                urlKey = "https://geo.datav.aliyun.com/areas_v2/bound/geojson?code=" + name + "_full";
            }
            String body = null;
            try {
                // Only an HttpClientErrorException falls back to the database; any other exception
                // from the call propagates.
                responseEntity = HttpClientUtil.getForEntity(urlKey, String.class);
            } catch (HttpClientErrorException e) {
                return jimuReportMapDao.queryMapByCode(name, delFlag);
            }
            body = responseEntity.getBody();
            // The fetched record gets a new id and a valid flag and is written only to the cache
            // file, not the database, so the next call for the same file reads it locally.
            JmReportMap jimuReportMap = new JmReportMap();
            jimuReportMap.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            jimuReportMap.setName(name);
            jimuReportMap.setLabel(label);
            jimuReportMap.setData(body);
            jimuReportMap.setDelFlag(DelFlagConstant.VALID.toString());
            ReportFileUtil.writeJsonFile(JSONObject.toJSONString(jimuReportMap), path, fileName);
            return jimuReportMap;
        } else {
            // The cache holds a serialized JmReportMap, so it is parsed straight back; delFlag is
            // not checked on this path.
            JSONObject jsonObject = JSONObject.parseObject(localJson);
            return jsonObject.toJavaObject(JmReportMap.class);
        }

    }

    /**
     * Both paths are made canonical, resolving "..", and the target must start with the base plus
     * a separator, so the folder itself or a sibling such as "mapjson2" fails; an IOException also
     * counts as outside.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
