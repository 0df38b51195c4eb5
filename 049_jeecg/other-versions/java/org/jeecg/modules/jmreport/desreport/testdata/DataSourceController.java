/*
 * Exposes HTTP endpoints under /jmreport/source for report data sources: shared database sources,
 * and spreadsheet-file sources attached to reports. Each handler unpacks request parameters or
 * JSON bodies and passes them to IJmReportDbService. The file-source lookup is the exception and
 * reads through JimuReportDataSourceDao directly. No state is kept between calls; the three
 * injected collaborators are the only fields. Results come back wrapped in Result, either built
 * here with a fixed success flag and message or returned exactly as the service produced them.
 */
package org.jeecg.modules.jmreport.desreport.testdata;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 在线用户配置数据源管理
 *
 */
@Slf4j
@RestController("jimuReportDataSourceController")
@RequestMapping("/jmreport/source")
public class DataSourceController {

    /**
     * Service behind every endpoint here except getFilesDataSource; it does the listing, linking,
     * file import, preview and dataset saving.
     */
    @Autowired
    private IJmReportDbService jmReportDbService;
    /**
     * Used only by getFilesDataSource to load a report's file data sources.
     */
    @Autowired
    JimuReportDataSourceDao jimuReportDataSourceDao;
    /**
     * Supplies the caller's role codes in saveSingleFilesDataset.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * 查询租户共享的数据源（分页模糊查询）
     */
    @GetMapping(value = "/getJmReportSharedDbPageList")
    public Result<JmPage<JmReportDb>> listSharedDbPages(
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
            @RequestParam(name = "name", required = false) String name,
            HttpServletRequest req
    ) {
        Result<JmPage<JmReportDb>> rst = new Result<JmPage<JmReportDb>>();
        // pageNo and pageSize default to 1 and 10 when absent; name is an optional fuzzy filter
        // and reaches the service as null when omitted.
        JmPage<JmReportDb> dbList = jmReportDbService.getJmReportSharedDbPageList(pageNo, pageSize, name);
        rst.setResult(dbList);
        // Success is set unconditionally, so a failure inside the service can only surface as an
        // exception, not as a false flag.
        rst.setSuccess(true);
        return rst;
    }


    /**
     * 为报表挂接租户所有的共享数据源
     */
    @PostMapping("/linkJmReportShareDb")
    public Result<String> linkSharedDb(@RequestBody JmReportDb dbTmp) {
        Result<String> rst = new Result<String>();
        // The service receives the whole body and decides which fields it reads; the fixed success
        // message is returned whatever it did.
        jmReportDbService.linkJmReportShareDb(dbTmp);
        rst.setSuccess(true);
        rst.setMessage("保存共享数据集成功");
        return rst;
    }

    /**
     * 删除共享数据集
     */
    @PostMapping("/delShareDbByDbId")
    public Result<String> deleteShareDb(@RequestBody JmReportDb dbTmp) {
        Result<String> rst = new Result<String>();
        jmReportDbService.delShareDbByDbId(dbTmp);
        rst.setSuccess(true);
        rst.setMessage("共享数据集删除成功！");
        return rst;
    }

    /**
     * 取消数据集与当前报表的联系
     */
    @PostMapping("/unlinkDbByReportIdAndDbId")
    public Result<String> unlinkDbFromReport(@RequestBody JmReportDb dbTmp) {
        Result<String> rst = new Result<String>();
        jmReportDbService.unlinkDbByReportIdAndDbId(dbTmp);
        rst.setSuccess(true);
        rst.setMessage("数据集删除成功！");
        return rst;
    }

