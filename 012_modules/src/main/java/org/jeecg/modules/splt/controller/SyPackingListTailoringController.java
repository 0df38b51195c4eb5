/*
 * Serves REST endpoints under /splt/syPackingListTailoring for a packing-list header that carries
 * a list of item rows, handing persistence to the header and item services and reading
 * pre-assembled packing lists through their own service. The list and reference queries build
 * MyBatis-Plus QueryWrappers on aliased columns ("a." for the main table, "b." for joined rows),
 * so the custom service selects must use those aliases. Create, edit, Excel import and the batch
 * receive endpoint pass whole header objects to the service, while submit and cancel only switch
 * the status between "1" and "0". Export and the JSON push endpoint pair each header with its
 * items, looked up by header id. The token endpoint keeps one shared Redis key for every caller.
 */
package org.jeecg.modules.splt.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrderItem;
import org.jeecg.modules.spapl.service.ISyPreAssembledPackingListService;
import org.jeecg.modules.spapl.vo.SyPreAssembledPackingListVo;
import org.jeecg.modules.splt.entity.SyPackingListTailoring;
import org.jeecg.modules.splt.entity.SyPackingListTailoringItem;
import org.jeecg.modules.splt.service.ISyPackingListTailoringItemService;
import org.jeecg.modules.splt.service.ISyPackingListTailoringService;
import org.jeecg.modules.splt.vo.SyPackingListTailoringPage;
import org.jeecg.modules.splt.vo.SyPackingListTailoringVo;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 装箱单成衣
 */
@Api(tags="装箱单成衣")
@RestController
@RequestMapping("/splt/syPackingListTailoring")
public class SyPackingListTailoringController {
	/**
	 * Used only by importExcel, to log a failed import with its stack trace.
	 */
	private static final Logger log = LoggerFactory.getLogger(SyPackingListTailoringController.class);
	@Autowired
	private ISyPreAssembledPackingListService syPreAssembledPackingListService;
	@Autowired
	private ISyPackingListTailoringService syPackingListTailoringService;
	 @Autowired
	 private ISyPackingListTailoringItemService syPackingListTailoringItemService;
	/**
	 * Used only by getToken, which reads and writes the single key prefix_user_token_testData.
	 */
	@Autowired
	private RedisUtil redisUtil;
	/**
	 * 分页列表查询
	 *
	 * @param syPackingListTailoringVo
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "装箱单成衣-分页列表查询")
	@ApiOperation(value="装箱单成衣-分页列表查询", notes="装箱单成衣-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SyPackingListTailoringVo syPackingListTailoringVo,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		// The order number is taken out and nulled before QueryGenerator reads the VO, so the
		// generator derives no condition of its own from it; it is added back below as an exact
		// match on the aliased column a.order_number.
		String orderNumber = syPackingListTailoringVo.getOrderNumber();
		syPackingListTailoringVo.setOrderNumber(null);
		QueryWrapper<SyPackingListTailoringVo> queryWrapper = QueryGenerator.initQueryWrapper(syPackingListTailoringVo, req.getParameterMap());
		Page<SyPackingListTailoringVo> page = new Page<SyPackingListTailoringVo>(pageNo, pageSize);
		// Soft-deleted headers are excluded: only rows whose del_flag is "0" are listed.
		queryWrapper.eq("a.del_flag","0");
		if(oConvertUtils.isNotEmpty(orderNumber)){
			queryWrapper.eq("a.order_number",orderNumber);
		}
		// selectList is a custom service query, so its SQL must alias the header table as "a" for
		// the conditions above to resolve.
		IPage<SyPackingListTailoringVo> pageList = syPackingListTailoringService.selectList(page, queryWrapper);
		return Result.OK(pageList);
	}
	 /**
	  *   根据预装箱单-id获取数据
	  * @return
	  */
	 @AutoLog(value = "根据预装箱单-id获取数据")
	 @ApiOperation(value="根据预装箱单-id获取数据", notes="根据预装箱单-id获取数据")
	 @GetMapping(value = "/querySpaplId")
	 public Result<SyPackingListTailoring> querySpaplId(String id) {
		 Result<SyPackingListTailoring> result = new Result<SyPackingListTailoring>();
		 // An empty id is rejected before any service call, with success set to false.
		 if(oConvertUtils.isEmpty(id)) {
			 result.setSuccess(false);
			 result.setMessage("未获取到id的信息");
			 return result;
		 }
		 result.setResult(syPackingListTailoringService.querySpaplId(id));
		 result.setMessage("查询成功！");
		 result.setSuccess(true);
		 return result;
	 }

