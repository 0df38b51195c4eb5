/*
 * Exposes HTTP endpoints for team records. These cover standard paged, id-based and batch CRUD
 * plus Excel import and export, along with one custom lookup by user id and team name. Each
 * endpoint passes straight through to the injected team service or to the inherited base
 * controller. Every endpoint except the custom lookup wraps its answer in a Result.
 */
package org.jeecg.modules.geke.teams.controller;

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
import org.jeecg.modules.geke.teams.entity.Teams;
import org.jeecg.modules.geke.teams.service.ITeamsService;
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
 * 团队主表 前端控制器
 * </p>
 *
 */
@Api(tags="团队")
@RestController
@RequestMapping("/teams/teams")
public class TeamsController extends JeecgController<Teams, ITeamsService> {
	private static final Logger log = LoggerFactory.getLogger(TeamsController.class);
	@Autowired
	private ITeamsService teamsService;


//    通过团队名称和userid查询团队
@GetMapping(value = "/queryUserTeams")
public List<Teams> queryUserTeams(String userId,String name){
	return teamsService.queryTeamsById(userId, name);
}
	/*---------------------------------主表处理-begin-------------------------------------*/

	/**
	 * 分页列表查询
	 *
	 * @param teams
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "团队-分页列表查询")
	@ApiOperation(value="团队-分页列表查询", notes="团队-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(Teams teams,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// QueryGenerator builds the filter from the bound Teams fields and the raw request
		// parameters. pageNo and pageSize default to 1 and 10, so a request with neither asks for
		// the first page of ten rows.
		QueryWrapper<Teams> queryWrapper = QueryGenerator.initQueryWrapper(teams, req.getParameterMap());
		Page<Teams> page = new Page<Teams>(pageNo, pageSize);
		IPage<Teams> pageList = teamsService.page(page, queryWrapper);
		return Result.OK(pageList);
	}


	/**
	 * 添加
	 *
	 * @param teams
	 * @return
	 */
	@AutoLog(value = "团队-添加")
	@ApiOperation(value="团队-添加", notes="团队-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody Teams teams) {
		teamsService.save(teams);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param teams
	 * @return
	 */
	@AutoLog(value = "团队-编辑")
	@ApiOperation(value="团队-编辑", notes="团队-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody Teams teams) {
		// updateById matches on the entity's id. Under MyBatis-Plus default settings, fields left
		// null in the body are not written, so other columns keep their values.
		teamsService.updateById(teams);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "团队-通过id删除")
	@ApiOperation(value="团队-通过id删除", notes="团队-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		teamsService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "团队-批量删除")
	@ApiOperation(value="团队-批量删除", notes="团队-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated list: "a,b" gives two ids. String.split drops trailing empty
		// pieces, so "a,b," also gives two, while "a,,b" keeps an empty middle id.
		this.teamsService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "团队-通过id查询")
	@ApiOperation(value="团队-通过id查询", notes="团队-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// getById yields null when no row matches, and that null is still returned inside
		// Result.OK.
		Teams teams = teamsService.getById(id);
		return Result.OK(teams);
	}


    /**
    * 导出excel
    *
    * @param request
    * @param teams
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, Teams teams) {
        // Delegates to the base controller, passing the Teams class and the label "团队".
        return super.exportXls(request, teams, Teams.class, "团队");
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
        // Delegates the whole import to the base controller, with Teams as the row type.
        return super.importExcel(request, response, Teams.class);
    }

}
