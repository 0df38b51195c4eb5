/*
 * Serves the HTTP endpoints under /lehuo/scenicWant for records that link a user to a scenic.
 * Besides a general filtered page and the usual create, update, delete and fetch-by-id handlers,
 * one listing limits results to the logged-in Shiro user. That listing then looks up each returned
 * record's scenic through the scenic service and attaches it to the record before replying. Excel
 * export and import go through the JeecgController base class.
 */
package org.jeecg.modules.lehuo.controller;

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

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoScenic;
import org.jeecg.modules.lehuo.entity.LehuoScenicWant;
import org.jeecg.modules.lehuo.service.ILehuoScenicService;
import org.jeecg.modules.lehuo.service.ILehuoScenicWantService;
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
 * @Description: lehuo_scenic_want
 */
@Api(tags="lehuo_scenic_want")
@RestController
@RequestMapping("/lehuo/scenicWant")
public class LehuoScenicWantController extends JeecgController<LehuoScenicWant, ILehuoScenicWantService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoScenicWantController.class);
	/**
	 * Service for the want records themselves.
	 */
	@Autowired
	private ILehuoScenicWantService lehuoScenicWantService;
	/**
	 * Scenic service, used only by queryPageListMine to attach the full scenic to each record.
	 */
	@Autowired
	private ILehuoScenicService lehuoScenicService;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoScenicWant
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_scenic_want-分页列表查询")
	@ApiOperation(value="lehuo_scenic_want-分页列表查询", notes="lehuo_scenic_want-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoScenicWant lehuoScenicWant,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come from the bound entity fields and the request parameters, with no
		// restriction by user.
		QueryWrapper<LehuoScenicWant> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenicWant, req.getParameterMap());
		// Pages are 1-based with defaults of page 1 and size 10, and the default count behaviour
		// is left on here.
		Page<LehuoScenicWant> page = new Page<LehuoScenicWant>(pageNo, pageSize);
		IPage<LehuoScenicWant> pageList = lehuoScenicWantService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 *
	 * @param lehuoScenicWant
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_scenic_want-分页列表查询")
	@ApiOperation(value="lehuo_scenic_want-分页列表查询", notes="lehuo_scenic_want-分页列表查询")
	@GetMapping(value = "/listMine")
	public Result<?> queryPageListMine(LehuoScenicWant lehuoScenicWant,
									   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
									   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
									   HttpServletRequest req) {
		QueryWrapper<LehuoScenicWant> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenicWant, req.getParameterMap());
		// Needs an authenticated Shiro subject whose principal is a LoginUser, because its id is
		// read on the next line.
		LoginUser loginUser=(LoginUser)SecurityUtils.getSubject().getPrincipal();
		// Added after the generated conditions and joined to them with AND, so whatever filters
		// the client sends, only the caller's own rows come back.
		queryWrapper.eq("user_id",loginUser.getId());
		Page<LehuoScenicWant> page = new Page<LehuoScenicWant>(pageNo, pageSize);
		IPage<LehuoScenicWant> pageList = lehuoScenicWantService.page(page, queryWrapper);
		// Only the records of the requested page are enriched, not the whole result set.
		List<LehuoScenicWant> records=pageList.getRecords();
		if(ObjectUtil.isNotEmpty(records) && records.size()>0){
			// Makes one scenic lookup per record, so a full page of 10 records costs 10 extra
			// queries.
			for(LehuoScenicWant record:records){
				// If no scenic has that id, MyBatis-Plus getById returns null, and the record's
				// scenic stays null.
				LehuoScenic scenic=lehuoScenicService.getById(record.getScenicId());
				record.setScenic(scenic);
			}
		}
		// The enriched records are the same list objects held by pageList, so the attached scenics
		// appear in the response.
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param lehuoScenicWant
	 * @return
	 */
	@AutoLog(value = "lehuo_scenic_want-添加")
	@ApiOperation(value="lehuo_scenic_want-添加", notes="lehuo_scenic_want-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoScenicWant lehuoScenicWant) {
		// Stores the body as given and sets no user id here; only the caller decides which user
		// the record belongs to.
		lehuoScenicWantService.save(lehuoScenicWant);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoScenicWant
	 * @return
	 */
	@AutoLog(value = "lehuo_scenic_want-编辑")
	@ApiOperation(value="lehuo_scenic_want-编辑", notes="lehuo_scenic_want-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoScenicWant lehuoScenicWant) {
		// Update is keyed on the id inside the request body.
		lehuoScenicWantService.updateById(lehuoScenicWant);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_scenic_want-通过id删除")
	@ApiOperation(value="lehuo_scenic_want-通过id删除", notes="lehuo_scenic_want-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deletes the single row whose primary key equals id.
		lehuoScenicWantService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_scenic_want-批量删除")
	@ApiOperation(value="lehuo_scenic_want-批量删除", notes="lehuo_scenic_want-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The comma-separated ids are split into a list, so "x,y" removes two rows, and trailing
		// empty pieces are dropped by String.split.
		this.lehuoScenicWantService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_scenic_want-通过id查询")
	@ApiOperation(value="lehuo_scenic_want-通过id查询", notes="lehuo_scenic_want-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoScenicWant lehuoScenicWant = lehuoScenicWantService.getById(id);
		// A missing row gives an error Result rather than an OK Result with null data.
		if(lehuoScenicWant==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoScenicWant);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param lehuoScenicWant
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoScenicWant lehuoScenicWant) {
      // Delegates the export to the base class, with the bound entity as the filter and
      // "lehuo_scenic_want" as the title.
      return super.exportXls(request, lehuoScenicWant, LehuoScenicWant.class, "lehuo_scenic_want");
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
      // The base class parses the uploaded sheet and saves its rows as LehuoScenicWant entities.
      return super.importExcel(request, response, LehuoScenicWant.class);
  }

}
