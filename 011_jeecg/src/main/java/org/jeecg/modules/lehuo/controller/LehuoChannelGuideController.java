/*
 * Provides CRUD endpoints plus Excel import and export for channel guide records, all delegating
 * to the MyBatis-Plus service or to JeecgController helpers. A separate unpaged endpoint returns
 * the enabled entries of one channel in sort order. The paged list builds its filters from the
 * entity's fields and the raw request parameters, while listByChannel uses fixed conditions.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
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
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoChannelGuide;
import org.jeecg.modules.lehuo.service.ILehuoChannelGuideService;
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

@Api(tags="频道导览")
@RestController
@RequestMapping("/lehuo/channelGuide")
public class LehuoChannelGuideController extends JeecgController<LehuoChannelGuide, ILehuoChannelGuideService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoChannelGuideController.class);

	@Autowired
	private ILehuoChannelGuideService lehuoChannelGuideService;

	@AutoLog(value = "依据频道获取导览信息")
	@ApiOperation(value="依据频道获取导览信息", notes="依据频道获取导览信息")
	@GetMapping(value = "/listByChannel")
	public Result<?> queryPageListByChannel(@RequestParam(name="channel",required=true) String channel) {
		// The conditions are combined with AND: enableFlag must equal CommonConstant.YES and
		// channel must match. Rows are ordered by sort ascending, and the whole list is returned
		// with no paging.
		LambdaQueryWrapper<LehuoChannelGuide> wrapper = new LambdaQueryWrapper<>();
		wrapper.orderByAsc(LehuoChannelGuide::getSort);
		wrapper.eq(LehuoChannelGuide::getEnableFlag, CommonConstant.YES);
		wrapper.eq(LehuoChannelGuide::getChannel, channel);
		List<LehuoChannelGuide> list = lehuoChannelGuideService.list(wrapper);
		return Result.OK(list);
	}

	/**
	 * 分页列表查询
	 *
	 * @param lehuoChannelGuide
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "频道导览-分页列表查询")
	@ApiOperation(value="频道导览-分页列表查询", notes="频道导览-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoChannelGuide lehuoChannelGuide,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// QueryGenerator turns the bound entity fields and request parameters into
		// where-conditions. Page numbering starts at 1, and the defaults give the first 10 rows.
		QueryWrapper<LehuoChannelGuide> queryWrapper = QueryGenerator.initQueryWrapper(lehuoChannelGuide, req.getParameterMap());
		Page<LehuoChannelGuide> page = new Page<LehuoChannelGuide>(pageNo, pageSize);
		IPage<LehuoChannelGuide> pageList = lehuoChannelGuideService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param lehuoChannelGuide
	 * @return
	 */
	@AutoLog(value = "频道导览-添加")
	@ApiOperation(value="频道导览-添加", notes="频道导览-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoChannelGuide lehuoChannelGuide) {
		// Inserts the body as given; the boolean returned by save is not read, so the reply text
		// does not depend on it.
		lehuoChannelGuideService.save(lehuoChannelGuide);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param lehuoChannelGuide
	 * @return
	 */
	@AutoLog(value = "频道导览-编辑")
	@ApiOperation(value="频道导览-编辑", notes="频道导览-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoChannelGuide lehuoChannelGuide) {
		// Updates the row whose id is carried in the body; the reply does not depend on the result
		// of updateById.
		lehuoChannelGuideService.updateById(lehuoChannelGuide);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "频道导览-通过id删除")
	@ApiOperation(value="频道导览-通过id删除", notes="频道导览-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deletes one row by id and replies the same way whether or not a row matched.
		lehuoChannelGuideService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "频道导览-批量删除")
	@ApiOperation(value="频道导览-批量删除", notes="频道导览-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids arrive comma-separated, e.g. "a,b" becomes ["a","b"]. String.split drops trailing
		// empty parts, so "a,b," also gives two ids.
		this.lehuoChannelGuideService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "频道导览-通过id查询")
	@ApiOperation(value="频道导览-通过id查询", notes="频道导览-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoChannelGuide lehuoChannelGuide = lehuoChannelGuideService.getById(id);
		// A missing row yields an error result instead of OK with null.
		if(lehuoChannelGuide==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoChannelGuide);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoChannelGuide
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoChannelGuide lehuoChannelGuide) {
        // Hands the entity class and the title 频道导览 to the base controller's export, with the
        // bound entity passed as the filter.
        return super.exportXls(request, lehuoChannelGuide, LehuoChannelGuide.class, "频道导览");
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
        // Delegates the upload to the base controller's import, mapping rows onto
        // LehuoChannelGuide.
        return super.importExcel(request, response, LehuoChannelGuide.class);
    }

}
