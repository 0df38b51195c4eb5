/*
 * Exposes REST endpoints under /mahjong/deskRecord for desk records: paged listing, create,
 * update, single and batch delete, lookup by id, and Excel export and import. The CRUD handlers
 * pass request data straight to the injected IMahjongDeskRecordService and wrap the outcome in
 * Result. Export and import are handed to the generic JeecgController base, which is typed with
 * the same entity and service. No state is kept between requests apart from the injected service.
 */
package org.jeecg.modules.mahjong.controller;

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
import org.jeecg.modules.mahjong.entity.MahjongDeskRecord;
import org.jeecg.modules.mahjong.service.IMahjongDeskRecordService;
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
 * @Description: 牌桌记录
 */
@Api(tags="牌桌记录")
@RestController
@RequestMapping("/mahjong/deskRecord")
public class MahjongDeskRecordController extends JeecgController<MahjongDeskRecord, IMahjongDeskRecordService> {
	private static final Logger log = LoggerFactory.getLogger(MahjongDeskRecordController.class);
	/**
	 * Spring injects this service, and every CRUD handler in this class calls it, while export and
	 * import go through the base class instead.
	 */
	@Autowired
	private IMahjongDeskRecordService mahjongDeskRecordService;
	
	/**
	 * 分页列表查询
	 */
	@AutoLog(value = "牌桌记录-分页列表查询")
	@ApiOperation(value="牌桌记录-分页列表查询", notes="牌桌记录-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(MahjongDeskRecord mahjongDeskRecord,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		// Query conditions are built from the fields bound into mahjongDeskRecord together with
		// the raw request parameter map, so filters arrive as ordinary query parameters next to
		// pageNo and pageSize.
		QueryWrapper<MahjongDeskRecord> queryWrapper = QueryGenerator.initQueryWrapper(mahjongDeskRecord, req.getParameterMap());
		// pageNo is 1-based as in MyBatis-Plus Page, so with the defaults (1, 10) the first ten
		// matching rows are returned along with the total count.
		Page<MahjongDeskRecord> page = new Page<MahjongDeskRecord>(pageNo, pageSize);
		IPage<MahjongDeskRecord> pageList = mahjongDeskRecordService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 */
	@AutoLog(value = "牌桌记录-添加")
	@ApiOperation(value="牌桌记录-添加", notes="牌桌记录-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody MahjongDeskRecord mahjongDeskRecord) {
		// The boolean returned by save is ignored, so the success message is sent whenever no
		// exception is thrown.
		mahjongDeskRecordService.save(mahjongDeskRecord);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 */
	@AutoLog(value = "牌桌记录-编辑")
	@ApiOperation(value="牌桌记录-编辑", notes="牌桌记录-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody MahjongDeskRecord mahjongDeskRecord) {
		// The row is matched by the entity's id, and as in add the result of updateById is not
		// checked before reporting success.
		mahjongDeskRecordService.updateById(mahjongDeskRecord);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 */
	@AutoLog(value = "牌桌记录-通过id删除")
	@ApiOperation(value="牌桌记录-通过id删除", notes="牌桌记录-通过id删除")
		@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		mahjongDeskRecordService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 */
	@AutoLog(value = "牌桌记录-批量删除")
	@ApiOperation(value="牌桌记录-批量删除", notes="牌桌记录-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated list, e.g. "3,7,9" gives three ids. String.split drops trailing
		// empty entries, so "3,7," yields only two.
		this.mahjongDeskRecordService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 */
	@AutoLog(value = "牌桌记录-通过id查询")
	@ApiOperation(value="牌桌记录-通过id查询", notes="牌桌记录-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		MahjongDeskRecord mahjongDeskRecord = mahjongDeskRecordService.getById(id);
		// An unknown id yields an error Result rather than an OK carrying null data.
		if(mahjongDeskRecord==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(mahjongDeskRecord);
	}

    /**
    * 导出excel
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, MahjongDeskRecord mahjongDeskRecord) {
        // The bound entity and the request go to the base-class export together with the entity
        // class and the title text 牌桌记录.
        return super.exportXls(request, mahjongDeskRecord, MahjongDeskRecord.class, "牌桌记录");
    }

    /**
      * 通过excel导入数据
    */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        return super.importExcel(request, response, MahjongDeskRecord.class);
    }

}
