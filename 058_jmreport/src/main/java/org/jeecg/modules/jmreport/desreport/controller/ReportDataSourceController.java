/*
 * REST endpoints under /jmreport/source manage report datasets. They cover shared datasets (a
 * paged list, linking to a report, deletion, unlinking) and file-backed datasets uploaded as
 * multipart files (add, fetch the data source, delete a table or file, preview, and save or load a
 * single-file dataset). Most handlers only pass request values to IJmReportDbService and return
 * its Result; the file data-source lookup calls the DAO directly. The shared-dataset endpoints
 * carry no role annotations, while every file endpoint needs the admin, lowdeveloper or
 * dbadeveloper role plus jmreport:design:filesDataset.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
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
* @Description: 多数据源
*/
@Slf4j
@RestController("jimuReportDataSourceController")
@RequestMapping("/jmreport/source")
public class ReportDataSourceController {
	/**
	 * Handles paging, linking and file-dataset work; most endpoints delegate to it.
	 */
	@Autowired
	private IJmReportDbService jmReportDbService;
	
	/**
	 * Used directly only to load the file data source for a report.
	 */
	@Autowired
	JimuReportDataSourceDao jimuReportDataSourceDao;
	
	/**
	 * Provides the caller's roles, which are forwarded when a single file dataset is saved.
	 */
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	
	@GetMapping("/getJmReportSharedDbPageList")
	public Result<JmPage<JmReportDb>> getSharedDbPageList(@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
														@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
														@RequestParam(name="name",required=false) String name,
														HttpServletRequest request){
		Result<JmPage<JmReportDb>> result = new Result<>();
		// The name filter is optional and is passed on as null when absent.
		JmPage<JmReportDb> pageList = jmReportDbService.getJmReportSharedDbPageList(pageNo,pageSize,name);
		result.setResult(pageList);
		result.setSuccess(true);
		return result;
	}

	@PostMapping("/linkJmReportShareDb")
	public Result<String> linkSharedDb(@RequestBody JmReportDb jmReportDb){
		Result<String> result = new Result<>();
		// Links the shared dataset described in the body; success is set once the call returns.
		jmReportDbService.linkJmReportShareDb(jmReportDb);
		result.setSuccess(true);
		result.setMessage(JimuI18nUtils.get("jm.api.saveSharedDbSuccess", "保存共享数据集成功"));
		return result;
	}

	@PostMapping("/delShareDbByDbId")
	public Result<String> delShareDb(@RequestBody JmReportDb jmReportDb){
		Result<String> result = new Result<>();
		// Removes a shared dataset by its db id, whereas unlinkDb below detaches a dataset from
		// one report using both report id and db id.
		jmReportDbService.delShareDbByDbId(jmReportDb);
		result.setSuccess(true);
		result.setMessage(JimuI18nUtils.get("jm.api.delSharedDbSuccess", "共享数据集删除成功！"));
		return result;
	}
	
	@PostMapping("/unlinkDbByReportIdAndDbId")
	public Result<String> unlinkDb(@RequestBody JmReportDb jmReportDb){
		Result<String> result = new Result<>();
		jmReportDbService.unlinkDbByReportIdAndDbId(jmReportDb);
		result.setSuccess(true);
		result.setMessage(JimuI18nUtils.get("jm.api.delDbSuccess", "数据集删除成功！"));
		return result;
	}
	
