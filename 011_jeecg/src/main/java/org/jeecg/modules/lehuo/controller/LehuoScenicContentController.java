/*
 * Serves REST endpoints under /lehuo/scenicContent for LehuoScenicContent rows, which hold the
 * details of a scenic spot. Most handlers make one call on the injected content service and wrap
 * the result in a Result. Listing by scenic and the two add variants use service methods of their
 * own (listByScenicId, add, addByAdmin), not the generic MyBatis-Plus ones. Export and import go
 * through the inherited JeecgController methods with the LehuoScenicContent class.
 */
package org.jeecg.modules.lehuo.controller;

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
import org.jeecg.modules.lehuo.entity.LehuoScenicContent;
import org.jeecg.modules.lehuo.service.ILehuoScenicContentService;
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
 * @Description: 景点详情信息表
 */
@Api(tags="景点详情信息表")
@RestController
@RequestMapping("/lehuo/scenicContent")
public class LehuoScenicContentController extends JeecgController<LehuoScenicContent, ILehuoScenicContentService> {
	 private static final Logger log = LoggerFactory.getLogger(LehuoScenicContentController.class);
	
	/**
	 * Injected by Spring; all handlers except export and import go through this field.
	 */
	@Autowired
	private ILehuoScenicContentService lehuoScenicContentService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoScenicContent
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "景点详情信息表-分页列表查询")
	@ApiOperation(value="景点详情信息表-分页列表查询", notes="景点详情信息表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoScenicContent lehuoScenicContent,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds conditions from the bound LehuoScenicContent and the raw request parameters.
		QueryWrapper<LehuoScenicContent> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenicContent, req.getParameterMap());
		Page<LehuoScenicContent> page = new Page<LehuoScenicContent>(pageNo, pageSize);
		// Unlike the other lists in this package, it keeps the default count optimisation, and it
		// still defaults to page 1 of 10.
		IPage<LehuoScenicContent> pageList = lehuoScenicContentService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询-查询景点的内容
	 *
	 * @param lehuoScenicContent
	 * @param req
	 * @return
	 */
	@AutoLog(value = "景点详情信息表-查询景点的内容")
	@ApiOperation(value="景点详情信息表-查询景点的内容", notes="景点详情信息表-查询景点的内容")
	@GetMapping(value = "/listByScenicId")
	public Result<?> queryPageListByScenicId(LehuoScenicContent lehuoScenicContent,HttpServletRequest req) {
		// Reads only scenicId from the bound object, so any other filter parameters are ignored.
		// The service's list is returned whole, with no paging, as a plain list and not an IPage.
		List<LehuoScenicContent> records = lehuoScenicContentService.listByScenicId(lehuoScenicContent.getScenicId());
		return Result.OK(records);
	}
	
	/**
	 *   添加
	 *
	 * @param lehuoScenicContent
	 * @return
	 */
	@AutoLog(value = "景点详情信息表-添加")
	@ApiOperation(value="景点详情信息表-添加", notes="景点详情信息表-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoScenicContent lehuoScenicContent) {
		// Goes through the service's own add rather than save, so any work beyond the insert
		// happens there.
		lehuoScenicContentService.add(lehuoScenicContent);
		return Result.OK("添加成功！");
	}

	/**
	 *   添加
	 *
	 * @param lehuoScenicContent
	 * @return
	 */
	@AutoLog(value = "景点详情信息表-添加")
	@ApiOperation(value="景点详情信息表-添加", notes="景点详情信息表-添加")
	@PostMapping(value = "/addByAdmin")
	public Result<?> addByAdmin(@RequestBody LehuoScenicContent lehuoScenicContent) {
		// Same request shape as /add, but it calls addByAdmin; callers choose which service path
		// runs by choosing the URL.
		lehuoScenicContentService.addByAdmin(lehuoScenicContent);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoScenicContent
	 * @return
	 */
	@AutoLog(value = "景点详情信息表-编辑")
	@ApiOperation(value="景点详情信息表-编辑", notes="景点详情信息表-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoScenicContent lehuoScenicContent) {
		// Uses the generic updateById, not a custom method, so it bypasses whatever add or
		// addByAdmin do beyond inserting.
		lehuoScenicContentService.updateById(lehuoScenicContent);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "景点详情信息表-通过id删除")
	@ApiOperation(value="景点详情信息表-通过id删除", notes="景点详情信息表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Reports success even when no row has the id.
		lehuoScenicContentService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "景点详情信息表-批量删除")
	@ApiOperation(value="景点详情信息表-批量删除", notes="景点详情信息表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The comma list is split as posted: "a,b" gives two ids, trailing commas are dropped, and
		// inner empty segments become empty ids.
		this.lehuoScenicContentService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "景点详情信息表-通过id查询")
	@ApiOperation(value="景点详情信息表-通过id查询", notes="景点详情信息表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoScenicContent lehuoScenicContent = lehuoScenicContentService.getById(id);
		// A missing row yields an error Result with a message rather than an OK with null data.
		if(lehuoScenicContent==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoScenicContent);
	}
	
	/**
	 *  导出excel
	 *
	 * @param request
	 * @param lehuoScenicContent
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, LehuoScenicContent lehuoScenicContent) {
		// The bound entity serves as the filter, and the Chinese table title is passed as the
		// export title.
		return super.exportXls(request, lehuoScenicContent, LehuoScenicContent.class, "景点详情信息表");
	}
	
	/**
	 *  导入excel
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
		// The base class reads the uploaded spreadsheet and maps its rows onto LehuoScenicContent.
		return super.importExcel(request, response, LehuoScenicContent.class);
	}

}
