/*
 * Serves the REST endpoints for pre-assembled packing lists, a header record with item rows, by
 * turning request parameters into MyBatis-Plus query and update wrappers and handing them to the
 * header and item services. Two string flags on the header gate what may change: status "1" means
 * submitted and blocks deletion, while pushStatus "1" means pushed and blocks editing and
 * cancelling. Push endpoints first read two endpoint configuration rows from the data-plan
 * service. They then serialize service-built header VOs into a payload, post it through
 * InterfaceConnUtils and write the outcome back into pushStatus. Import, serial-number generation
 * and type conversion also delegate to the header service.
 */
package org.jeecg.modules.spapl.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDepositItem;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.openApi.entity.DxpDataPlan;
import org.jeecg.modules.openApi.service.IDxpDataPlanService;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingList;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingListItem;
import org.jeecg.modules.spapl.service.ISyPreAssembledPackingListItemService;
import org.jeecg.modules.spapl.service.ISyPreAssembledPackingListService;
import org.jeecg.modules.spapl.vo.PackingHeaderVo;
import org.jeecg.modules.spapl.vo.SyPreAssembledPackingListPage;
import org.jeecg.modules.spapl.vo.SyPreAssembledPackingListVo;
import org.jeecg.modules.system.util.InterfaceConnUtils;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ImportParams;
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
 * @Description: 预装箱单主表
 */
@Api(tags="预装箱单主表")
@RestController
@RequestMapping("/spapl/syPreAssembledPackingList")
public class SyPreAssembledPackingListController extends JeecgController<SyPreAssembledPackingList, ISyPreAssembledPackingListService> {
	 private static final  Logger log = LoggerFactory.getLogger(SyPreAssembledPackingListController.class);
	@Autowired
	private ISyPreAssembledPackingListService syPreAssembledPackingListService;
	 @Autowired
	 private ISyPreAssembledPackingListItemService syPreAssembledPackingListItemService;
	 /**
	  * Supplies the data-plan rows whose item IP and item URL are joined into the push and token
	  * addresses used by push and pushBatch.
	  */
	 @Autowired
	 private IDxpDataPlanService iDxpDataPlanService;
	
