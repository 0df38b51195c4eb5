/*
 * Serves the REST endpoints under /lehuo/fairway for fairway records and the hole records linked
 * to them by fairway id. Reads turn the bound entity and the raw request parameters into a
 * MyBatis-Plus QueryWrapper through QueryGenerator. listWithHoles and exportXls then run one hole
 * query per fairway and nest each result in its fairway. Writes copy a LehuoCourseFairwayPage body
 * into a new LehuoCourseFairway with BeanUtils and hand it, with the page's hole list, to the
 * fairway service's saveMain or updateMain. The two injected services are the only shared state.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoCourseHole;
import org.jeecg.modules.lehuo.service.ILehuoCourseFairwayService;
import org.jeecg.modules.lehuo.service.ILehuoCourseHoleService;
import org.jeecg.modules.lehuo.vo.LehuoCourseFairwayPage;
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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 球道
 */
@Api(tags="球道")
@RestController
@RequestMapping("/lehuo/fairway")
public class LehuoCourseFairwayController {
	/**
	 * Only importExcel writes to this logger, when an uploaded sheet fails to import.
	 */
	private static final Logger log = LoggerFactory.getLogger(LehuoCourseFairwayController.class);
	
	@Autowired
	private ILehuoCourseFairwayService lehuoCourseFairwayService;
	
	@Autowired
	private ILehuoCourseHoleService lehuoCourseHoleService;
	

    /**
     * @Title:列表查询
     * @Description: 球道-列表查询(含球洞列表)
     * @param lehuoCourseFairway
     * @param req
     * @return
     */
    @AutoLog(value = "球道-列表查询(含球洞列表)")
    @ApiOperation(value="球道-列表查询(含球洞列表)", notes="球道-列表查询(含球洞列表)")
    @GetMapping(value = "/listWithHoles")
	public Result<?> listWithHoles(LehuoCourseFairway lehuoCourseFairway, HttpServletRequest req) {
		// Matching non-null fields of the bound entity, together with the parameter map, become
		// where conditions.
		QueryWrapper<LehuoCourseFairway> queryWrapper = QueryGenerator.initQueryWrapper(lehuoCourseFairway, req.getParameterMap());
		// Both list endpoints sort by the seq column, so fairways come back in ascending seq
		// order.
		queryWrapper.orderByAsc("seq");
		List<LehuoCourseFairway> listFairway = lehuoCourseFairwayService.list(queryWrapper);
		// Each fairway costs one more query: its holes are filtered by fairwayId equal to the
		// fairway's id and sorted by hole seq. setHoles then nests them, so three fairways mean
		// four queries in all.
		listFairway.forEach(item->{
			LambdaQueryWrapper<LehuoCourseHole> wrapper1 = new LambdaQueryWrapper<>();
			wrapper1.eq(LehuoCourseHole::getFairwayId, item.getId());
			wrapper1.orderByAsc(LehuoCourseHole::getSeq);
			List<LehuoCourseHole> holes = lehuoCourseHoleService.list(wrapper1 );
			item.setHoles(holes);
		});
		
		// If the filter matches nothing, the call returns OK with an empty list.
		return Result.OK(listFairway);
	}