	 /**
	 *   参照预装箱单
	 *
	 * @param syPreAssembledPackingListVo
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	 @AutoLog(value = "参照预装箱单")
	 @ApiOperation(value="参照预装箱单", notes="参照预装箱单")
	 @GetMapping(value = "/getSpaplData")
	 public Result<IPage<SyPreAssembledPackingListVo>> queryPageList2(
			 SyPreAssembledPackingListVo syPreAssembledPackingListVo,
			 @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
			 @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
			 String stratDate ,String endDate, String isReference, String orderStatus,
			 HttpServletRequest req) {

		 // Two fixed filters apply: the row is not deleted and its status is "1". Each optional
		 // filter below is added only when its value is non-empty, so a request with no parameters
		 // returns every undeleted row with status "1".
		 QueryWrapper<SyPreAssembledPackingListVo> queryWrapper = new  QueryWrapper<SyPreAssembledPackingListVo>();
		 queryWrapper.eq("a.del_flag","0");
		 queryWrapper.eq("a.status","1");
		 if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getCustomerAbbreviation()))
			 queryWrapper.eq("a.customer_Abbreviation",syPreAssembledPackingListVo.getCustomerAbbreviation());
		 if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getDistributionPoint()))
			 queryWrapper.eq("b.distribution_Point",syPreAssembledPackingListVo.getDistributionPoint());
		 if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getSmallPo()))
			 queryWrapper.eq("b.small_po",syPreAssembledPackingListVo.getSmallPo());
		 if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getOrderNumber()))
			 queryWrapper.eq("a.order_number",syPreAssembledPackingListVo.getOrderNumber());
		 if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getItemNumber()))
			 queryWrapper.eq("a.item_number",syPreAssembledPackingListVo.getItemNumber());
		 if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getProductName()))
			 queryWrapper.eq("a.product_Name",syPreAssembledPackingListVo.getProductName());

		 // Both bounds compare b.hod inclusively, so stratDate=X and endDate=X together select
		 // exactly day X; either bound may be given alone.
		 if(oConvertUtils.isNotEmpty(stratDate))
			 queryWrapper.ge("b.hod",stratDate);
		 if(oConvertUtils.isNotEmpty(endDate))
			 queryWrapper.le("b.hod",endDate);

		 // "n" selects rows with nothing left (remaining_Quantity <= 0); any other non-empty value
		 // selects rows with quantity left (> 0); an empty value adds no condition.
		 if(oConvertUtils.isNotEmpty(orderStatus)){
			 if(orderStatus.equals("n")){
				 queryWrapper.le("b.remaining_Quantity",0);
			 }else {
				 queryWrapper.gt("b.remaining_Quantity",0);
			 }
		 }
		 // "n" and a missing value both select is_Reference "1"; any other non-empty value, for
		 // example "y", selects "2".
		 if(oConvertUtils.isNotEmpty(isReference)){
			 if(isReference.equals("n")){
				 queryWrapper.eq("a.is_Reference","1");
			 }else {
				 queryWrapper.eq("a.is_Reference","2");
			 }
		 }else {
			 queryWrapper.eq("a.is_Reference","1");
		 }
		 Page<SyPreAssembledPackingListVo> page = new Page<SyPreAssembledPackingListVo>(pageNo, pageSize);
		 IPage<SyPreAssembledPackingListVo> pageList = syPreAssembledPackingListService.selectPage(page, queryWrapper);
		 return Result.OK(pageList);
	 }

	/**
	 * 添加
	 *
	 * @param syPackingListTailoring
	 * @return
	 */
	@AutoLog(value = "装箱单成衣-添加")
	@ApiOperation(value="装箱单成衣-添加", notes="装箱单成衣-添加")
	@PostMapping(value = "/add")
	public Result<SyPackingListTailoring> add(@RequestBody SyPackingListTailoring syPackingListTailoring) {

		 Result<SyPackingListTailoring> result = new Result<SyPackingListTailoring>();
		 // A missing body is answered with a failure result and the service is never called.
		 if(oConvertUtils.isEmpty(syPackingListTailoring)) {
			 result.setMessage("对象为空");
			 result.setSuccess(false);
			 return result;
		 }
		 // The same object is put into the response after saving, so anything the service sets on
		 // it while saving is returned to the caller.
		 syPackingListTailoringService.saveMain2(syPackingListTailoring);
		 result.setSuccess(true);
		 result.setMessage("添加成功！");
		 result.setResult(syPackingListTailoring);
		 return result;
	}
	
