/*
 * Exposes HTTP endpoints for vacation records. These cover standard paged, id-based and batch CRUD
 * with Excel import and export, plus one lookup that pairs a user id with the current server time.
 * Each endpoint forwards to the injected vacation service or to the inherited base controller.
 * Every endpoint except the time-stamped lookup returns a Result wrapper.
 */
package org.jeecg.modules.geke.vacation.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.geke.vacation.entity.Vacation;
import org.jeecg.modules.geke.vacation.service.IVacationService;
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
 * <p>
 * 假期表 前端控制器
 * </p>
 *
 */
@Api(tags="假期表")
@RestController
@RequestMapping("/vacation/vacation")
public class VacationController extends JeecgController<Vacation, IVacationService> {
	private static final Logger log = LoggerFactory.getLogger(VacationController.class);
	@Autowired
	private IVacationService vacationService;

//获取数据
@GetMapping(value = "/list2")
public Map<String,Object> queryList(String userid){
	// The time comes from the server's default time zone. It is formatted as zero-padded
	// year-month-day hour:minute:second on a 24-hour clock, so the service receives a string that
	// changes every second.
	LocalDateTime dateTime=LocalDateTime.now();
	String formattedDate = dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		return vacationService.queryList(userid,formattedDate);
	}
	
	/*---------------------------------主表处理-begin-------------------------------------*/
	
	/**
	 * 分页列表查询
	 *
	 * @param vacation
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "假期表-分页列表查询")
	@ApiOperation(value="假期表-分页列表查询", notes="假期表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(Vacation vacation,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filters come from the bound Vacation fields plus the raw request parameters. Omitted
		// paging defaults to page 1 of 10 rows; pageNo=3 with pageSize=20, for example, asks for
		// rows 41 to 60.
		QueryWrapper<Vacation> queryWrapper = QueryGenerator.initQueryWrapper(vacation, req.getParameterMap());
		Page<Vacation> page = new Page<Vacation>(pageNo, pageSize);
		IPage<Vacation> pageList = vacationService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	
	/**
	 * 添加
	 *
	 * @param vacation
	 * @return
	 */
	@AutoLog(value = "假期表-添加")
	@ApiOperation(value="假期表-添加", notes="假期表-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody Vacation vacation) {
		vacationService.save(vacation);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param vacation
	 * @return
	 */
	@AutoLog(value = "假期表-编辑")
	@ApiOperation(value="假期表-编辑", notes="假期表-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody Vacation vacation) {
		// Under MyBatis-Plus default settings, null fields in the body are skipped in the update,
		// so only supplied columns change for the row with that id.
		vacationService.updateById(vacation);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "假期表-通过id删除")
	@ApiOperation(value="假期表-通过id删除", notes="假期表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		vacationService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "假期表-批量删除")
	@ApiOperation(value="假期表-批量删除", notes="假期表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Uses the same comma splitting as single-field lists: "a,b" names two ids, and an empty
		// string yields a single empty id.
		this.vacationService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "假期表-通过id查询")
	@ApiOperation(value="假期表-通过id查询", notes="假期表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// Returns Result.OK even when no row matches, with a null body.
		Vacation vacation = vacationService.getById(id);
		return Result.OK(vacation);
	}


    /**
    * 导出excel
    *
    * @param request
    * @param vacation
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, Vacation vacation) {
        // Delegates to the base controller, passing the Vacation class and the label "假期表".
        return super.exportXls(request, vacation, Vacation.class, "假期表");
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
        // The base controller handles the whole import, with Vacation as the row type.
        return super.importExcel(request, response, Vacation.class);
    }

}
