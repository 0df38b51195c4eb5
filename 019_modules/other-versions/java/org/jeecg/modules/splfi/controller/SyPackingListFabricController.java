/*
 * REST endpoints for fabric and accessory packing lists, built on two injected services. The paged
 * list and the shipping-detail lookup turn request values into MyBatis-Plus QueryWrapper
 * conditions and hand them to the header service. A client can turn selected shipping-detail ids
 * into a pre-filled packing list, then save it with add or change it with edit, each of which
 * passes the header and its items to the service in one call. Submit and cancelSubmit only flip
 * the header status between "1" and "0", and both need an existing id. Excel export and import
 * carry each header together with its nested item list.
 */
package org.jeecg.modules.splfi.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.splfi.entity.SyPackingListFabric;
import org.jeecg.modules.splfi.entity.SyPackingListFabricItem;
import org.jeecg.modules.splfi.service.ISyPackingListFabricItemService;
import org.jeecg.modules.splfi.service.ISyPackingListFabricService;
import org.jeecg.modules.splfi.vo.SyPackingListFabricPage;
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
 * @Description: 装箱单-面辅料
 */
@Api(tags="装箱单-面辅料")
@RestController
@RequestMapping("/splfi/syPackingListFabric")
/**
 * 装箱单-面辅料的Controller
 */
public class SyPackingListFabricController  {
	/**
	 * Written to only by the import failure path, which logs the exception before returning its
	 * message.
	 */
	private static final Logger log = LoggerFactory.getLogger(SyPackingListFabricController.class);

	/**
	 * Header service, used by every endpoint for queries, saves, status updates and deletes.
	 */
	@Autowired
	/**
	 * 装箱单-面辅料的Service
	 */
	private ISyPackingListFabricService syPackingListFabricService;
	 /**
	  * Item service, used only by the export to load each header's items by its id.
	  */
	 @Autowired /**装箱单-面辅料明细的Service*/
	 private ISyPackingListFabricItemService syPackingListFabricItemService;
	