	@RequiresRoles(value = { "admin", "lowdeveloper", "dbadeveloper" }, logical = Logical.OR)
    @RequiresPermissions("jmreport:design:filesDataset")
	@PostMapping(value = "/datasource/files/add")
	public Result<?> uploadFilesDataset(HttpServletRequest request){
		// The cast requires a multipart request; a plain request fails here with a
		// ClassCastException before any parameter is read.
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		// The upload must be sent in the form field named "file".
		MultipartFile multipartFile = multipartRequest.getFile("file");
		String reportId = request.getParameter("reportId");
		String isSingle = request.getParameter("isSingle");
		// Single mode is on only when isSingle equals "true" ignoring case: "TRUE" turns it on,
		// while "yes" or a missing value leaves it off.
		boolean single = false;
		if(OkConvertUtils.isNotEmpty(isSingle) && "true".equalsIgnoreCase(isSingle)){
			single = true;
		}
		return jmReportDbService.addFilesDsTable(reportId, multipartFile, single);
	}
	
	
	@RequiresRoles(value = { "admin", "lowdeveloper", "dbadeveloper" }, logical = Logical.OR)
    @RequiresPermissions("jmreport:design:filesDataset")
	@GetMapping("/datasource/files/get")
	public Result<?> getFilesDataSource( @RequestParam(value = "reportId", required = true) String reportId){
		// Spring's required check accepts an empty value, so an empty reportId is mapped to the
		// "shared" key before the lookup.
		if(OkConvertUtils.isEmpty(reportId)){
			reportId = "shared";
		}
		JmReportDataSource jmReportDataSource = jimuReportDataSourceDao.getFileDataSource(reportId);
		return Result.OK(jmReportDataSource);
	}

	@RequiresRoles(value = { "admin", "lowdeveloper", "dbadeveloper" }, logical = Logical.OR)
    @RequiresPermissions("jmreport:design:filesDataset")
	@DeleteMapping("/datasource/files/del")
	public Result<?> deleteFilesDsTable( @RequestParam(value = "reportId", required = true) String reportId,
										 @RequestParam(value = "tableName", required = true) String tableName){
		return jmReportDbService.deleteFilesDsTable(reportId,tableName);
	}
	
	@RequiresRoles(value = { "admin", "lowdeveloper", "dbadeveloper" }, logical = Logical.OR)
    @RequiresPermissions("jmreport:design:filesDataset")
	@DeleteMapping("/datasource/files/del/file")
	public Result<?> deleteFilesDsFile( @RequestParam(value = "reportId", required = true) String reportId,
										 @RequestParam(value = "fileName", required = true) String fileName){
		return jmReportDbService.deleteFilesDsFile(reportId,fileName);
	}
	
	@RequiresRoles(value = { "admin", "lowdeveloper", "dbadeveloper" }, logical = Logical.OR)
    @RequiresPermissions("jmreport:design:filesDataset")
	@GetMapping("/datasource/files/preview")
	public Result<?> previewFilesDsTable(@RequestParam(value = "reportId", required = false) String reportId,
										 @RequestParam(value = "tableName", required = true) String tableName){
		return jmReportDbService.previewFilesDsTable(reportId,tableName);
	}
	
	@RequiresRoles(value = { "admin", "lowdeveloper", "dbadeveloper" }, logical = Logical.OR)
    @RequiresPermissions("jmreport:design:filesDataset")
	@PostMapping("/dataset/files/single/save")
	public Result<?> saveSingleFilesDataset(HttpServletRequest request,@RequestBody JSONObject params){
		String id = params.getString("id");
        String reportId = params.getString("reportId");
        
        // dbSource is bound to the dynamic data-source type for the save, and bound again below as
        // JmReportDb only to read its display name.
        JmreportDynamicDataSourceVo dbSource = params.getObject("dbSource", JmreportDynamicDataSourceVo.class);
        
        String[] roles = jimuTokenClient.getRoles(request);
		String db = params.getString("dbSource");
		// dbChName stays empty when dbSource is absent or carries no dbChName.
		String dbChName = "";
		if(OkConvertUtils.isNotEmpty(db)){
			JmReportDb jmReportDb = params.getObject("dbSource", JmReportDb.class);
			if(null!=jmReportDb && OkConvertUtils.isNotEmpty(jmReportDb.getDbChName())){
				dbChName = jmReportDb.getDbChName();
			}
		}
		return jmReportDbService.saveSingleFilesDataset(id,reportId,dbSource,roles,dbChName);
	}
	
	@RequiresRoles(value = { "admin", "lowdeveloper", "dbadeveloper" }, logical = Logical.OR)
    @RequiresPermissions("jmreport:design:filesDataset")
	@GetMapping("/dataset/files/single/get")
	public Result<?> getSingleFilesDataset(@RequestParam(value = "id", required = false) String id){
		// The id is optional and is passed through unchanged, so a missing id reaches the service
		// as null.
		return jmReportDbService.getSingleFilesDataset(id);
	}

}
