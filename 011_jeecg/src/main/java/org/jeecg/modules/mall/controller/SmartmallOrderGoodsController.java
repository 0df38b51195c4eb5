/*
 * Exposes HTTP endpoints under /mall/smartmallOrderGoods to page through, add, edit, delete, look
 * up, export and import order-goods line records. Each CRUD handler hands its request data to the
 * injected order-goods service and returns the outcome wrapped in a Result. Excel export and
 * import are passed on to the inherited base controller with SmartmallOrderGoods as the entity
 * type. Requests share nothing but the injected service, and no call order between endpoints is
 * needed.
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
import org.jeecg.modules.mall.entity.SmartmallOrderGoods;
import org.jeecg.modules.mall.service.ISmartmallOrderGoodsService;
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
 * @Description: smartmall_order_goods
 */
@Api(tags="smartmall_order_goods")
@RestController
@RequestMapping("/mall/smartmallOrderGoods")
public class SmartmallOrderGoodsController extends JeecgController<SmartmallOrderGoods, ISmartmallOrderGoodsService> {
	private static final Logger log = LoggerFactory.getLogger(SmartmallOrderGoodsController.class);

	/**
	 * Injected by Spring with the service type the base controller is parameterized with. The
	 * list, add, edit, delete and lookup handlers call it directly.
	 */
	@Autowired
	private ISmartmallOrderGoodsService smartmallOrderGoodsService;

	/**
	 * 分页列表查询
	 *
	 * @param smartmallOrderGoods
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "smartmall_order_goods-分页列表查询")
	@ApiOperation(value="smartmall_order_goods-分页列表查询", notes="smartmall_order_goods-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SmartmallOrderGoods smartmallOrderGoods,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The filter combines the values Spring bound onto smartmallOrderGoods with the full
		// request parameter map.
		QueryWrapper<SmartmallOrderGoods> queryWrapper = QueryGenerator.initQueryWrapper(smartmallOrderGoods, req.getParameterMap());
		// Page numbers start at 1. With the defaults, pageNo=1 and pageSize=10, the first ten
		// matching rows come back.
		Page<SmartmallOrderGoods> page = new Page<SmartmallOrderGoods>(pageNo, pageSize);
		// With count optimization off, the total row count is computed from the unsimplified
		// query.
		page.setOptimizeCountSql(false);
		IPage<SmartmallOrderGoods> pageList = smartmallOrderGoodsService.page(page, queryWrapper);
		// The page object, with records and total, is the success payload.
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param smartmallOrderGoods
	 * @return
	 */
	@AutoLog(value = "smartmall_order_goods-添加")
	@ApiOperation(value="smartmall_order_goods-添加", notes="smartmall_order_goods-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SmartmallOrderGoods smartmallOrderGoods) {
		// Inserts the body as a new line record. The response holds a fixed success message rather
		// than the saved entity.
		smartmallOrderGoodsService.save(smartmallOrderGoods);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param smartmallOrderGoods
	 * @return
	 */
	@AutoLog(value = "smartmall_order_goods-编辑")
	@ApiOperation(value="smartmall_order_goods-编辑", notes="smartmall_order_goods-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody SmartmallOrderGoods smartmallOrderGoods) {
		// Matches the row by the id carried in the body and writes the body's field values onto
		// it.
		smartmallOrderGoodsService.updateById(smartmallOrderGoods);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "smartmall_order_goods-通过id删除")
	@ApiOperation(value="smartmall_order_goods-通过id删除", notes="smartmall_order_goods-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The required id parameter is passed to removeById as a string.
		smartmallOrderGoodsService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "smartmall_order_goods-批量删除")
	@ApiOperation(value="smartmall_order_goods-批量删除", notes="smartmall_order_goods-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits the comma-separated ids: "3,8,12" becomes three ids removed in one call. Empty
		// pieces in the middle, as in "3,,8", stay in the list as empty strings.
		this.smartmallOrderGoodsService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "smartmall_order_goods-通过id查询")
	@ApiOperation(value="smartmall_order_goods-通过id查询", notes="smartmall_order_goods-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		SmartmallOrderGoods smartmallOrderGoods = smartmallOrderGoodsService.getById(id);
		// A lookup that finds nothing gives an error Result rather than a success with an empty
		// body.
		if(smartmallOrderGoods==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(smartmallOrderGoods);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param smartmallOrderGoods
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SmartmallOrderGoods smartmallOrderGoods) {
        // The bound entity acts as the export filter, and smartmall_order_goods is the name handed
        // to the base export.
        return super.exportXls(request, smartmallOrderGoods, SmartmallOrderGoods.class, "smartmall_order_goods");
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
        // Import is done by the base controller, told to map rows onto SmartmallOrderGoods.
        return super.importExcel(request, response, SmartmallOrderGoods.class);
    }

}
