/*
 * Exposes REST endpoints under /jmreport/source for report datasets: paging and linking shared
 * datasets, unlinking a dataset from a report, and managing file-based data sources and
 * single-file datasets. Each handler reads request parameters or a JSON body and passes them to
 * the dataset service, or to the data-source DAO when fetching a file data source. It then returns
 * the service's Result or wraps the value in a new one. The controller keeps no state of its own
 * beyond the injected beans, and no endpoint depends on another having been called first.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * @Description: 数据源/数据集/数据连接 controller
 */
@RestController("jimuReportDataSourceController")
@RequestMapping("/jmreport/source")
public class DataSourceController {

	private static final Logger log = LoggerFactory.getLogger(DataSourceController.class);

	/**
	 * Does the work for every endpoint except the file data-source lookup; the handlers only adapt
	 * request data to its calls.
	 */
	@Autowired
	private IJmReportDbService jmReportDbService;

	@Autowired
	JimuReportDataSourceDao jimuReportDataSourceDao;

	/**
	 * Used only to read the caller's roles when a single-file dataset is saved.
	 */
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	

	/**
	 * Returns a page of shared datasets; with no parameters it asks for page 1 of 10 rows, and a
	 * missing name is passed on as null for the service to handle.
	 */
	@GetMapping(value = "/getJmReportSharedDbPageList")
	public Result<JmPage<JmReportDb>> getSharedDbPageList(@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
			@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
			@RequestParam(name="name",required = false) String name,
			HttpServletRequest request) {
		Result<JmPage<JmReportDb>> result=new Result<>();
		JmPage<JmReportDb> pageList = jmReportDbService.getJmReportSharedDbPageList(pageNo, pageSize, name);
		result.setResult(pageList);
		result.setSuccess(true);
		return result;
	}


	/**
	 * Success is reported unconditionally once the service call returns; a failure can surface
	 * only as an exception thrown by the service.
	 */
	@PostMapping("/linkJmReportShareDb")
	public Result<String> linkShareDb(@RequestBody JmReportDb jmReportDb){
		Result<String> result=new Result<>();
		jmReportDbService.linkJmReportShareDb(jmReportDb);
		result.setSuccess(true);
		result.setMessage("保存共享数据集成功");
		return result;
	}

	/**
	 * Removes the shared dataset identified by the body's dataset id, with the same unconditional
	 * success reply as linking.
	 */
	@PostMapping("/delShareDbByDbId")
	public Result<String> deleteShareDb(@RequestBody JmReportDb jmReportDb){
		Result<String> result=new Result<>();
		jmReportDbService.delShareDbByDbId(jmReportDb);
		result.setSuccess(true);
		result.setMessage("共享数据集删除成功！");
		return result;
	}
	
	// 解除数据集与报表的关联关系
	@PostMapping("/unlinkDbByReportIdAndDbId")
	public Result<String> unlinkDb(@RequestBody JmReportDb jmReportDb){
		Result<String> result=new Result<>();
		jmReportDbService.unlinkDbByReportIdAndDbId(jmReportDb);
		result.setSuccess(true);
		result.setMessage("数据集删除成功！");
		return result;
	}

	/**
	 * 文件型数据集上传文件
	 */
	@PostMapping(value = "/datasource/files/add")
	public Result<?> uploadFiles(HttpServletRequest request) {
		// The cast assumes a multipart request; a plain request fails here with a
		// ClassCastException before any parameter is read.
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		MultipartFile multipartFile = multipartRequest.getFile("file");
		String reportId = request.getParameter("reportId");
		String isSingle = request.getParameter("isSingle");
		// Only the text true, in any letter case, selects single mode: "TRUE" gives true, while
		// "yes", "1" or a missing parameter give false.
		boolean single = OkConvertUtils.isNotEmpty(isSingle) && "true".equalsIgnoreCase(isSingle);
		return jmReportDbService.addFilesDsTable(reportId, multipartFile, single);
	}

	/**
	 * 获取文件型数据集
	 */
	@GetMapping("/datasource/files/get")
	public Result<?> getFileDataSource(@RequestParam(value = "reportId", required = true) String reportId) {

		// The parameter is required, but an empty value still reaches this line; it is then
		// treated as the shared data source, so reportId= looks up "shared".
		if (OkConvertUtils.isEmpty(reportId)) {
			reportId = "shared";
		}
		// 获取文件型数据源的
		JmReportDataSource jmReportDataSource = jimuReportDataSourceDao.getFileDataSource(reportId);
		return Result.OK(jmReportDataSource);
	}

	/**
	 * 删除文件型数据源数据表
	 */
	@DeleteMapping("/datasource/files/del")
	public Result<?> deleteFilesTable(@RequestParam(value = "reportId", required = true) String reportId,
									  @RequestParam(value = "tableName", required = true) String tableName) {
		return jmReportDbService.deleteFilesDsTable(reportId, tableName);
	}

	/**
	 * 文件型数据源删除文件
	 */
	@DeleteMapping("/datasource/files/del/file")
	public Result<?> deleteFile(@RequestParam(value = "reportId", required = true) String reportId,
							  @RequestParam(value = "fileName", required = true) String fileName) {
		return jmReportDbService.deleteFilesDsFile(reportId, fileName);
	}

	/**
	 * reportId is optional here, so a missing id reaches the service as null.
	 */
	@GetMapping("/datasource/files/preview")
	public Result<?> previewFilesTable(@RequestParam(value = "reportId", required = false) String reportId, @RequestParam(value = "tableName", required = true) String tableName) {
		return jmReportDbService.previewFilesDsTable(reportId, tableName);
	}

	/**
	 * 保存单文件数据集
	 */
	@PostMapping("/dataset/files/single/save")
	public Result<?> saveSingleFilesDataset(HttpServletRequest request, @RequestBody JSONObject params) {
		//数据集id
		String id = params.getString("id");
		//报表id
		String reportId = params.getString("reportId");
		//数据源信息
		JmreportDynamicDataSourceVo dbSource = (JmreportDynamicDataSourceVo) params.getObject("dbSource", JmreportDynamicDataSourceVo.class);

		// Roles come from the caller's token and go to the service together with the dataset data.
		String[] roles = jimuTokenClient.getRoles(request);
		// The same dbSource JSON is read a second time, now as a dataset entity, only to pick out
		// its dbChName.
		String db = params.getString("dbSource");
		// Stays empty when dbSource is missing or blank, or when it carries no dbChName.
		String dbChName = "";
		if (OkConvertUtils.isNotEmpty(db)) {
			JmReportDb jmReportDb = (JmReportDb) params.getObject("dbSource", JmReportDb.class);
			if (null != jmReportDb) {
				if (OkConvertUtils.isNotEmpty(jmReportDb.getDbChName())) {
					dbChName = jmReportDb.getDbChName();
				}
			}
		}
		return jmReportDbService.saveSingleFilesDataset(id, reportId, dbSource, roles, dbChName);
	}

	/**
	 * 获取单数据集文件表字段及数据
	 */
	@GetMapping("/dataset/files/single/get")
	public Result<?> getSingleFilesDataset(@RequestParam(value = "id", required = false) String id) {
		// id is optional, so a missing id reaches the service as null.
		return jmReportDbService.getSingleFilesDataset(id);
	}
}