    /**
     * 导入表格数据
     */
    @PostMapping("/datasource/files/add")
    public Result<?> addFilesDataSource(HttpServletRequest request) {
        // The cast assumes a multipart upload; a plain request throws ClassCastException before
        // any service call.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        MultipartFile file = multipartRequest.getFile("file");
        String reportId = request.getParameter("reportId");
        String isSingleParam = request.getParameter("isSingle");
        // Only the text true, in any case, enables single mode: "TRUE" gives true, while "yes", an
        // empty value or a missing parameter give false.
        boolean isSingle = OkConvertUtils.isNotEmpty(isSingleParam) && "true".equalsIgnoreCase(isSingleParam);
        return jmReportDbService.addFilesDsTable(reportId, file, isSingle);
    }

    /**
     * 获取报表的文件数据源
     */
    @GetMapping("/datasource/files/get")
    public Result<?> getFilesDataSource(@RequestParam(value = "reportId", required = true) String reportId) {
        //获取租户共享数据集时，不需要传报表id
        if (OkConvertUtils.isEmpty(reportId)) {
            // An empty reportId still passes the required check, so it is replaced by the key
            // shared before the lookup.
            reportId = "shared";
        }
        return Result.OK(jimuReportDataSourceDao.getFileDataSource(reportId));
    }

    /**
     * 删除表格数据源
     */
    @DeleteMapping("/datasource/files/del")
    public Result<?> deleteFilesDsTable(@RequestParam(value = "reportId", required = true)String reportId,
                                        @RequestParam(value = "tableName", required = true) String tableName) {
        return jmReportDbService.deleteFilesDsTable(reportId, tableName);
    }

    /**
     * 删除导入的数据文件
     */
    @DeleteMapping("/datasource/files/del/file")
    public Result<?> deleteFilesDsFile(@RequestParam(value = "reportId", required = true) String reportId,
                                       @RequestParam(value = "fileName", required = true) String fileName) {
        return jmReportDbService.deleteFilesDsFile(reportId, fileName);
    }

    /**
     * 获取文件数据源的数据
     */
    @GetMapping("/datasource/files/preview")
    public Result<?> previewFilesDsTable(@RequestParam(value = "reportId", required = false)String reportId,
                                         @RequestParam(value = "tableName", required = true)String tableName) {
        // reportId is optional here, unlike on the delete endpoints, so the service may receive
        // null.
        return jmReportDbService.previewFilesDsTable(reportId, tableName);
    }

    /**
     * 数据集挂接文件数据源
     */
    @PostMapping("/dataset/files/single/save")
    public Result<?> saveSingleFilesDataset(HttpServletRequest request, @RequestBody JSONObject json){
        String id = json.getString("id");
        String reportId = json.getString("reportId");
        // The dbSource node is bound to the dynamic data-source type, and that object is what the
        // service call receives.
        JmreportDynamicDataSourceVo dbSource = (JmreportDynamicDataSourceVo)json.getObject("dbSource", JmreportDynamicDataSourceVo.class);
        String[] roleCodes = jimuTokenClient.getRoles(request);
        // The same node is read again as raw text, only to decide whether a display name can be
        // extracted.
        String dbSourceStr = json.getString("dbSource");
        String dbChName = "";
        if (OkConvertUtils.isNotEmpty(dbSourceStr)) {
            // The node is parsed a second time as JmReportDb purely to reach dbChName; dbChName
            // stays empty when dbSource is missing, parses to null or has a blank name.
            JmReportDb dbSourceVo = (JmReportDb)json.getObject("dbSource", JmReportDb.class);
            if (null != dbSourceVo) {
                if (OkConvertUtils.isNotEmpty(dbSourceVo.getDbChName())) {
                    dbChName = dbSourceVo.getDbChName();
                }
            }
        }

        // Role codes come from the request token, not from the JSON body.
        return jmReportDbService.saveSingleFilesDataset(id, reportId, dbSource, roleCodes, dbChName);
    }

    /**
     * 查询报表的excel数据源
     */
    @GetMapping("/dataset/files/single/get")
    public Result<?> getSingleFilesDataset(@RequestParam(value = "id", required = false) String id){
        return jmReportDbService.getSingleFilesDataset(id);
    }

}