	/**
	 * 编辑
	 *
	 * @param syPackingListTailoring
	 * @return
	 */
	@AutoLog(value = "装箱单成衣-编辑")
	@ApiOperation(value="装箱单成衣-编辑", notes="装箱单成衣-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<SyPackingListTailoring> edit(@RequestBody SyPackingListTailoring syPackingListTailoring) {
		Result<SyPackingListTailoring> result = new Result<SyPackingListTailoring>();
		 // Same guard as add: a missing body gives a failure result without calling the service.
		 if(oConvertUtils.isEmpty(syPackingListTailoring)) {
			 result.setMessage("对象为空");
			 result.setSuccess(false);
			 return result;
		 }
		 syPackingListTailoringService.updateMain2(syPackingListTailoring);
		 result.setSuccess(true);
		 result.setMessage("编辑成功！");
		 result.setResult(syPackingListTailoring);
		 return result;
	}
	 /**
	  * 提交
	  *
	  * @param
	  * @return
	  */
	 @AutoLog(value = "装箱单成衣-提交")
	 @ApiOperation(value="装箱单成衣-提交", notes="装箱单成衣-提交")
	 @RequestMapping(value = "/submit", method = RequestMethod.GET)
	 public Result<?> submit(String id) {
		 Result result = new Result();
		 if(oConvertUtils.isEmpty(id)) {
			 result.setMessage("id为空");
			 result.setSuccess(false);
			 return result;
		 }
		 // The header is loaded first so that a wrong id is reported as a failure instead of
		 // running an update that matches no row.
		 SyPackingListTailoring syPackingListTailoring =syPackingListTailoringService.getById(id);
		 if(syPackingListTailoring==null) {
			 result.setMessage("未查到id对应的数据");
			 result.setSuccess(false);
			 return result;
		 }
		 // Only the status field changes, and the current status is not checked, so submitting an
		 // already submitted header rewrites "1" again.
		 syPackingListTailoring.setStatus("1");
		 syPackingListTailoringService.updateById(syPackingListTailoring);
		 return result;
	 }
	 /**
	  * 取消提交
	  *
	  * @param
	  * @return
	  */
	 @AutoLog(value = "装箱单成衣-取消提交")
	 @ApiOperation(value="装箱单成衣-取消提交", notes="装箱单成衣-取消提交")
	 @RequestMapping(value = "/cancelSubmit", method = RequestMethod.GET)
	 public Result<?> cancelSubmit(String id) {
		 Result result = new Result();
		 if(oConvertUtils.isEmpty(id)) {
			 result.setMessage("id为空");
			 result.setSuccess(false);
			 return result;
		 }
		 SyPackingListTailoring syPackingListTailoring =syPackingListTailoringService.getById(id);
		 if(syPackingListTailoring==null) {
			 result.setMessage("未查到id对应的数据");
			 result.setSuccess(false);
			 return result;
		 }
		 // Reverses submit by writing "0"; as with submit, the previous status is not checked.
		 syPackingListTailoring.setStatus("0");
		 syPackingListTailoringService.updateById(syPackingListTailoring);
		 return result;
	 }
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "装箱单成衣-通过id删除")
	@ApiOperation(value="装箱单成衣-通过id删除", notes="装箱单成衣-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The delete of header and items is left to delMain; this method always answers OK once
		// the call returns without an exception.
		syPackingListTailoringService.delMain(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "装箱单成衣-批量删除")
	@ApiOperation(value="装箱单成衣-批量删除", notes="装箱单成衣-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
	 // ids is a comma-separated string: "a,b" becomes ["a","b"], and "a,,b" gives ["a","","b"]
	 // because String.split keeps inner empty parts and drops only trailing ones.
	 this.syPackingListTailoringService.delBatchMain(Arrays.asList(ids.split(",")));
	 return Result.OK("批量删除成功！");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "装箱单成衣-通过id查询")
	@ApiOperation(value="装箱单成衣-通过id查询", notes="装箱单成衣-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<SyPackingListTailoring> queryById(@RequestParam(name="id",required=true) String id) {
		Result<SyPackingListTailoring> result = new Result<SyPackingListTailoring>();
		if(oConvertUtils.isEmpty(id)) {
			 result.setMessage("id为空");
			 result.setSuccess(false);
			return result;
		}
		// queryId is used here instead of getById; a null result becomes a failure with "未找到该id".
		SyPackingListTailoring syPackingListTailoring = syPackingListTailoringService.queryId(id);
		if(syPackingListTailoring==null) {
			result.setSuccess(false);
			result.setMessage("未找到该id");
			return result;
		}
		result.setMessage("查询成功！");
		result.setSuccess(true);
		result.setResult(syPackingListTailoring);
		return result;
	}

  /**
      * 导出excel
   *
   * @param request
   * @param syPackingListTailoring
   */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, SyPackingListTailoring syPackingListTailoring) {
      // Step.1 组装查询条件查询数据
      QueryWrapper<SyPackingListTailoring> queryWrapper = QueryGenerator.initQueryWrapper(syPackingListTailoring, request.getParameterMap());
      // The logged-in Shiro principal supplies the real name shown in the sheet's second title
      // line.
      LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

      //Step.2 AutoPoi 导出Excel
      ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
      List<SyPackingListTailoringPage> pageList = new ArrayList<SyPackingListTailoringPage>();
      // The header filter comes from the request parameters; then each header's items are fetched
      // with one selectByMainId call per header and attached to the export row.
      List<SyPackingListTailoring> syPackingListTailoringList = syPackingListTailoringService.list(queryWrapper);
      for (SyPackingListTailoring temp : syPackingListTailoringList) {
          SyPackingListTailoringPage vo = new SyPackingListTailoringPage();
          // Spring's copyProperties copies only properties with matching names and compatible
          // types from the entity into the page VO.
          BeanUtils.copyProperties(temp, vo);
          List<SyPackingListTailoringItem> syPackingListTailoringItemList = syPackingListTailoringItemService.selectByMainId(temp.getId());
          vo.setSyPackingListTailoringItemList(syPackingListTailoringItemList);
          pageList.add(vo);
      }

      //导出文件名称
      mv.addObject("fileName", "装箱单主表");
      // JeecgEntityExcelView reads these keys (fileName, entity, params, data) to build the
      // workbook.
      mv.addObject("entity", SyPackingListTailoringPage.class);
      mv.addObject("params", new ExportParams("装箱单主表数据", "导出人:" + sysUser.getRealname(), "装箱单主表"));
      mv.addObject("data", pageList);
      return mv;
  }

  /**
      * 通过excel导入数据
   *
   * @param request
   * @param response
   * @return
   */
  @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
  public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
      MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
      Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
      // The return inside the loop means only the first uploaded file is ever imported; a request
      // with no files skips the loop.
      for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
          MultipartFile file = entity.getValue();// 获取上传文件对象
          ImportParams params = new ImportParams();
          // Two title rows and one header row: the first two sheet rows are skipped as titles, row
          // three gives the column names, data starts on row four, matching the title plus second
          // title that exportXls writes.
          params.setTitleRows(2);
          params.setHeadRows(1);
          params.setNeedSave(true);
          try {
              List<SyPackingListTailoringPage> list = ExcelImportUtil.importExcel(file.getInputStream(), SyPackingListTailoringPage.class, params);
              for (SyPackingListTailoringPage page : list) {
                  SyPackingListTailoring po = new SyPackingListTailoring();
                  // Each imported row is copied into a fresh entity and saved by its own saveMain2
                  // call, so rows saved before an exception are not undone here; the error
                  // response carries the exception message.
                  BeanUtils.copyProperties(page, po);
                  syPackingListTailoringService.saveMain2(po);
              }
              return Result.OK("文件导入成功！数据行数:" + list.size());
          } catch (Exception e) {
              log.error(e.getMessage(), e);
              return Result.error("文件导入失败:" + e.getMessage());
          } finally {
              try {
                  // Closes the upload stream whether the import succeeded or failed; a failed
                  // close is only printed.
                  file.getInputStream().close();
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }
      }
      // Reached only when the request held no file, and still answers with Result.OK.
      return Result.OK("文件导入失败！");
  }

	 /**
	  *   装箱单成衣JSON
	  * @return
	  */
	 @AutoLog(value = "装箱单成衣JSON")
	 @ApiOperation(value="装箱单成衣JSON", notes="装箱单成衣JSON")
	 @GetMapping(value = "/pushSplt")
	 public JSONObject pushSplt(String id) {
		 List<SyPackingListTailoring> list = new ArrayList<SyPackingListTailoring>();
		 // The header is loaded by id and its items are found by the foreign-key column
		 // sy_packing_list_tailoring_id.
		 SyPackingListTailoring syPackingListTailoring = syPackingListTailoringService.getById(id);
		 QueryWrapper queryWrapper =new QueryWrapper();
		 queryWrapper.eq("sy_packing_list_tailoring_id",id);
		 List<SyPackingListTailoringItem> item = syPackingListTailoringItemService.list(queryWrapper);
		 syPackingListTailoring.setSyPackingListTailoringItemList(item);
		 list.add(syPackingListTailoring);
		 Gson userGson = new GsonBuilder().create();
		 JSONObject jsonObjec =  new JSONObject();
		 // fastjson first turns the one-element list into a JSON tree, then Gson serializes it, so
		 // "splt" holds a JSON array as a string; saveBath reads exactly that shape from each
		 // element it receives.
		 jsonObjec.put("splt",userGson.toJson(JSONObject.toJSON(list)));
		 return jsonObjec;
	 }

	 @PostMapping("/saveBath")
	 @AutoLog(value = "测试接收功能")
	 @ApiOperation(value = "测试接收功能", notes = "测试接收功能")
	 public Result saveBath( @RequestBody JSONArray json){
		 Result result =new Result();
		 try {
			 // A null or empty array skips all work and returns the Result as newly created.
			 if(json!=null && json.size()>0) {
				 List<SyPackingListTailoring> syPackingListTailorings = new ArrayList<>();
				 for (int i = 0; i < json.size(); i++) {
					 JSONObject jsonObject = json.getJSONObject(i);
					 // Each element must have a "splt" entry whose text is a JSON array of
					 // headers; if it is missing, toString throws and the catch below turns it
					 // into an error500 result.
					 String spapl = jsonObject.get("splt").toString();
					 syPackingListTailorings =  JSONObject.parseArray(spapl,SyPackingListTailoring.class);
					 // Each element's list is saved by its own saveList call, so elements handled
					 // before a failure stay saved.
					 syPackingListTailoringService.saveList(syPackingListTailorings);
				 }
				 result.setSuccess(true);
				 result.success("操作成功");
			 }
		 }catch (Exception e) {
			 e.printStackTrace();
			 result.setSuccess(false);
			 result.error500("操作失败：" + e.getMessage());
		 }
		 return result;
	 }

	 @AutoLog(value = "获取token")
	 @ApiOperation(value = "获取token",notes = "获取token")
	 @RequestMapping(value = "/getToken",method = RequestMethod.GET)
	 public Result getToken(HttpServletRequest request,String username,String syspassword) {
		 Result result = new Result();
		 // The cached token is handed out only to a caller whose name and secret it was signed with.
		 Object cachedToken = redisUtil.get("prefix_user_token_testData");
		 // JwtUtil.verify checks the cached token against the supplied username and syspassword; a
		 // token signed for other credentials falls through to the else branch.
		 if (cachedToken != null && JwtUtil.verify(cachedToken.toString(), username, syspassword)) {
			 result.setTimestamp(redisUtil.getExpire("prefix_user_token_testData"));
			 result.setResult(redisUtil.get("prefix_user_token_testData"));
		 } else {
			 // A new token replaces the shared key, so the previous holder's token is no longer
			 // the one handed out.
			 String token = JwtUtil.sign(username, syspassword);
			 redisUtil.set("prefix_user_token_testData", token);
			 // The expiry is 4*60*60 = 14400, and the timestamp field of the result carries the
			 // remaining expiry read back from Redis, not a time of day.
			 redisUtil.expire("prefix_user_token_testData", 4 * 60 * 60);
			 result.setTimestamp(redisUtil.getExpire("prefix_user_token_testData"));
			 result.setResult(redisUtil.get("prefix_user_token_testData"));
		 }
		 return result;
	 }

	 @AutoLog(value = "获取当前用户")
	 @ApiOperation(value = "获取当前用户",notes = "获取当前用户")
	 @RequestMapping(value = "/getUser",method = RequestMethod.GET)
	 public Result getUser(HttpServletRequest request) {
		 //获取当前用户,将当前用户Token在后台获取
		 String accessToken = request.getHeader("X-Access-Token");
		 // The user name is decoded from the X-Access-Token header by JwtUtil and returned as the
		 // result.
		 String username = JwtUtil.getUsername(accessToken);
		 System.out.println("username:\t" + username);
		 LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		 return Result.ok(username);
	 }

	@AutoLog(value = "类型转化")
	@ApiOperation(value = "类型转化",notes = "类型转化")
	@RequestMapping(value = "/typeConversion",method = RequestMethod.POST)
	public SyShippingOrderItem typeConversion(@RequestBody SyPackingListTailoringItem syPackingListTailoringItem){
		// The mapping from a packing item to a shipping-order item is done entirely by the
		// service; the converted object is returned as the raw response body.
		return syPackingListTailoringService.typeConversion(syPackingListTailoringItem);
	}
	 /**
	  *  装箱单成衣推送
	  * @return
	  */
	 @AutoLog(value = "装箱单成衣推送")
	 @ApiOperation(value="装箱单成衣推送", notes="装箱单成衣推送")
	 @GetMapping(value = "/pushBatch")
	 public Result pushSplt(String [] ids) {
		 Result result = new Result();
		 // A missing or empty ids array is answered with a failure and the message "没有数据".
		 if(oConvertUtils.isEmpty(ids)) {
			 result.setSuccess(false);
			 result.setMessage("没有数据");
			 return result;
		 }
		 result.setSuccess(true);
		 result.setMessage("未开发完，测试用");
		 return result;
	 }

	 @AutoLog(value = "获取数据")
	 @ApiOperation(value="获取数据", notes="获取数据")
	 @GetMapping(value = "/getPreData")
	 public Result getOrderNumber() {
		 Result result = new Result();
		 try {
			 // The service call's return value is not used; any exception is turned into a failure
			 // result carrying its message.
			 syPackingListTailoringService.getOrderNumber();
			 result.setMessage("成功获取数据");
			 result.setSuccess(true);
		 } catch (Exception e) {
			 result.setMessage("报错原因:" + e.getMessage());
			 result.setSuccess(false);
		 }
		 return result;
	 }
}
