/*
 * Serves the goods table over REST under /mall/goods, offering the same CRUD, lookup, export and
 * import set as the other mall controllers. It adds a shareable listing that joins each goods row
 * with its products. That listing first loads every product that is not deleted and has a salary
 * of zero or more. It then pages only goods that are on sale, not deleted and referenced by those
 * products, and attaches each page row's products sorted by ascending salary. Two injected
 * services are used: one for goods, and one for products, which only that listing needs.
 */
package org.jeecg.modules.mall.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.mall.entity.SmartmallGoods;
import org.jeecg.modules.mall.entity.SmartmallGoodsProduct;
import org.jeecg.modules.mall.service.ISmartmallGoodsProductService;
import org.jeecg.modules.mall.service.ISmartmallGoodsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

 /**
 * @Description: smartmall_goods
 */
@Api(tags="smartmall_goods")
@RestController
@RequestMapping("/mall/goods")
public class SmartmallGoodsController extends JeecgController<SmartmallGoods, ISmartmallGoodsService> {
	private static final Logger log = LoggerFactory.getLogger(SmartmallGoodsController.class);

	@Autowired
	private ISmartmallGoodsService smartmallGoodsService;

	/**
	 * Only the shareable listing uses this service, to read product rows and their salary.
	 */
	@Autowired
	private ISmartmallGoodsProductService smartmallGoodsProductService;
	
	/**
	 * 分页列表查询
	 *
	 * @param smartmallGoods
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "smartmall_goods-分页列表查询")
	@ApiOperation(value="smartmall_goods-分页列表查询", notes="smartmall_goods-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SmartmallGoods smartmallGoods,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
    
		// The filter is built from the bound goods fields plus the request parameters; the count
		// optimization is turned off below so totals use the same SQL.
		QueryWrapper<SmartmallGoods> queryWrapper = QueryGenerator.initQueryWrapper(smartmallGoods, req.getParameterMap());
		Page<SmartmallGoods> page = new Page<SmartmallGoods>(pageNo, pageSize);
		page.setOptimizeCountSql(false);
		IPage<SmartmallGoods> pageList = smartmallGoodsService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	/**
	 * 分页列表查询
	 *
	 * @param smartmallGoods
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "smartmall_goods-分页列表查询")
	@ApiOperation(value="smartmall_goods-分页列表查询", notes="smartmall_goods-分页列表查询")
	@GetMapping(value = "/pageCanShare")
	public Result<?> queryPageListCanShare(SmartmallGoods smartmallGoods,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Starts from the caller's own filters; the fixed on-sale and not-deleted conditions below
		// are ANDed onto them, so the caller cannot widen the result past them.
		QueryWrapper<SmartmallGoods> queryWrapper = QueryGenerator.initQueryWrapper(smartmallGoods, req.getParameterMap());
		Page<SmartmallGoods> page = new Page<SmartmallGoods>(pageNo, pageSize);
		queryWrapper.eq("is_on_sale",1);
		queryWrapper.eq("deleted", CommonConstant.NO);
		// The product query is not paged, so every matching product is loaded into memory on each
		// call.
		LambdaQueryWrapper<SmartmallGoodsProduct> wrapperGoodsProduct = new LambdaQueryWrapper<>();
		// A salary of zero is included; rows whose salary is NULL fail the SQL >= test and are
		// left out.
		wrapperGoodsProduct.ge(SmartmallGoodsProduct::getSalary,0);
		wrapperGoodsProduct.eq(SmartmallGoodsProduct::getDeleted,CommonConstant.NO);
		List<SmartmallGoodsProduct> listProduct = smartmallGoodsProductService.list(wrapperGoodsProduct);
		// A goods id repeats once for each of its products, which is harmless inside the IN list
		// below.
		List<Integer> goodsIds = listProduct.stream().map(SmartmallGoodsProduct::getGoodsId).collect(Collectors.toList());
		// Without this check an empty IN list would be produced; instead the caller gets the
		// unqueried page, with the requested page number and size and no records.
		if (goodsIds.isEmpty()) {
			return Result.OK(page);
		}
		queryWrapper.in("id",goodsIds);
		page.setOptimizeCountSql(false);
		IPage<SmartmallGoods> pageList = smartmallGoodsService.page(page, queryWrapper);
		// Grouping reuses the product list already loaded, so no second product query runs. For
		// example, three products of goods 7 become one entry: key 7, a list of three.
		Map<Integer, List<SmartmallGoodsProduct>> mapProducts = listProduct.stream().collect(Collectors.groupingBy(SmartmallGoodsProduct::getGoodsId));
		List<SmartmallGoods> records = pageList.getRecords();
		for (SmartmallGoods record : records) {
			List<SmartmallGoodsProduct> listProducts = mapProducts.get(record.getId());
			// Sorts the grouped list in place, ascending by salary. For example, salaries 30, 10
			// and 20 become 10, 20, 30, so the cheapest product comes first.
			Collections.sort(listProducts,(a,b)->{
				return a.getSalary().compareTo(b.getSalary());
			});
			record.setProducts(listProducts);
		}
		return Result.OK(pageList);
	}
	/**
	 *   添加
	 *
	 * @param smartmallGoods
	 * @return
	 */
	@AutoLog(value = "smartmall_goods-添加")
	@ApiOperation(value="smartmall_goods-添加", notes="smartmall_goods-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SmartmallGoods smartmallGoods) {
		// The reply is a fixed message and does not return the saved goods row or its id.
		smartmallGoodsService.save(smartmallGoods);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param smartmallGoods
	 * @return
	 */
	@AutoLog(value = "smartmall_goods-编辑")
	@ApiOperation(value="smartmall_goods-编辑", notes="smartmall_goods-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody SmartmallGoods smartmallGoods) {
		// The row is chosen by the id in the body.
		smartmallGoodsService.updateById(smartmallGoods);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "smartmall_goods-通过id删除")
	@ApiOperation(value="smartmall_goods-通过id删除", notes="smartmall_goods-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// This removes only the goods row; the service call here does not touch product rows that
		// point at it.
		smartmallGoodsService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "smartmall_goods-批量删除")
	@ApiOperation(value="smartmall_goods-批量删除", notes="smartmall_goods-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// A comma-separated id string such as "3,5" is split into the list ["3","5"].
		this.smartmallGoodsService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "smartmall_goods-通过id查询")
	@ApiOperation(value="smartmall_goods-通过id查询", notes="smartmall_goods-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		SmartmallGoods smartmallGoods = smartmallGoodsService.getById(id);
		// A missing id comes back as an error Result, not as a null payload.
		if(smartmallGoods==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(smartmallGoods);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param smartmallGoods
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SmartmallGoods smartmallGoods) {
        // Export runs in the inherited controller, with the bound entity as filter and
        // "smartmall_goods" as its label.
        return super.exportXls(request, smartmallGoods, SmartmallGoods.class, "smartmall_goods");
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
        // Import runs in the inherited controller and maps the uploaded rows to SmartmallGoods.
        return super.importExcel(request, response, SmartmallGoods.class);
    }

}