	/**
	 * 分页列表查询
	 *
	 * @param syPackingListFabric
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog("装箱单-面辅料-分页列表查询")
	@ApiOperation(value="装箱单-面辅料-分页列表查询", notes="装箱单-面辅料-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<SyPackingListFabric>> queryPageList(SyPackingListFabric syPackingListFabric,
								   						@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
										 		  		@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   					   	HttpServletRequest req) {
		Result<IPage<SyPackingListFabric>> result = new Result<>();
		// 把订单号等数据从关于别名查询的数据中分离出来
		 String orderNumber = syPackingListFabric.getOrderNumber();
		 String containerNumber = syPackingListFabric.getContainerNumber();
		 // Both values are cleared before QueryGenerator runs so it adds no condition of its own
		 // on them. They are re-added below with the "a." alias prefix that the query behind
		 // selectPage expects.
		 syPackingListFabric.setOrderNumber(null);
		 syPackingListFabric.setContainerNumber(null);
		 LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		 System.out.println("sysUser的数据为:\t" + sysUser);
		// QueryGenerator builds conditions from the remaining non-null entity fields and from the
		// raw request parameter map.
		QueryWrapper<SyPackingListFabric> queryWrapper = QueryGenerator.initQueryWrapper(syPackingListFabric, req.getParameterMap());
		if(oConvertUtils.isNotEmpty(orderNumber)){
			queryWrapper.eq("a.order_number",orderNumber);
		}
		if(oConvertUtils.isNotEmpty(containerNumber)) {
			queryWrapper.eq("a.container_Number", containerNumber);
		}
		 // Only rows whose del_flag is "0" are listed, so deleted rows drop out of the page.
		 queryWrapper.eq("a.del_flag","0");
		 // Pages are 1-based and default to 10 rows. For example, pageNo=2 and pageSize=10 asks
		 // for rows 11 to 20 of the filtered result.
		 Page<SyPackingListFabric> page = new Page<SyPackingListFabric>(pageNo, pageSize);
		 IPage<SyPackingListFabric> pageList = syPackingListFabricService.selectPage(page, queryWrapper);
		 return Result.OK(pageList);
	}
	 /**
	  * 参照发运明细
	  *
	  * @return
	  */
	 @AutoLog("参照发运明细")
	 @ApiOperation(value="参照发运明细", notes="参照发运明细")
	 @GetMapping(value = "/getShippingDetails")
	 public Result<IPage<SyShippingDetailsVo>> getShippingDetails(String documentNo,String customer,String distributionPoint,String startDate,
			 	  String smallPo,String garmentFactory,String endDate,
			 	  @RequestParam(name="status",defaultValue="y") String status,
                  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
				  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
				  HttpServletRequest req) {
		 Result<IPage<SyShippingDetailsVo>> result = new Result<>();
		 // Conditions are built by hand with the "t." alias and passed to the service's
		 // shipping-details query, and each filter is added only when its parameter is non-empty.
		 QueryWrapper<SyShippingDetailsVo> queryWrapper=new QueryWrapper<>();
		 if(oConvertUtils.isNotEmpty(documentNo)){
			 queryWrapper.eq("t.documentNo",documentNo);
		 }
		 // For example, customer=ABC matches rows whose customer or customerAbbreviation equals
		 // ABC, while the other filters still apply with AND.
		 if(oConvertUtils.isNotEmpty(customer)){
			 // mybatis-plus每个条件之间默认使用and拼接，or条件需放在括号内
			 queryWrapper.and(wrapper -> wrapper.eq("t.customer",customer).or().eq("t.customerAbbreviation",customer));
		 }
		 if(oConvertUtils.isNotEmpty(distributionPoint)){
			 queryWrapper.eq("t.distributionPoint",distributionPoint);
		 }
		 if(oConvertUtils.isNotEmpty(smallPo)){
			 queryWrapper.eq("t.smallPo",smallPo);
		 }
		 if(oConvertUtils.isNotEmpty(garmentFactory)){
			 queryWrapper.eq("t.garmentFactory",garmentFactory);
		 }
		 // The date range is inclusive at both ends, and the strings are passed to the query
		 // unchanged. For example, startDate and endDate set to the same day keep only rows whose
		 // preDeliveryDate matches that value.
		 if(oConvertUtils.isNotEmpty(startDate)){
			 queryWrapper.ge("t.preDeliveryDate",startDate);
		 }
		 if(oConvertUtils.isNotEmpty(endDate)){
			 queryWrapper.le("t.preDeliveryDate",endDate);
		 }
		 // status defaults to "y". Only "n" selects rows with excess_quantity >= 0, and any other
		 // value selects rows with excess_quantity <= -1, so a row with excess 0 appears only
		 // under "n".
		 if(oConvertUtils.isNotEmpty(status)){
			 if(status.equals("n")){
				 queryWrapper.ge("t.excess_quantity",0);
			 }else{
				 queryWrapper.le("t.excess_quantity",-1);
			 }
		 }
		 Page<SyShippingDetailsVo> page = new Page<SyShippingDetailsVo>(pageNo, pageSize);
		 IPage<SyShippingDetailsVo> pageList = syPackingListFabricService.queryShippingDetails(page, queryWrapper);
		 result.setSuccess(true);
		 result.setResult(pageList);
		 result.setMessage("查询成功");
		 return result;
	 }
	 /**
	  * 提供发运明细id获取数据
	  *
	  * @return
	  */
	 @AutoLog("提供发运明细id获取数据")
	 @ApiOperation(value="提供发运明细id获取数据", notes="提供发运明细id获取数据")
	 @GetMapping(value = "/getShippingDetailId")
	 public Result<SyPackingListFabric> getSyShippingDetailsData(String [] ids, String [] groupIds) throws ParseException {
		 Result<SyPackingListFabric> result = new Result<>();
		 // Both arrays are required. ids is checked first, so a request missing both gets only the
		 // ids message.
		 if(oConvertUtils.isEmpty(ids)){
			 result.setMessage("id不能为空");
			 result.setSuccess(false);
			 return result;
		 }
		 System.out.println("数组长度" + ids.length);
		 if(oConvertUtils.isEmpty(groupIds)){
			 result.setMessage("分组id不能为空");
			 result.setSuccess(false);
			 return result;
		 }
		 System.out.println("分组id长度"+ groupIds.length);

		 // The service builds one packing-list object from the selected shipping-detail ids and
		 // group ids. The caller receives it to fill the add form and nothing is saved here.
		 SyPackingListFabric syPackingListFabric = syPackingListFabricService.getSyShippingDetailsData(ids,groupIds);
		 syPackingListFabric.setPreparedBy("admin");
		 result.setResult(syPackingListFabric);
		 result.setSuccess(true);
		 result.setMessage("成功");
		 return result;
	 }


