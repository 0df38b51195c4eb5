/*
 * Serves purchase warehousing records under /openApi/purchaseWarehousing: paged listing, add,
 * edit, single and batch delete and lookup by id go straight to the entity service, and Excel
 * export and import are handed to the inherited base-controller methods. Two batch endpoints take
 * a JSON array, copy each element into a map with updateMap, and sort the maps into three lists by
 * the cAccId value 101, 102 or 103. Each non-empty list is paired with an account-set value read
 * from the cAccID dictionary and passed to the matching numbered service method. Both batch
 * endpoints build one mutable Result and turn any exception into a 500 result that carries the
 * exception message.
 */
package org.jeecg.modules.openApi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.openApi.entity.PurchaseWarehousing;
import org.jeecg.modules.openApi.service.IPurchaseWarehousingService;
import org.jeecg.modules.system.service.ISysDictService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

 /**
 * @Description: 采购入库
 */
@Api(tags = "采购入库")
@RestController
@RequestMapping("/openApi/purchaseWarehousing")
public class PurchaseWarehousingController extends JeecgController<PurchaseWarehousing, IPurchaseWarehousingService>{
	private static final Logger log = LoggerFactory.getLogger(PurchaseWarehousingController.class);
	@Autowired
	private IPurchaseWarehousingService purchaseWarehousingService;
	/**
	 * Dictionary service used by the batch endpoints, both for the per-group account-set lookups
	 * and for the pda_setting items.
	 */
	@Autowired
	private ISysDictService sysDictService;
	/**
	 * 采购入库-分页列表查询
	 *
	 * @param purchaseWarehousing
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "采购入库-分页列表查询")
	@ApiOperation(value="采购入库-分页列表查询", notes="采购入库-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(PurchaseWarehousing purchaseWarehousing,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The conditions come from the fields bound into the entity from the request together with
		// the full raw parameter map, so the paging parameters reach the generator as well.
		QueryWrapper<PurchaseWarehousing> queryWrapper = QueryGenerator.initQueryWrapper(purchaseWarehousing, req.getParameterMap());
		// MyBatis-Plus pages start at 1; with pageNo=2 and pageSize=10 the page holds rows 11 to
		// 20 of the filtered result.
		Page<PurchaseWarehousing> page = new Page<PurchaseWarehousing>(pageNo, pageSize);
		IPage<PurchaseWarehousing> pageList = purchaseWarehousingService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param purchaseWarehousing
	 * @return
	 */
	@AutoLog(value = "采购入库-添加")
	@ApiOperation(value="采购入库-添加", notes="采购入库-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody PurchaseWarehousing purchaseWarehousing) {
		purchaseWarehousingService.save(purchaseWarehousing);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param purchaseWarehousing
	 * @return
	 */
	@AutoLog(value = "采购入库-编辑")
	@ApiOperation(value="采购入库-编辑", notes="采购入库-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<?> edit(@RequestBody PurchaseWarehousing purchaseWarehousing) {
		// updateById finds the row by the entity's primary key, so the request body must carry the
		// id of an existing record.
		purchaseWarehousingService.updateById(purchaseWarehousing);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "采购入库-通过id删除")
	@ApiOperation(value="采购入库-通过id删除", notes="采购入库-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		purchaseWarehousingService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "采购入库-批量删除")
	@ApiOperation(value="采购入库-批量删除", notes="采购入库-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// A body such as "a,b," splits into ["a","b"], because String.split drops trailing empty
		// strings.
		this.purchaseWarehousingService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "采购入库-通过id查询")
	@ApiOperation(value="采购入库-通过id查询", notes="采购入库-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// MyBatis-Plus getById returns null when no row has this id, and the null is then wrapped
		// as the result data.
		PurchaseWarehousing purchaseWarehousing = purchaseWarehousingService.getById(id);
		return Result.OK(purchaseWarehousing);
	}


	 /**
	  * 导出excel
	  *
	  * @param request
	  * @param purchaseWarehousing
	  */
	 @RequestMapping(value = "/exportXls")
	 public ModelAndView exportXls(HttpServletRequest request, PurchaseWarehousing purchaseWarehousing) {
		 // The bound entity acts as the export filter, and the class and the title are passed to
		 // the base-class export.
		 return super.exportXls(request, purchaseWarehousing, PurchaseWarehousing.class, "采购入库");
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
		 // The upload is read from the request and parsed into PurchaseWarehousing rows by the
		 // base-class import.
		 return super.importExcel(request, response, PurchaseWarehousing.class);
	 }

	 /**
	  * 传入json数组
	  * @param json
	  * @return
	  */
	 @PostMapping(value = "/saveBath")
	 public Result saveBath(@RequestBody JSONArray json) {
		 // The same Result is changed by the later error500 and success calls, and the last call
		 // decides what the client receives.
		 Result result = new Result();
		 try {
			 // A null or empty array ends here with a 500 result, and no dictionary lookup or
			 // service call takes place.
			 if (json == null || json.size() <= 0) {
				 result.error500("为获取到正确的json");
			 } else {
				 //cAccId为101
				 List<Map<String, Object>> mapListOne = new ArrayList<>();
				 //cAccId为102
				 List<Map<String, Object>> mapListTwo = new ArrayList<>();
				 //cAccId为103
				 List<Map<String, Object>> mapListThree = new ArrayList<>();
				 // Each element must be a JSON object. If it has no cAccId key, toString on null
				 // throws a NullPointerException, and the catch block below turns it into a
				 // failure result.
				 for (int i = 0; i < json.size(); i++) {
					 JSONObject jsonObject = json.getJSONObject(i);
					 //得到cAccId
					 String cAccId = jsonObject.get("cAccId").toString();
					 Map<String, Object> map = updateMap(jsonObject);
					 // An element whose cAccId is anything other than 101, 102 or 103 goes into
					 // none of the lists and is not saved.
					 if(cAccId.equals("101")){
						 mapListOne.add(map);
					 }else if(cAccId.equals("102")){
						 mapListTwo.add(map);
					 }else if(cAccId.equals("103")){
						 mapListThree.add(map);
					 }
				 }
				 // The cAccID dictionary is looked up with key "1" for the 101 group, "2" for the
				 // 102 group and "3" for the 103 group. For example, an array holding one 101
				 // element and two 103 elements makes two lookups and calls savaOne and savaThree.
				 if(mapListOne.size()>0){
				 	//查询cAccId对应的账套
					 String caccId = sysDictService.queryDictTextByKey("cAccID", "1");
					 if(StringUtils.isBlank(caccId)){
						 result.error500("未获取到账套");
					 }
					 //执行入库
					 purchaseWarehousingService.savaOne(mapListOne,caccId);
				 }
				 if(mapListTwo.size()>0){
					 //查询cAccId对应的账套
					 String caccId = sysDictService.queryDictTextByKey("cAccID", "2");
					 if(StringUtils.isBlank(caccId)){
						 result.error500("未获取到账套");
					 }
					 //执行入库
					 purchaseWarehousingService.savaTwo(mapListTwo,caccId);
				 }
				 if(mapListThree.size()>0){
					 //查询cAccId对应的账套
					 String caccId = sysDictService.queryDictTextByKey("cAccID", "3");
					 if(StringUtils.isBlank(caccId)){
						 result.error500("未获取到账套");
					 }
					 //执行入库
					 purchaseWarehousingService.savaThree(mapListThree,caccId);
				 }
				 // This line runs only if the grouping and every service call finished without
				 // throwing.
				 result.success("操作成功");
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
			 // The exception text is appended to the failure prefix, so a service error message
			 // reaches the caller.
			 result.error500("操作失败："+e.getMessage());
		 }
	 	return result;
	 }
	 /**
	  * Makes a shallow copy of the top-level entries. Nested JSON objects or arrays are placed
	  * into the map as the same references, and both batch endpoints use this method.
	  */
	 public Map<String, Object> updateMap(JSONObject jsonObject){
		 Map<String, Object> data = new HashMap<>();
		 //遍历jsonobject数据，添加到Map对象
		 Iterator it = jsonObject.entrySet().iterator();
		 while (it.hasNext()) {
			 Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
			 data.put(entry.getKey(), entry.getValue());
		 }
		 return data;
	 }
	 /**
	  * Groups the array by cAccId in the same way as saveBath, then reads a setting from the
	  * pda_setting dictionary and passes it to each numbered save-material-issue service method.
	  * The strings those methods return are joined into the response message.
	  */
	 @PostMapping(value = "/saveMaterialIssueDoc")
	 public Result saveMaterialIssueDoc(@RequestBody JSONArray json) {
		 Result result = new Result();
		 try {
			 if (json == null || json.size() <= 0) {
				 result.error500("未获取到正确的json");
			 } else {
				 //cAccId为101
				 List<Map<String, Object>> mapListOne = new ArrayList<>();
				 //cAccId为102
				 List<Map<String, Object>> mapListTwo = new ArrayList<>();
				 //cAccId为103
				 List<Map<String, Object>> mapListThree = new ArrayList<>();
				 for (int i = 0; i < json.size(); i++) {
					 JSONObject jsonObject = json.getJSONObject(i);
					 //得到cAccId
					 String cAccId = jsonObject.get("cAccId").toString();
					 Map<String, Object> map = updateMap(jsonObject);
					 if(cAccId.equals("101")){
						 mapListOne.add(map);
					 }else if(cAccId.equals("102")){
						 mapListTwo.add(map);
					 }else if(cAccId.equals("103")){
						 mapListThree.add(map);
					 }
				 }
				 //获取配置信息
				List<DictModel> ls = sysDictService.getDictItems("pda_setting");
				String isMaterialIssueDoc = "";
				if(ls ==null||ls.size()<=0){
					throw new RuntimeException("字典Code格式不正确！");
				}
				// The value of the item whose text is saveMaterialIssueDoc is used, and if several
				// items match, the last one wins. If none matches, an empty string is passed on.
				for (DictModel d : ls) {
					if(d.getText().equals("saveMaterialIssueDoc")){
						isMaterialIssueDoc = d.getValue();
					}
				}
				 // The strings returned by each group's service call are joined in group order
				 // 101, 102, 103.
				 String message = "";
				 if(mapListOne.size()>0){
					 //查询cAccId对应的账套
					 String caccId = sysDictService.queryDictTextByKey("cAccID", "1");
					 if(StringUtils.isBlank(caccId)){
						 result.error500("未获取到账套");
					 }
					 //执行保存
					 message += purchaseWarehousingService.saveMaterialIssueDocOne(mapListOne,caccId,isMaterialIssueDoc);
				 }
				 if(mapListTwo.size()>0){
					 //查询cAccId对应的账套
					 String caccId = sysDictService.queryDictTextByKey("cAccID", "2");
					 if(StringUtils.isBlank(caccId)){
						 result.error500("未获取到账套");
					 }
					 //执行保存
					 message += purchaseWarehousingService.saveMaterialIssueDocTwo(mapListTwo,caccId,isMaterialIssueDoc);
				 }
				 if(mapListThree.size()>0){
					 //查询cAccId对应的账套
					 String caccId = sysDictService.queryDictTextByKey("cAccID", "3");
					 if(StringUtils.isBlank(caccId)){
						 result.error500("未获取到账套");
					 }
					 //执行保存
					 message += purchaseWarehousingService.saveMaterialIssueDocThree(mapListThree,caccId,isMaterialIssueDoc);
				 }
				 // Success is set to true even when the services returned text; that text is then
				 // reported under the "错误信息：" prefix instead of "操作成功".
				 result.setSuccess(true);
				 if(StringUtils.isNotBlank(message)){
					 result.setMessage("错误信息："+message);
				 }else{
					 result.setMessage("操作成功");
				 }

			 }
		 } catch (Exception e) {
			 e.printStackTrace();
			 result.error500("操作失败："+e.getMessage());
		 }
		 return result;
	 }

 }