	/**
	 * 分页列表查询
	 *
	 * @param lehuoCourseFairway
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球道-分页列表查询")
	@ApiOperation(value="球道-分页列表查询", notes="球道-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoCourseFairway lehuoCourseFairway,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		QueryWrapper<LehuoCourseFairway> queryWrapper = QueryGenerator.initQueryWrapper(lehuoCourseFairway, req.getParameterMap());
		queryWrapper.orderByAsc("seq");
		// The defaults give page 1 of 10 rows. For example, pageNo=2 and pageSize=10 asks for rows
		// 11 to 20 of the seq-ordered result.
		Page<LehuoCourseFairway> page = new Page<LehuoCourseFairway>(pageNo, pageSize);
		//关闭count语句优化
		page.setOptimizeCountSql(false);
		// The returned IPage carries the page's records together with the total count.
		IPage<LehuoCourseFairway> pageList = lehuoCourseFairwayService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoCourseFairwayPage
	 * @return
	 */
	@AutoLog(value = "球道-添加")
	@ApiOperation(value="球道-添加", notes="球道-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoCourseFairwayPage lehuoCourseFairwayPage) {
		LehuoCourseFairway lehuoCourseFairway = new LehuoCourseFairway();
		// copyProperties copies only properties whose names match. The hole list is not on the
		// entity, so it is passed to saveMain separately.
		BeanUtils.copyProperties(lehuoCourseFairwayPage, lehuoCourseFairway);
		lehuoCourseFairwayService.saveMain(lehuoCourseFairway, lehuoCourseFairwayPage.getLehuoCourseHoleList());
		return Result.OK("添加成功！");
	}
	
	
	/**
	 * 编辑球道基本信息
	 *
	 * @param lehuoCourseFairway
	 * @return
	 */
	@AutoLog(value = "球道-编辑球道基本信息")
	@ApiOperation(value="球道-编辑球道基本信息", notes="球道-编辑球道基本信息")
	@PutMapping(value = "/editFairway")
	public Result<?> editFairway(@RequestBody LehuoCourseFairway lehuoCourseFairway) {
		// Only the fairway row with this id is updated. Its holes stay as they are and are edited
		// through /lehuo/hole/edit or /edit.
		lehuoCourseFairwayService.updateById(lehuoCourseFairway);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoCourseFairwayPage
	 * @return
	 */
	@AutoLog(value = "球道-编辑")
	@ApiOperation(value="球道-编辑", notes="球道-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoCourseFairwayPage lehuoCourseFairwayPage) {
		LehuoCourseFairway lehuoCourseFairway = new LehuoCourseFairway();
		BeanUtils.copyProperties(lehuoCourseFairwayPage, lehuoCourseFairway);
		// updateMain is reached only when a row with this id already exists. An unknown id returns
		// an error and nothing is written.
		LehuoCourseFairway lehuoCourseFairwayEntity = lehuoCourseFairwayService.getById(lehuoCourseFairway.getId());
		if(lehuoCourseFairwayEntity==null) {
			return Result.error("未找到对应数据");
		}
		
		// The body must carry a hole list: forEach on a null list throws a NullPointerException
		// before any update.
		List<LehuoCourseHole> listHole = lehuoCourseFairwayPage.getLehuoCourseHoleList();
		//每个球洞使用球道的球馆ID
		listHole.forEach(hole->{
			// Every hole's courseId is replaced by the fairway's courseId from the body, whatever
			// value the client sent for that hole.
			hole.setCourseId(lehuoCourseFairway.getCourseId());
		});
		
		lehuoCourseFairwayService.updateMain(lehuoCourseFairway,  listHole);
		
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球道-通过id删除")
	@ApiOperation(value="球道-通过id删除", notes="球道-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		
		// Any cascade to holes is up to delMain, which gets only the id. OK is returned whenever
		// it completes without throwing.
		lehuoCourseFairwayService.delMain(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "球道-批量删除")
	@ApiOperation(value="球道-批量删除", notes="球道-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is split on commas, so "a,b,c" becomes [a, b, c]. String.split drops trailing empty
		// strings, so "a,b," gives [a, b].
		this.lehuoCourseFairwayService.delBatchMain(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球道-通过id查询")
	@ApiOperation(value="球道-通过id查询", notes="球道-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// Only the fairway row is returned, with no holes attached. Holes come from
		// queryLehuoCourseHoleByMainId.
		LehuoCourseFairway lehuoCourseFairway = lehuoCourseFairwayService.getById(id);
		if(lehuoCourseFairway==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoCourseFairway);
	}
	
	
	/**
	 * 按主表id查询球洞
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球洞通过主表ID查询")
	@ApiOperation(value="球洞主表ID查询", notes="球洞-通主表ID查询")
	@GetMapping(value = "/queryLehuoCourseHoleByMainId")
	public Result<?> queryLehuoCourseHoleListByMainId(@RequestParam(name="id",required=true) String id) {
		// The id is the fairway id. The result is whatever list selectByMainId returns, sent
		// without a null or empty check.
		List<LehuoCourseHole> lehuoCourseHoleList = lehuoCourseHoleService.selectByMainId(id);
		return Result.OK(lehuoCourseHoleList);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoCourseFairway
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoCourseFairway lehuoCourseFairway) {
      // Step.1 组装查询条件查询数据
      QueryWrapper<LehuoCourseFairway> queryWrapper = QueryGenerator.initQueryWrapper(lehuoCourseFairway, request.getParameterMap());
      // The logged-in principal is cast to LoginUser. Its real name is used only in the export's
      // second title.
      LoginUser sysUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();

      //Step.2 获取导出数据
      List<LehuoCourseFairway> queryList = lehuoCourseFairwayService.list(queryWrapper);
      // 过滤选中数据
      String selections = request.getParameter("selections");
      // This list is replaced in both branches, so the new ArrayList is never read.
      List<LehuoCourseFairway> lehuoCourseFairwayList = new ArrayList<LehuoCourseFairway>();
      // With no selections the whole filtered query result is exported.
      if(oConvertUtils.isEmpty(selections)) {
          lehuoCourseFairwayList = queryList;
      }else {
          List<String> selectionList = Arrays.asList(selections.split(","));
          // selections is a comma-separated id list, applied in memory to rows the query already
          // returned. Ids outside that result are ignored, so "x,y" with only x matching exports
          // one row.
          lehuoCourseFairwayList = queryList.stream().filter(item -> selectionList.contains(item.getId())).collect(Collectors.toList());
      }

      // Step.3 组装pageList
      List<LehuoCourseFairwayPage> pageList = new ArrayList<LehuoCourseFairwayPage>();
      // Each exported row is a page VO holding the fairway's fields plus its hole list, again one
      // hole query per fairway.
      for (LehuoCourseFairway main : lehuoCourseFairwayList) {
          LehuoCourseFairwayPage vo = new LehuoCourseFairwayPage();
          BeanUtils.copyProperties(main, vo);
          List<LehuoCourseHole> lehuoCourseHoleList = lehuoCourseHoleService.selectByMainId(main.getId());
          vo.setLehuoCourseHoleList(lehuoCourseHoleList);
          pageList.add(vo);
      }

      // Step.4 AutoPoi 导出Excel
      ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
      // JeecgEntityExcelView renders from these four model keys: file name, row class, export
      // parameters and data.
      mv.addObject("fileName", "球道列表");
      mv.addObject("entity", LehuoCourseFairwayPage.class);
      // The arguments are the main title, a second title naming the exporter, and the sheet name.
      mv.addObject("params", new ExportParams("球道数据", "导出人:" + sysUser.getRealname(), "球道"));
      mv.addObject("data", pageList);
      return mv;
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
      // This cast assumes a multipart upload. A plain request fails here with a
      // ClassCastException.
      MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
      Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
      // Both the success and failure paths return inside the loop, so only the first uploaded file
      // is ever read.
      for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
        MultipartFile file = entity.getValue();// 获取上传文件对象
        ImportParams params = new ImportParams();
        // The sheet is read as two title rows, then one header row, then the data rows.
        params.setTitleRows(2);
        params.setHeadRows(1);
        params.setNeedSave(true);
        try {
          // Each data row maps to a LehuoCourseFairwayPage, including its hole list.
          List<LehuoCourseFairwayPage> list = ExcelImportUtil.importExcel(file.getInputStream(), LehuoCourseFairwayPage.class, params);
          for (LehuoCourseFairwayPage page : list) {
            LehuoCourseFairway po = new LehuoCourseFairway();
            BeanUtils.copyProperties(page, po);
            // Rows are saved one at a time in sheet order through saveMain, as add does. Any
            // exception ends the loop and is returned as the error text.
            lehuoCourseFairwayService.saveMain(po, page.getLehuoCourseHoleList());
          }
          return Result.OK("文件导入成功！数据行数:" + list.size());
        } catch (Exception e) {
          log.error(e.getMessage(),e);
          return Result.error("文件导入失败:"+e.getMessage());
        } finally {
          try {
            // Runs on both success and failure so the upload stream is closed.
            file.getInputStream().close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      // Reached only when the request carries no files.
      return Result.OK("文件导入失败！");
    }

}
