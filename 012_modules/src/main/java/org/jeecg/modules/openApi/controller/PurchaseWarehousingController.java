/*
 * Exposes HTTP endpoints for purchase warehousing records: paging, single-record create, edit,
 * delete and lookup, and Excel import and export, each passing straight to the service or the base
 * controller. It also has two batch endpoints that take JSON arrays. Each element is copied into a
 * map by updateMap and sorted into one of three lists by its cAccId value. Each non-empty list
 * then gets its account key from the cAccID dictionary (items 1, 2 and 3) and goes to the matching
 * service method, always in the order 901, 902, 903. Exceptions inside the batch bodies become
 * error results instead of propagating.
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
@Api(tags="采购入库")
@RestController
@RequestMapping("/openApi/purchaseWarehousing")
public class PurchaseWarehousingController extends JeecgController<PurchaseWarehousing, IPurchaseWarehousingService> {
	private static final Logger log = LoggerFactory.getLogger(PurchaseWarehousingController.class);
	@Autowired
	private IPurchaseWarehousingService purchaseWarehousingService;

	/**
	 * Used by the batch endpoints to turn each account group into its stored account key and to
	 * read the pda_setting dictionary.
	 */
	@Autowired
	private ISysDictService sysDictService;
	
	/**
	 * 分页列表查询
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
		// Builds one query condition from the bound entity and the raw request parameter map,
		// which the service then pages.
		QueryWrapper<PurchaseWarehousing> queryWrapper = QueryGenerator.initQueryWrapper(purchaseWarehousing, req.getParameterMap());
		// A request without pageNo or pageSize gets page 1 with 10 rows, from the defaults above.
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
		// The record to update is chosen by the id carried in the request body.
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
		// ids is a comma-separated list, so "a1,b2" becomes ["a1","b2"]; the pieces are passed as
		// they are, with no trimming.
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
		// An unknown id gives an OK result with a null body, not an error.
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
      // Export and import are handled by the base controller for this entity class; "采购入库" is the
      // title passed to the export.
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
      return super.importExcel(request, response, PurchaseWarehousing.class);
  }

	/**
	 * 按帐套（901、902、903）分组保存入库单
	 * @return
	 */
    @PostMapping(value = "/saveBath")
    public Result saveBath(@RequestBody JSONArray json){
		Result result=new Result();
		// Set only when an element matched a known account, so it stays false when every cAccId is
		// unrecognised.
		boolean boo = false;
		try{
			if(json!=null && json.size()>0){
				List<Map<String,Object>> mapListOne =  new ArrayList<>();
				List<Map<String,Object>> mapListTwo =  new ArrayList<>();
				List<Map<String,Object>> mapListThree =  new ArrayList<>();
				for (int i = 0; i < json.size(); i++) {
					// Each element must carry cAccId; if it is absent, get returns null and
					// toString throws, which the catch below turns into an error500 result.
					JSONObject jsonObject = json.getJSONObject(i);
					//帐套ID
					String cAccId = jsonObject.get("cAccId").toString();
					//转换成map
					Map<String,Object> map = updateMap(jsonObject);
					// Only 901, 902 and 903 are routed; any other value is dropped without notice,
					// so an array with accounts 901 and 905 saves one record.
					if(cAccId.equals("901")){
						mapListOne.add(map);
						boo=true;
					}else if(cAccId.equals("902")){
						mapListTwo.add(map);
						boo=true;
					}else if(cAccId.equals("903")){
						mapListThree.add(map);
						boo=true;
					}
				}
				//帐套  901  保存
				if(mapListOne.size()>0){
					// Group 901 maps to item key 1 of the cAccID dictionary, and the stored text,
					// not 901, is what the service receives.
					String caccId = sysDictService.queryDictTextByKey("cAccID", "1");
					// Returning here skips the later groups; because groups run in order, a failed
					// lookup for 902 comes after 901 has already been saved.
					if(StringUtils.isBlank(caccId)){
						result.error500("未获取到账套");
						return result;
					}
					purchaseWarehousingService.savaOne(mapListOne,caccId);
				}
				//帐套  902  保存
				if(mapListTwo.size()>0){
					String caccId = sysDictService.queryDictTextByKey("cAccID", "2");
					if(StringUtils.isBlank(caccId)){
						result.error500("未获取到账套");
						return result;
					}
					purchaseWarehousingService.savaTwo(mapListTwo,caccId);
				}
				//帐套  903  保存
				if(mapListThree.size()>0 ){
					String caccId = sysDictService.queryDictTextByKey("cAccID", "3");
					if(StringUtils.isBlank(caccId)){
						result.error500("未获取到账套");
						return result;
					}
					purchaseWarehousingService.savaThree(mapListThree,caccId);
				}
				
				// Reached only when no element matched, so none of the save calls above ran.
				if(!boo) {
					result.setSuccess(false);
					result.success("检查账套号是否正确！");
					return result;
				}
				result.success("操作成功");
			}else{
				result.error500("为获取到正确的json");
			}
		}catch (Exception e){
			e.printStackTrace();
			// The message carries the exception text, which covers both service failures and an
			// element missing cAccId.
			result.error500("操作失败："+e.getMessage());
		}
		return result;
	}



	/**
	 * Copies the top-level entries of the JSON object into a new HashMap; values are put by
	 * reference, so nested objects or arrays stay shared with the request body.
	 */
	public Map<String,Object> updateMap(JSONObject jsonObject){
		Map<String,Object> data = new  HashMap<>();
		Iterator it = jsonObject.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,Object> entry = (Map.Entry) it.next();
			data.put(entry.getKey(),entry.getValue());
		}
		return data;
	}


	/**
	 * 保存领料单，按帐套（901、902、903）分组
	 * @return
	 */
	@PostMapping(value = "/saveMaterialIssueDoc")
	public Result saveMaterialIssueDoc(@RequestBody JSONArray json){
		Result result=new Result();
		boolean boo = false;
		try{
			if(json!=null && json.size()>0){
				List<Map<String,Object>> mapListOne =  new ArrayList<>();
				List<Map<String,Object>> mapListTwo =  new ArrayList<>();
				List<Map<String,Object>> mapListThree =  new ArrayList<>();
				for (int i = 0; i < json.size(); i++) {
					// Grouping works the same as in saveBath: elements without cAccId throw, and
					// unknown accounts are dropped.
					JSONObject jsonObject = json.getJSONObject(i);
					//帐套ID
					String cAccId = jsonObject.get("cAccId").toString();
					//转换成map
					Map<String,Object> map = updateMap(jsonObject);
					if(cAccId.equals("901")){
						mapListOne.add(map);
						boo=true;
					}else if(cAccId.equals("902")){
						mapListTwo.add(map);
						boo=true;
					}else if(cAccId.equals("903")){
						mapListThree.add(map);
						boo=true;
					}
				}
				//读取 pda_setting 字典中的领料单配置
				List<DictModel> ls =  sysDictService.getDictItems("pda_setting");
				// Stays empty when no pda_setting item has the text saveMaterialIssueDoc; if
				// several items match, the last one in the list wins.
				String isMaterialIssueDoc = "";
				// The dictionary is read before any group is saved, so an empty or missing
				// pda_setting aborts the whole request through the catch with nothing saved.
				if (ls == null || ls.size() <= 0) {
					throw new RuntimeException("字典Code格式不正确！");
				}else{
					for (DictModel d : ls) {
						if(d.getText().equals("saveMaterialIssueDoc")){
							isMaterialIssueDoc = d.getValue();
						}
					}
				}
				// Collects the text returned by the three service calls; any non-blank total is
				// shown as an error message, yet success is still set to true.
				String message = "";
				//帐套  901  保存
				if(mapListOne.size()>0){
					// Group 901 reads item key 1 of cAccID, as in saveBath; a blank value stops
					// the request before this group and any later group are saved.
					String caccId = sysDictService.queryDictTextByKey("cAccID", "1");
					if(StringUtils.isBlank(caccId)){
						result.error500("未获取到账套");
						return result;
					}
					// The returned texts are appended in the order 901, 902, 903 with no
					// separator, so two messages run together in one string.
					message += purchaseWarehousingService.saveMaterialIssueDocOne(mapListOne,caccId,isMaterialIssueDoc);
				}
				//帐套  902  保存
				if(mapListTwo.size()>0){
					String caccId = sysDictService.queryDictTextByKey("cAccID", "2");
					if(StringUtils.isBlank(caccId)){
						result.error500("未获取到账套");
						return result;
					}
					message += purchaseWarehousingService.saveMaterialIssueDocTwo(mapListTwo,caccId,isMaterialIssueDoc);
				}
				//帐套  903  保存
				if(mapListThree.size()>0){
					String caccId = sysDictService.queryDictTextByKey("cAccID", "3");
					if(StringUtils.isBlank(caccId)){
						result.error500("未获取到账套");
						return result;
					}
					message += purchaseWarehousingService.saveMaterialIssueDocThree(mapListThree,caccId,isMaterialIssueDoc);
				}

				// Reached only when no element matched, after the dictionary check has passed but
				// before any save.
				if(!boo) {
					result.setSuccess(false);
					result.success("检查账套号是否正确！");
					return result;
				}
				result.setSuccess(true);
				// With a blank message the caller sees "操作成功"; otherwise it sees the joined
				// service texts after the "错误信息：" prefix.
				if(StringUtils.isNotBlank(message)){
					result.setMessage("错误信息："+message);
				}else{
					result.setMessage("操作成功");
				}
			}else{
				// A null or empty array is rejected before any grouping or dictionary read.
				result.error500("未获取到正确的json");
			}
		}catch (Exception e){
			e.printStackTrace();
			result.error500("操作失败："+e.getMessage());
		}
		return result;
	}

}
