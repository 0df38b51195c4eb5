/*
 * Serves REST endpoints under /mahjong/price for table-charge rates: paged listing, validated
 * create, update, single and batch delete, lookup by id, and Excel export and import through the
 * JeecgController base. The list handler differs from plain CRUD. After the page query it rewrites
 * each returned record's beginHour and endHour into a full date-time string on the fixed date
 * 2000-01-01. The add handler rejects a request that is missing type, start, end or price before
 * saving. The other handlers forward straight to IMahjongPriceService or the base class.
 */
package org.jeecg.modules.mahjong.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.mahjong.entity.MahjongPrice;
import org.jeecg.modules.mahjong.service.IMahjongPriceService;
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
 * @Description: 牌桌收费标准
 */
@Api(tags="牌桌收费标准")
@RestController
@RequestMapping("/mahjong/price")
public class MahjongPriceController extends JeecgController<MahjongPrice, IMahjongPriceService> {
	private static final Logger log = LoggerFactory.getLogger(MahjongPriceController.class);
	/**
	 * Spring injects this service, and every CRUD handler here calls it.
	 */
	@Autowired
	private IMahjongPriceService mahjongPriceService;
	
	/**
	 * 分页列表查询，开始/结束时间补成完整时间串返回
	 */
	@AutoLog(value = "牌桌收费标准-分页列表查询")
	@ApiOperation(value="牌桌收费标准-分页列表查询", notes="牌桌收费标准-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(MahjongPrice mahjongPrice,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		QueryWrapper<MahjongPrice> queryWrapper = QueryGenerator.initQueryWrapper(mahjongPrice, req.getParameterMap());
		Page<MahjongPrice> page = new Page<MahjongPrice>(pageNo, pageSize);
		IPage<MahjongPrice> pageList = mahjongPriceService.page(page, queryWrapper);
		// The page's own record objects are edited in place below, so the returned page carries
		// the rewritten times. Nothing in this method saves them back.
		List<MahjongPrice> records = pageList.getRecords();
		// An empty page skips the rewrite loop entirely.
		if(ObjectUtil.isNotEmpty(records) && records.size()>0){
			for (MahjongPrice record : records) {
				// The start gets seconds :00 and the end gets :59, so the range covers the whole
				// final minute. For example, a stored start of 09:30 becomes 2000-01-01 09:30:00,
				// and an end of 12:00 becomes 2000-01-01 12:00:59.
				record.setBeginHour("2000-01-01 "+record.getBeginHour()+":00");
				record.setEndHour("2000-01-01 "+record.getEndHour()+":59");
			}
		}
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 */
	@AutoLog(value = "牌桌收费标准-添加")
	@ApiOperation(value="牌桌收费标准-添加", notes="牌桌收费标准-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody MahjongPrice mahjongPrice) {
		// The checks run in the order type, start, end, price, and the first missing field returns
		// its own error with nothing saved. Hutool's ObjectUtil.isEmpty counts both null and an
		// empty string as missing.
		if(ObjectUtil.isEmpty(mahjongPrice.getType())){
			return Result.error("请选择类型！");
		}
		if(ObjectUtil.isEmpty(mahjongPrice.getBeginHour())){
			return Result.error("请选择开始时间！");
		}
		if(ObjectUtil.isEmpty(mahjongPrice.getEndHour())){
			return Result.error("请选择结束时间！");
		}

		if(ObjectUtil.isEmpty(mahjongPrice.getPrice())){
			return Result.error("请填写收费标准！");
		}
		// The boolean from save is ignored, so success is reported unless an exception propagates.
		mahjongPriceService.save(mahjongPrice);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 */
	@AutoLog(value = "牌桌收费标准-编辑")
	@ApiOperation(value="牌桌收费标准-编辑", notes="牌桌收费标准-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody MahjongPrice mahjongPrice) {
		// The body is passed to updateById, which matches the row by its id. The boolean result is
		// ignored.
		mahjongPriceService.updateById(mahjongPrice);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 */
	@AutoLog(value = "牌桌收费标准-通过id删除")
	@ApiOperation(value="牌桌收费标准-通过id删除", notes="牌桌收费标准-通过id删除")
		@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		mahjongPriceService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 */
	@AutoLog(value = "牌桌收费标准-批量删除")
	@ApiOperation(value="牌桌收费标准-批量删除", notes="牌桌收费标准-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is comma-separated, e.g. "4,5" removes two rows. Trailing commas add no entries
		// because String.split drops trailing empty strings.
		this.mahjongPriceService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 */
	@AutoLog(value = "牌桌收费标准-通过id查询")
	@ApiOperation(value="牌桌收费标准-通过id查询", notes="牌桌收费标准-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		MahjongPrice mahjongPrice = mahjongPriceService.getById(id);
		// An unknown id yields an error Result instead of OK with null data.
		if(mahjongPrice==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(mahjongPrice);
	}

    /**
    * 导出excel
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, MahjongPrice mahjongPrice) {
        // Hands the bound entity and request to the base-class export with the entity class and
        // the title text 牌桌收费标准. The times are not rewritten here as they are in the list handler.
        return super.exportXls(request, mahjongPrice, MahjongPrice.class, "牌桌收费标准");
    }

    /**
      * 通过excel导入数据
    */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Import is fully delegated to the base class with the entity class, so no field checks
        // are applied to the imported rows in this method.
        return super.importExcel(request, response, MahjongPrice.class);
    }

}