	 /**
	  * @Description: 预装箱单VO查询
	  */
	 @AutoLog(value = "预装箱单VO查询")
	 @ApiOperation(value="预装箱单VO查询", notes="预装箱单VO查询")
	 @GetMapping(value = "/list2")
	 public Result<IPage<SyPreAssembledPackingListVo>> queryPageList2(SyPreAssembledPackingListVo syPreAssembledPackingListVo,
														  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
														  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
														  String stratDate,
														  String endDate,
														  HttpServletRequest req) {
		 // Filters on del_flag "0" of alias a in every case, and adds each equality filter only
		 // when its value is non-empty, so an empty VO pages through all non-deleted rows.
		 QueryWrapper<SyPreAssembledPackingListVo> queryWrapper = new QueryWrapper<>();
		 queryWrapper.eq("a.del_flag","0");
		 if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getId())){
		 	queryWrapper.eq("a.id",syPreAssembledPackingListVo.getId());
		 }
		 if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getOrderNumber())){
		 	queryWrapper.eq("a.order_number",syPreAssembledPackingListVo.getOrderNumber());
		 }
		if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getDocumentNo())){
			queryWrapper.eq("a.document_No",syPreAssembledPackingListVo.getDocumentNo());
		}
		if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getItemNumber())){
			queryWrapper.eq("a.item_number",syPreAssembledPackingListVo.getItemNumber());
		}
		if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getProductName())){
			queryWrapper.eq("a.product_Name",syPreAssembledPackingListVo.getProductName());
		}
		if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getSmallPo())){
			queryWrapper.eq("b.small_Po",syPreAssembledPackingListVo.getSmallPo());
		}
		if(oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getDistributionPoint())){
			queryWrapper.eq("b.distribution_Point",syPreAssembledPackingListVo.getDistributionPoint());
		}
		// Both date bounds are inclusive on b.hod and are applied independently, so giving only
		// stratDate leaves the range open at the top.
		if(oConvertUtils.isNotEmpty(stratDate)){
			queryWrapper.ge("b.hod",stratDate);
		}
		if(oConvertUtils.isNotEmpty(endDate)){
			queryWrapper.le("b.hod",endDate);
		}
		// With the defaults this requests page 1 with 10 rows, so the first ten matching rows are
		// returned.
		Page<SyPreAssembledPackingListVo> page = new Page<SyPreAssembledPackingListVo>(pageNo, pageSize);
		 IPage<SyPreAssembledPackingListVo> pageList = syPreAssembledPackingListService.selectPage(page, queryWrapper);
		return Result.OK(pageList);
	}

	 /**
	  * @Description: 参照发运明细
	  */
	 @AutoLog(value = "参照发运明细")
	 @ApiOperation(value="参照发运明细", notes="参照发运明细")
	 @GetMapping(value = "/list3")
	 public Result<IPage<SyShippingDetailsVo>> queryPageList3(String documentNo,
															  String customer,
															  String distributionPoint,
															  String startDate,
															  String smallPo,
															  String endDate,
															  @RequestParam(name = "status", defaultValue = "y") String status,
															  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
															  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
															  HttpServletRequest req){
		 Result<IPage<SyShippingDetailsVo>> result = new Result<>();
		 // Builds filters for shipping-detail rows that packing lists can be created from, then
		 // pages them through the header service's queryShippingDetails.
		 QueryWrapper<SyShippingDetailsVo> queryWrapper = new QueryWrapper<>();
		 if(oConvertUtils.isNotEmpty(documentNo)){
		 	queryWrapper.eq("t.documentNo",documentNo);
		 }
		 if (oConvertUtils.isNotEmpty(customer)){
		 	// The nested and() keeps the OR between customer and customerAbbreviation inside
		 	// parentheses, so it cannot widen the other equality and date conditions joined to it.
		 	queryWrapper.and(w -> w.eq("t.customer",customer).or().
					eq("t.customerAbbreviation",customer));
		 }
		 if (oConvertUtils.isNotEmpty(distributionPoint)){
		 	queryWrapper.eq("t.distributionPoint",distributionPoint);
		 }
		 if (oConvertUtils.isNotEmpty(smallPo)){
		 	queryWrapper.eq("t.smallPo",smallPo);
		 }
		 if (oConvertUtils.isNotEmpty(startDate)){
		 	queryWrapper.ge("t.preDeliveryDate",startDate);
		 }
		 if (oConvertUtils.isNotEmpty(endDate)){
		 	queryWrapper.le("t.preDeliveryDate",endDate);
		 }
		 // status "n" keeps rows with excess_quantity of 0 or more, and any other value, including
		 // the default "y", keeps rows of -1 or less; for example, a row with excess -3 appears
		 // only when status is not "n".
		 if (oConvertUtils.isNotEmpty(status)){
		 	if (status.equals("n")){
		 		queryWrapper.ge("t.excess_quantity",0);
			}else {
		 		queryWrapper.le("t.excess_quantity",-1);
			}
		 }
		 Page<SyShippingDetailsVo> page = new Page<SyShippingDetailsVo>(pageNo, pageSize);
		 IPage<SyShippingDetailsVo> pageList = syPreAssembledPackingListService.queryShippingDetails(page, queryWrapper);
		 result.setSuccess(true);
		 result.setResult(pageList);
		 result.setMessage("查询成功");
		 return result;
	 }

	 /**
	  * @Description: 参照发运明细-通过主表id和groupId查询
	  * */
	 @AutoLog(value = "参照发运明细-通过主表id和groupId查询")
	 @ApiOperation(value="参照发运明细-通过主表id和groupId查询", notes="参照发运明细-通过主表id和groupId查询")
	 @GetMapping(value = "/queryShippingDetails")
	 public Result<SyPreAssembledPackingList> queryPageList4(@RequestParam(name = "id") String id, @RequestParam(name = "groupId") String groupId){
		 // Looks up one header by its id together with groupId through the service's
		 // queryPageList3; an empty result yields a failure reply with no data.
		 Result<SyPreAssembledPackingList> result = new Result<>();
		 if (oConvertUtils.isEmpty(id)){
		 	result.setSuccess(false);
		 	result.setMessage("未找到id");
		 }
		 if (oConvertUtils.isEmpty(groupId)){
		 	result.setSuccess(false);
		 	result.setMessage("未找到groupId");
		 }
		 SyPreAssembledPackingList syPreAssembledPackingList = syPreAssembledPackingListService.queryPageList3(id, groupId);
		 if (oConvertUtils.isEmpty(syPreAssembledPackingList)){
		 	result.setSuccess(false);
		 	result.setMessage("未查询到数据！");
		 	return result;
		 }
		 result.setSuccess(true);
		 result.setResult(syPreAssembledPackingList);
		 result.setMessage("查询成功！");
		 return result;
	 }

	/**
	  * @Description: 预装箱单主表-添加
	  */
	@AutoLog(value = "预装箱单主表-添加")
	@ApiOperation(value="预装箱单主表-添加", notes="预装箱单主表-添加")
	@PostMapping(value = "/add")
	public Result<SyPreAssembledPackingList> add(@RequestBody SyPreAssembledPackingList syPreAssembledPackingList) {
		Result<SyPreAssembledPackingList> result = new Result<>();
		try {
			// An empty itemNumber is the single check here, and it rejects the request before
			// anything is saved.
			if (oConvertUtils.isEmpty(syPreAssembledPackingList.getItemNumber())) {
				result.setMessage("请先填好信息再提交");
				result.setSuccess(false);
				return result;
			}
			// The reply carries the entity that saveMain2 returns rather than the request body.
			syPreAssembledPackingList = syPreAssembledPackingListService.saveMain2(syPreAssembledPackingList);
			result.setSuccess(true);
			result.setMessage("添加成功");
			result.setResult(syPreAssembledPackingList);
		}catch(Exception ex){
			ex.printStackTrace();
			log.error("添加失败："+ex.getMessage());
			result.error500("添加失败:"+ex.getMessage());
		}
		return result;
	}
	
	/**
	  * @Description: 预装箱单主表-编辑
	  */
	@AutoLog(value = "预装箱单主表-编辑")
	@ApiOperation(value="预装箱单主表-编辑", notes="预装箱单主表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<SyPreAssembledPackingList> edit(@RequestBody SyPreAssembledPackingList syPreAssembledPackingList) {
		 Result<SyPreAssembledPackingList> result = new Result<>();
		 try {
			 // Editing needs an id that exists and a header that has not been pushed; any
			 // exception is turned into a 500 reply carrying its message.
			 if (oConvertUtils.isEmpty(syPreAssembledPackingList.getId())) {
			 	result.setMessage("未找到id");
			 	result.setSuccess(false);
			 	return result;
			 }
			 SyPreAssembledPackingList stored = syPreAssembledPackingListService.getById(syPreAssembledPackingList.getId());
			 if (oConvertUtils.isEmpty(stored)) {
			 	result.setMessage("未找到对应数据");
			 	result.setSuccess(false);
			 	return result;
			 }
			 // A null pushStatus makes equals throw, and the catch block then answers with a 500
			 // error instead of a refusal message.
			 if (stored.getPushStatus().equals("1")) {
			 	result.setMessage("该单据已推送,不能修改!");
			 	result.setSuccess(false);
			 	return result;
			 }
			 // updateMain2 receives the request body, not the stored row, and the reply echoes
			 // that same body without reading it back.
			 syPreAssembledPackingListService.updateMain2(syPreAssembledPackingList);
			 result.setSuccess(true);
			 result.setMessage("修改成功");
			 result.setResult(syPreAssembledPackingList);
		 }catch (Exception ex) {
			 ex.printStackTrace();
			 log.error("修改失败："+ex.getMessage());
			 result.error500("修改失败:"+ex.getMessage());
		 }
		return result;
	}

	/**
	 * Pushes one header to the remote interface and records the outcome in its pushStatus: "1"
	 * when the reply code is "S" and "2" otherwise.
	 */
	@AutoLog(value = "预装箱单主表-推送")
	@ApiOperation(value="预装箱单主表-推送", notes="预装箱单主表-推送")
	@RequestMapping(value = "/push", method = RequestMethod.GET)
	public JSONObject push(@RequestParam(value = "id",required = true)String id) {
  		JSONObject result = new JSONObject();
  		List<PackingHeaderVo> list = new ArrayList<>();
  		try {
			if (oConvertUtils.isEmpty(id)) {
				log.warn("id为空值");
				return null;
			}
			QueryWrapper<DxpDataPlan> queryWrapper = new QueryWrapper<>();
			// Selects the rows with either plan code, and the ascending id order set below makes
			// the list positions used later predictable.
			queryWrapper.eq("code","senYu_YCY_local").or().eq("code","senYu_YCY_token");
			queryWrapper.orderBy(true, true, "id");
			Page<DxpDataPlan> page=new Page<DxpDataPlan>(1,10);
			IPage<DxpDataPlan> pageList = iDxpDataPlanService.page(page, queryWrapper);
			List<DxpDataPlan> resultList = pageList.getRecords();
			// pushData builds a single header VO; wrapping it in a list gives the payload the same
			// array shape that pushBatch sends.
			PackingHeaderVo vo = syPreAssembledPackingListService.pushData(id);
			list.add(vo);
			// 声明实例化Gson
			Gson userGson = new GsonBuilder().create();
			// Gson turns the fastjson tree into JSON text, so "payload" holds a string containing
			// the array rather than a nested JSON object.
			result.put("payload", userGson.toJson(JSONObject.toJSON(list)));
			log.info("JSON数据："+result);
			// The query sorts ascending by id, so the lower-id matching row supplies the push
			// address and the next one the token address. With fewer than two rows, get throws,
			// and the catch block marks the result as failed.
			String url=resultList.get(0).getItemIp()+resultList.get(0).getItemUrl();
			String tokenUrl=resultList.get(1).getItemIp()+resultList.get(1).getItemUrl();
			// In this case and for an empty id the endpoint returns null, so the HTTP response has
			// no JSON body.
			if (oConvertUtils.isEmpty(url) || oConvertUtils.isEmpty(tokenUrl)) {
				log.warn("缺少推送接口信息");
				return null;
			}
			InterfaceConnUtils interfaceConnUtils=new InterfaceConnUtils();
			// doPostToBearer receives the outgoing body, the push address, the token address and a
			// log label, and the code and message are read from the reply's "payload" object.
			JSONObject informationJson = interfaceConnUtils.doPostToBearer(result,url,tokenUrl,"发预装箱单接口-");
			JSONObject replyPayload = informationJson.getJSONObject("payload");
			String code=replyPayload.getString("code");
			String message=replyPayload.getString("message");
			SyPreAssembledPackingList syPreAssembledPackingList = syPreAssembledPackingListService.getById(id);
			// A reply without "payload" or "code" throws at this point and lands in the catch
			// block, so pushStatus stays unchanged.
			if(code.equals("S")){
				syPreAssembledPackingList.setPushStatus("1");
				System.out.println("推送过去了");
			}else{
				syPreAssembledPackingList.setPushStatus("2");
				System.out.println("失败原因:\t"+message);
				System.out.println("推送失败了");
			}
			syPreAssembledPackingListService.updateById(syPreAssembledPackingList);
		}catch (Exception ex) {
			ex.printStackTrace();
			log.error("推送失败："+ex.getMessage());
			result.put("success", "false");
			result.put("message", "推送失败:" + ex.getMessage());
		}
  		// On the normal path the caller receives the outgoing body with its payload; only the
  		// catch block adds "success" and "message" keys.
  		return result;
	}
	
	 /**
	  * Sends every header named in ids in one request, so the single reply decides the pushStatus
	  * of all of them together.
	  */
	 @AutoLog(value = "批量推送")
	 @ApiOperation(value="批量推送", notes="批量推送")
	 @RequestMapping(value = "/pushBatch", method = RequestMethod.GET)
	 public JSONObject pushBatch(@RequestParam(value = "id",required = true)String[] ids) {
		 JSONObject result = new JSONObject();
		 List<PackingHeaderVo> list = new ArrayList<>();
		 try {
			 if (oConvertUtils.isEmpty(ids)) {
				 log.warn("id为空");
				 return null;
			 }
			 QueryWrapper<DxpDataPlan> queryWrapper = new QueryWrapper<>();
			 queryWrapper.eq("code","senYu_YCY_local").or().eq("code","senYu_YCY_token");
			 queryWrapper.orderBy(true, true, "id");
			 Page<DxpDataPlan> page=new Page<>(1,10);
			 IPage<DxpDataPlan> pageList = iDxpDataPlanService.page(page, queryWrapper);
			 List<DxpDataPlan> resultList = pageList.getRecords();
			 list = syPreAssembledPackingListService.pushDataBatch(ids);
			 System.out.println("list的长度:\t" + list.size());
			 list.forEach(System.out::println);
			 // 声明实例化Gson
			 Gson userGson = new GsonBuilder().create();
			 result.put("payload", userGson.toJson(JSONObject.toJSON(list)));
			 log.info("JSON数据：" + result);
			 // The address rows are read by position, in the same id order as in push.
			 String url=resultList.get(0).getItemIp()+resultList.get(0).getItemUrl();
			 String tokenUrl=resultList.get(1).getItemIp()+resultList.get(1).getItemUrl();
			 if (oConvertUtils.isEmpty(url) || oConvertUtils.isEmpty(tokenUrl)) {
				 log.warn("缺少推送接口信息");
				 return null;
			 }
			 InterfaceConnUtils interfaceConnUtils = new InterfaceConnUtils();
			 JSONObject informationJson = interfaceConnUtils.doPostToBearer(result,url,tokenUrl,"发预装箱单接口-");
			 JSONObject replyPayload = informationJson.getJSONObject("payload");
			 String code = replyPayload.getString("code");
			 String message = replyPayload.getString("message");
			 // A single update statement writes the same pushStatus to every id in the array.
			 UpdateWrapper<SyPreAssembledPackingList> statusUpdate = new UpdateWrapper<>();
			 if (code.equals("S")) {
			 	statusUpdate.set("push_Status","1");
			 	statusUpdate.in(" id",ids);
				 System.out.println("推送过去了");
			 } else {
			 	statusUpdate.set("push_Status", "2");
			 	statusUpdate.in(" id",ids);
				 System.out.println("推送失败了");
			 }
			 syPreAssembledPackingListService.update(statusUpdate);
		 } catch (Exception ex) {
			 ex.printStackTrace();
			 log.error("推送失败：" + ex.getMessage());
			 result.put("success", "false");
			 result.put("message", "推送失败:" + ex.getMessage());
		 }
		 return result;
	 }

	/**
	 * Marks a header as submitted by setting status to "1", whatever its current status or
	 * pushStatus is.
	 */
	@AutoLog(value = "预装箱单主表-提交")
	@ApiOperation(value="预装箱单主表-提交", notes="预装箱单主表-提交")
	@RequestMapping(value = "/submit", method = RequestMethod.GET)
	public Result<SyPreAssembledPackingList> submit(@RequestParam(value = "id",required = true)String id) {
		Result<SyPreAssembledPackingList> result = new Result<>();
		try {
			if (oConvertUtils.isEmpty(id)) {
				result.setMessage("未获取到id!");
				result.setSuccess(false);
				return result;
			}
			SyPreAssembledPackingList stored = syPreAssembledPackingListService.getById(id);
			if (oConvertUtils.isEmpty(stored)) {
				result.setMessage("未找到该数据!");
				result.setSuccess(false);
				return result;
			}
			// 将提交状态修改为已提交
			stored.setStatus("1");
			// The success message and the result are filled only when updateById reports true;
			// otherwise the reply keeps its default fields.
			boolean updated = syPreAssembledPackingListService.updateById(stored);
			if (updated) {
				result.setMessage("提交成功!");
				result.setSuccess(true);
				result.setResult(stored);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error("提交失败：" + ex.getMessage());
			result.error500("提交失败:" + ex.getMessage());
		}
		return result;
	}

	/**
	 * Hands the whole id array to the service, which returns a text verdict instead of a boolean.
	 */
	@AutoLog(value = "批量提交")
	@ApiOperation(value="批量提交", notes="批量提交")
	@RequestMapping(value = "/submitBatch", method = RequestMethod.GET)
	public Result<?> submitBatch(@RequestParam(value = "id",required = true)String[] ids) {
		Result<?> result = new Result<>();
		try {
			if (oConvertUtils.isEmpty(ids)) {
				result.setMessage("未获取到任何id!");
				result.setSuccess(false);
				return result;
			}
			String message = syPreAssembledPackingListService.submitBatch(ids);
			// Success requires the exact text "提交成功"; any other text from the service is passed
			// back as the failure message.
			if (!message.equals("提交成功")) {
				result.setSuccess(false);
				result.setMessage(message);
				return result;
			}

			result.setMessage("提交成功!");
			result.setSuccess(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error("提交失败：" + ex.getMessage());
			result.error500("提交失败:" + ex.getMessage());
		}
		return result;
	}

	/**
	 * Returns a submitted header to status "0" unless it has been pushed or is referenced
	 * downstream.
	 */
	@AutoLog(value = "预装箱单主表-取消提交")
	@ApiOperation(value="预装箱单主表-取消提交", notes="预装箱单主表-取消提交")
	@RequestMapping(value = "/cancelSubmit", method = RequestMethod.GET)
	public Result<SyPreAssembledPackingList> cancelSubmit(@RequestParam(value = "id",required = true)String id) {
		Result<SyPreAssembledPackingList> result = new Result<>();
		try {
			if (oConvertUtils.isEmpty(id)) {
				result.setMessage("未获取到id!");
				result.setSuccess(false);
				return result;
			}
			SyPreAssembledPackingList stored = syPreAssembledPackingListService.getById(id);
			if (oConvertUtils.isEmpty(stored)) {
				result.setMessage("未找到该数据!");
				result.setSuccess(false);
				return result;
			}
			// isReference values of 1 or below still allow cancelling; for example, 2 blocks it,
			// and so does a pushStatus of "1".
			if (stored.getPushStatus().equals("1") || stored.getIsReference() > 1) {
				result.setMessage("已推送云工厂或已被下游参照!");
				result.setSuccess(false);
				return result;
			}
			stored.setStatus("0");
			boolean updated = syPreAssembledPackingListService.updateById(stored);
			if (updated) {
				result.setMessage("已取消提交!");
				result.setSuccess(true);
				result.setResult(stored);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error("取消提交失败：" + ex.getMessage());
			result.error500("取消提交失败:" + ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Deletes one header through delMain unless its status is "1"; a null status throws and
	 * becomes a 500 reply.
	 */
	@AutoLog(value = "预装箱单主表-通过id删除")
	@ApiOperation(value="预装箱单主表-通过id删除", notes="预装箱单主表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<Integer> delete(@RequestParam(name="id",required=true) String id) {
		Result<Integer> result = new Result<>();
		try {
			if (oConvertUtils.isEmpty(id)) {
				result.setMessage("未获取到id！");
				result.setSuccess(false);
				return result;
			}
			SyPreAssembledPackingList stored = syPreAssembledPackingListService.getById(id);
			if (oConvertUtils.isEmpty(stored)) {
				result.setMessage("未找到该数据！");
				result.setSuccess(false);
				return result;
			}
			if (stored.getStatus().equals("1")) {
				result.setMessage("该单据已提交,不能删除！");
				result.setSuccess(false);
				return result;
			}
			// The affected row count is returned; when it is 0 the reply keeps its default fields.
			int row = syPreAssembledPackingListService.delMain(id);
			if (row > 0) {
				result.setResult(row);
				result.setMessage("删除成功！");
				result.setSuccess(true);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
			log.error("删除失败："+ex.getMessage());
			result.error500("删除失败:"+ex.getMessage());
		}
		return result;
	}
	
	@AutoLog(value = "预装箱单主表-批量删除")
	@ApiOperation(value="预装箱单主表-批量删除", notes="预装箱单主表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<Integer> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		Result<Integer> result = new Result<>();
		// A comma-separated parameter such as "a,b" becomes the list [a, b], and that list is used
		// both for the checks and for the delete.
		List<String> strIds = Arrays.asList(ids.split(","));
		try {
			if (oConvertUtils.isEmpty(ids)) {
				result.setMessage("未获取到id的信息！");
				result.setSuccess(false);
				return result;
			}
			// Every id is checked before anything is deleted, so one missing or submitted header
			// aborts the whole batch with no rows removed.
			for(String id : strIds) {
				SyPreAssembledPackingList syPreAssembledPackingList = syPreAssembledPackingListService.getById(id);
				if (oConvertUtils.isEmpty(syPreAssembledPackingList)) {
					result.setMessage("未找到该数据！");
					result.setSuccess(false);
					return result;
				}
				if (syPreAssembledPackingList.getStatus().equals("1")) {
					result.setMessage("已提交过的单据,不能删除！");
					result.setSuccess(false);
					return result;
				}

			}
			// All ids are removed in one delBatchMain call, and its row count is reported back.
			int row = syPreAssembledPackingListService.delBatchMain(strIds);
			if (row > 0) {
				result.setResult(row);
				result.setSuccess(true);
				result.setMessage("批量删除成功!");
			}
		}catch (Exception ex) {
			ex.printStackTrace();
			log.error("批量删除失败："+ex.getMessage());
			result.error500("批量删除失败:"+ex.getMessage());
		}
		return result;
	}
	
	/**
	  * @Description: 预装箱单主表-通过id查询
	  */
	@AutoLog(value = "预装箱单主表-通过id查询")
	@ApiOperation(value="预装箱单主表-通过id查询", notes="预装箱单主表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<SyPreAssembledPackingList> queryById(@RequestParam(name="id",required=true) String id) {
		// Loads one non-deleted header and attaches its item rows fetched through the item service
		// by main id.
		Result<SyPreAssembledPackingList> result = new Result<>();
		if (oConvertUtils.isEmpty(id)) {
			result.setSuccess(false);
			result.setMessage("未获取到id的信息");
		}
		QueryWrapper<SyPreAssembledPackingList> queryWrapper = new QueryWrapper<>();
		// del_flag is matched as 0 here, so a deleted header is not returned even when the id
		// matches.
		queryWrapper.eq("id", id).eq("del_flag",0);
		SyPreAssembledPackingList preAssembledPackingList = syPreAssembledPackingListService.queryById(queryWrapper);
		// 通过预装箱单id查询子表信息
		List<SyPreAssembledPackingListItem> spaplItems = syPreAssembledPackingListItemService.selectByMainId(id);
		List<JSONObject> jsonObjectList = new ArrayList<>();
		// Items are set only when at least one exists; with none, the header's item list is left
		// as the service loaded it.
		if (spaplItems.size() > 0) {
			preAssembledPackingList.setSyPreAssembledPackingListItemList(spaplItems);
		}
		result.setMessage("查询成功！");
		result.setSuccess(true);
		result.setResult(preAssembledPackingList);
		return result;
	}

    /**
    * 导出excel
    *
    * @param request
    * @param syPreAssembledPackingList
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SyPreAssembledPackingList syPreAssembledPackingList) throws Exception {
		return null;
    }

    /**
     * Imports headers with their items from uploaded Excel files, reading each sheet row into a
     * page VO and saving it as a header.
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
		for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
			MultipartFile file = entity.getValue();
			ImportParams params = new ImportParams();
			// The first two rows are treated as titles and the next one as the column header, so
			// data starts on the fourth row.
			params.setTitleRows(2);
			params.setHeadRows(1);
			params.setNeedSave(true);
			try {
				List<SyPreAssembledPackingListPage> list = ExcelImportUtil.importExcel(file.getInputStream(), SyPreAssembledPackingListPage.class, params);
				for (SyPreAssembledPackingListPage page : list) {
					SyPreAssembledPackingList po = new SyPreAssembledPackingList();
					BeanUtils.copyProperties(page, po);
					po.setSyPreAssembledPackingListItemList(page.getSyPreAssembledPackingListItemList());
					// Each row is saved with its item list through saveMain2, the same path used
					// by add.
					syPreAssembledPackingListService.saveMain2(po);
				}
				// Both this return and the one in the catch block leave the loop, so only the
				// first file in the map is read.
				return Result.OK("文件导入成功！数据行数:" + list.size());
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return Result.error("文件导入失败:" + e.getMessage());
			} finally {
				try {
					file.getInputStream().close();
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		// Reached only when the request carries no files.
		return Result.OK("文件导入失败！");
    }

    /**
     * Builds the next document number from today's date and the count of headers created today.
     */
    @AutoLog(value = "流水号")
	@ApiOperation(value="流水号", notes="流水号")
	@GetMapping(value = "/liushuihao")
	public String table(){
		SimpleDateFormat sf = new SimpleDateFormat("yyMMdd");
		QueryWrapper<SyPreAssembledPackingList> queryWrapperCount = new QueryWrapper<>();
		// Matches rows whose create_time text contains today's date in yyyy-MM-dd form.
		queryWrapperCount.like("create_time",new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
		// Counts today's rows, adds one and left-pads the result with zeros to six characters in
		// the id column; for example, 4 rows today give "000005".
		queryWrapperCount.select("lpad(count(0)+1,6,0) as id");
		// The number is "YCY", then the yyMMdd date, then the padded count, so with 4 rows already
		// created today it ends in "000005".
		return "YCY"+ sf.format(System.currentTimeMillis()) + syPreAssembledPackingListService.getOne(queryWrapperCount).getId();//当前日期-单据类型-流水号
	}

	 @AutoLog(value = "给所有的数据添加客户简称")
	 @ApiOperation(value = "给所有的数据添加客户简称", notes = "给所有的数据添加客户简称")
	 @GetMapping(value = "/updateShipping")
	 public String updateShipping() {
		// The reply is the literal text "true" once the service call returns without throwing.
		syPreAssembledPackingListService.updateShipping();
		return "true";
	}

	@AutoLog(value = "类型转化")
	@ApiOperation(value="类型转化", notes="类型转化")
	@RequestMapping(value = "/typeConversion", method = RequestMethod.POST)
	public SyLetterDepositItem typeConversion(@RequestBody SyPreAssembledPackingListItem syPreAssembledPackingListItem) {
		// Delegates the conversion of one packing-list item into a letter-deposit item entirely to
		// the header service.
		return syPreAssembledPackingListService.typeConversion(syPreAssembledPackingListItem);
	}
}
