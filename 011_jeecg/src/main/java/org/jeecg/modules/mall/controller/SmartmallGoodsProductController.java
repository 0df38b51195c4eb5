/*
 * Provides REST endpoints under /mall/smartmallGoodsProduct for the product rows that belong to
 * goods. These are the same rows whose salary, deleted flag and goods id the goods controller
 * reads for its shareable listing. Handlers cover paged search, insert, update, delete by id or by
 * comma list, lookup and Excel transfer, and each passes straight through to
 * ISmartmallGoodsProductService. Every handler stands alone and holds no state between requests.
 */
package org.jeecg.modules.mall.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.mall.entity.SmartmallGoodsProduct;
import org.jeecg.modules.mall.service.ISmartmallGoodsProductService;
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
 * @Description: smartmall_goods_product
 */
@Api(tags="smartmall_goods_product")
@RestController
@RequestMapping("/mall/smartmallGoodsProduct")
public class SmartmallGoodsProductController extends JeecgController<SmartmallGoodsProduct, ISmartmallGoodsProductService> {
	private static final Logger log = LoggerFactory.getLogger(SmartmallGoodsProductController.class);

	/**
	 * The injected service is the only path these handlers take to the product table.
	 */
	@Autowired
	private ISmartmallGoodsProductService smartmallGoodsProductService;
	
	/**
	 * 分页列表查询
	 *
	 * @param smartmallGoodsProduct
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "smartmall_goods_product-分页列表查询")
	@ApiOperation(value="smartmall_goods_product-分页列表查询", notes="smartmall_goods_product-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SmartmallGoodsProduct smartmallGoodsProduct,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
    
		// Query-string parameters and the bound product fields become the filter. Any filter on
		// goods id or salary is applied exactly as the caller sends it.
		QueryWrapper<SmartmallGoodsProduct> queryWrapper = QueryGenerator.initQueryWrapper(smartmallGoodsProduct, req.getParameterMap());
		Page<SmartmallGoodsProduct> page = new Page<SmartmallGoodsProduct>(pageNo, pageSize);
		// Disabling count optimization keeps the total consistent with the page query.
		page.setOptimizeCountSql(false);
		// The page object carries both the records and the total, so a client can compute the page
		// count, e.g. 23 rows at size 10 gives 3 pages.
		IPage<SmartmallGoodsProduct> pageList = smartmallGoodsProductService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param smartmallGoodsProduct
	 * @return
	 */
	@AutoLog(value = "smartmall_goods_product-添加")
	@ApiOperation(value="smartmall_goods_product-添加", notes="smartmall_goods_product-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SmartmallGoodsProduct smartmallGoodsProduct) {
		// An inserted product with deleted = NO and salary >= 0 becomes visible to the goods
		// shareable listing.
		smartmallGoodsProductService.save(smartmallGoodsProduct);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param smartmallGoodsProduct
	 * @return
	 */
	@AutoLog(value = "smartmall_goods_product-编辑")
	@ApiOperation(value="smartmall_goods_product-编辑", notes="smartmall_goods_product-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody SmartmallGoodsProduct smartmallGoodsProduct) {
		// The update targets the row whose id is in the body; a changed salary changes the
		// product's position in the sorted list returned by the shareable listing.
		smartmallGoodsProductService.updateById(smartmallGoodsProduct);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "smartmall_goods_product-通过id删除")
	@ApiOperation(value="smartmall_goods_product-通过id删除", notes="smartmall_goods_product-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// removeById deletes by this id; the reply is the same success text whether or not a row
		// matched.
		smartmallGoodsProductService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "smartmall_goods_product-批量删除")
	@ApiOperation(value="smartmall_goods_product-批量删除", notes="smartmall_goods_product-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids are taken from a comma-joined string, e.g. "11,12" gives two ids, and are removed in
		// one service call.
		this.smartmallGoodsProductService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "smartmall_goods_product-通过id查询")
	@ApiOperation(value="smartmall_goods_product-通过id查询", notes="smartmall_goods_product-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		SmartmallGoodsProduct smartmallGoodsProduct = smartmallGoodsProductService.getById(id);
		// An unknown id gives null here and is answered with an error Result.
		if(smartmallGoodsProduct==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(smartmallGoodsProduct);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param smartmallGoodsProduct
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SmartmallGoodsProduct smartmallGoodsProduct) {
        // Inherited export, filtered by the bound entity and labelled "smartmall_goods_product".
        return super.exportXls(request, smartmallGoodsProduct, SmartmallGoodsProduct.class, "smartmall_goods_product");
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
        // Inherited import, which turns uploaded rows into SmartmallGoodsProduct records.
        return super.importExcel(request, response, SmartmallGoodsProduct.class);
    }

}