	/**
	   *   添加
	 * @param syPackingListFabric
	 * @return
	 */
	@AutoLog("装箱单-面辅料-添加")
	 @ApiOperation(value="装箱单-面辅料-添加", notes="装箱单-面辅料-添加")
	 @PostMapping(value = "/add")
	 public Result<SyPackingListFabric> add(@RequestBody SyPackingListFabric syPackingListFabric) {
		 Result<SyPackingListFabric> result = new Result<>();
		 // saveMain receives the whole request body, and the same object is returned as the
		 // result.
		 if(oConvertUtils.isEmpty(syPackingListFabric)){
			 result.setSuccess(false);
			 result.setMessage("请填写信息再提交");
			 result.setResult(null);
			 return result;
		 }
		 syPackingListFabricService.saveMain(syPackingListFabric);
		 result.setSuccess(true);
		 result.setMessage("添加成功");
		 result.setResult(syPackingListFabric);
		 return result;
	 }
	/**
	 * 装箱单面辅料-提交
	 *
	 * @param id
	 * @return
	 */
	 @AutoLog("装箱单-面辅料-提交")
	@ApiOperation(value="装箱单-面辅料-提交", notes="装箱单-面辅料-提交")
	@GetMapping(value = "/submit")
	public Result<SyPackingListFabric> submit(String id) {
		// Submit only writes status "1" back through updateById, and cancelSubmit below writes "0"
		// in the same way. The other fields are saved as read from the database.
		Result<SyPackingListFabric> result = new Result<>();
		//判断id值是否为空
		if (oConvertUtils.isEmpty(id)) {
			result.setSuccess(false);
			result.setMessage("id为空");
			return result;  // 返回错误响应
		}
		//准备通过id获取在数据库里的数据
		SyPackingListFabric syPackingListFabric = syPackingListFabricService.getById(id);
		//判断值是否为空
		if (syPackingListFabric == null) {
			result.setSuccess(false);
			result.setMessage("数据库未找到该信息");
			return result;  // 返回错误响应
		}
		//修改了status的值
		syPackingListFabric.setStatus("1");
		//调用mybatis-plus提供的更新数据的方法将信息更新到数据库中
		syPackingListFabricService.updateById(syPackingListFabric);

		result.setSuccess(true);
		result.setMessage("成功提交");
		result.setResult(syPackingListFabric);
		return result;
	}
	 /**
	  * 装箱单面辅料-取消提交
	  *
	  * @param id
	  * @return
	  */
	 @AutoLog("装箱单-面辅料-取消提交")
	 @ApiOperation(value="装箱单-面辅料-取消提交", notes="装箱单-面辅料-取消提交")
	 @GetMapping(value = "/cancelSubmit")
	 public Result<SyPackingListFabric> cancelSubmit(String id) {
		 Result<SyPackingListFabric> result = new Result<>();
		 //判断id值是否为空
		 if (oConvertUtils.isEmpty(id)) {
			 result.setSuccess(false);
			 result.setMessage("id为空");
			 return result;  // 返回错误响应
		 }
		 //准备通过id获取在数据库里的数据
		 SyPackingListFabric syPackingListFabric = syPackingListFabricService.getById(id);
		 //判断值是否为空
		 if (syPackingListFabric == null) {
			 result.setSuccess(false);
			 result.setMessage("数据库未找到该信息");
			 return result;  // 返回错误响应
		 }
		 //修改了status的值
		 syPackingListFabric.setStatus("0");
		 //调用mybatis-plus提供的更新数据的方法将信息更新到数据库中
		 syPackingListFabricService.updateById(syPackingListFabric);

		 result.setSuccess(true);
		 result.setMessage("已取消提交");
		 result.setResult(syPackingListFabric);
		 return result;
	 }
	/**
	 * 编辑
	 *
	 * @param syPackingListFabric
	 * @return
	 */
	 @AutoLog("装箱单-面辅料-编辑")
	@ApiOperation(value="装箱单-面辅料-编辑", notes="装箱单-面辅料-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<?> edit(@RequestBody SyPackingListFabric syPackingListFabric) {
		Result<SyPackingListFabric> result = new Result<>();
		if(oConvertUtils.isEmpty(syPackingListFabric)){
			result.setSuccess(false);
			result.setMessage("请填写信息再提交");
			result.setResult(null);
			return result;
		}

		// The item list is read from the same body as the header, so the client sends the header
		// and its items together in one request.
		syPackingListFabricService.updateMain(syPackingListFabric, syPackingListFabric.getSyPackingListFabricItem());
		result.setSuccess(true);
		result.setMessage("编辑成功");
		result.setResult(syPackingListFabric);
		return result;
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	 @AutoLog("装箱单-面辅料-通过id删除")
	@ApiOperation(value="装箱单-面辅料-通过id删除", notes="装箱单-面辅料-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// No existence check is made here, so the response reports success unless delMain throws.
		syPackingListFabricService.delMain(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog("装箱单-面辅料-批量删除")
	@ApiOperation(value="装箱单-面辅料-批量删除", notes="装箱单-面辅料-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated string. For example, "a,b" becomes the list [a, b]. Java's
		// split drops trailing empty parts but keeps inner ones, so "a,,b" becomes [a, "", b].
		this.syPackingListFabricService.delBatchMain(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("装箱单-面辅料-通过id查询")
	@ApiOperation(value="装箱单-面辅料-通过id查询", notes="装箱单-面辅料-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<SyPackingListFabric> queryById(@RequestParam(name="id",required=true) String id) {
		Result<SyPackingListFabric> result = new Result<>();
		// 判断id值是否为空
		if (oConvertUtils.isEmpty(id)) {
			result.setSuccess(false);
			result.setMessage("id为空");
			return result;
		}
		// The header comes from the service's selectById, and the response reports success even
		// when that returns null.
		SyPackingListFabric syPackingListFabric = syPackingListFabricService.selectById(id);
		result.setSuccess(true);
		result.setMessage("查询成功");
		result.setResult(syPackingListFabric);
		return result;
	}

    /**
    * 导出excel
    *
    * @param request
    * @param syPackingListFabric
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SyPackingListFabric syPackingListFabric) {
        //Step.1 组装查询条件
        QueryWrapper<SyPackingListFabric> queryWrapper = QueryGenerator.initQueryWrapper(syPackingListFabric, request.getParameterMap());
        // The logged-in user's real name goes into the sheet's second title line.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        //Step.2 获取导出数据
        List<SyPackingListFabricPage> pageList = new ArrayList<SyPackingListFabricPage>();
        // Every row the generated wrapper matches is exported, with no paging.
        List<SyPackingListFabric> syPackingListFabricList = syPackingListFabricService.list(queryWrapper);

        for (SyPackingListFabric temp : syPackingListFabricList) {
            SyPackingListFabricPage vo = new SyPackingListFabricPage();
            BeanUtils.copyProperties(temp, vo);
            // Items are loaded with one query per header and attached as a nested list, which the
            // export entity class lays out under its header row.
            List<SyPackingListFabricItem> syPackingListFabricItemList = syPackingListFabricItemService.selectByMainId(temp.getId());
            vo.setSyPackingListFabricItemList(syPackingListFabricItemList);
            pageList.add(vo);
        }

        //Step.3 AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        // JeecgEntityExcelView reads these four model keys: the download name, the entity class,
        // the title settings and the rows.
        mv.addObject("fileName", "装箱单面料");
        mv.addObject("entity", SyPackingListFabricPage.class);
        mv.addObject("params", new ExportParams("装箱单面料数据", "导出人:" + sysUser.getRealname(), "面料装箱单"));
        mv.addObject("data", pageList);
        return mv;
    }

    /**
    * 导入功能
    *
    * @return
    */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The cast requires a multipart request, so a plain form post fails here with a
        // ClassCastException.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        Iterator<Map.Entry<String, MultipartFile>> iterator = fileMap.entrySet().iterator();
        // 只处理第一个上传文件
        if (iterator.hasNext()) {
            Map.Entry<String, MultipartFile> entity = iterator.next();
            // 获取上传文件对象
            MultipartFile file = entity.getValue();
            ImportParams params = new ImportParams();
            // Two title rows and one header row are skipped, the same layout the export writes
            // with its title and second-title lines.
            params.setTitleRows(2);
            params.setHeadRows(1);
            params.setNeedSave(true);
            try {
                List<SyPackingListFabricPage> list = ExcelImportUtil.importExcel(file.getInputStream(), SyPackingListFabricPage.class, params);
                // Rows are saved one at a time as read. An exception stops the loop, and the catch
                // returns its message, so rows saved before it are not reported.
                for (SyPackingListFabricPage page : list) {
                    SyPackingListFabric po = new SyPackingListFabric();
                    BeanUtils.copyProperties(page, po);
                    // BeanUtils copies only properties with matching names. The item list is named
                    // differently on the two classes, so it is set by hand, and only when the row
                    // has one.
                    if (page.getSyPackingListFabricItemList() != null) {
                        po.setSyPackingListFabricItem(page.getSyPackingListFabricItemList());
                    }
                    syPackingListFabricService.saveMain(po);
                }
                // The reported count is the number of header rows parsed, not the number of item
                // rows.
                return Result.OK("文件导入成功！数据行数:" + list.size());
            } catch (Exception e) {
                log.error(e.getMessage(),e);
                return Result.error("文件导入失败:"+e.getMessage());
            } finally {
                try {
                    file.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the request has no uploaded file.
        return Result.OK("文件导入失败！");
    }

}
