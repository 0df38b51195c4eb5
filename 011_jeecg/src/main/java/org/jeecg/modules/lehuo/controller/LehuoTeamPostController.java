/*
 * Serves the REST endpoints for post (职务) records: a filtered paged list, a combined list of
 * system posts plus one team's posts, create, update, single and comma-separated batch delete,
 * lookup by id, and Excel export and import. The CRUD handlers call the injected
 * ILehuoTeamPostService and wrap what it returns in Result. Export and import pass the entity
 * class to the helpers inherited from JeecgController. The injected service is the only state, and
 * no endpoint depends on another being called first.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoTeamPost;
import org.jeecg.modules.lehuo.service.ILehuoTeamPostService;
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
 * @Description: 职务
 */
@Api(tags="职务")
@RestController
@RequestMapping("/lehuo/team/post")
@Slf4j
public class LehuoTeamPostController extends JeecgController<LehuoTeamPost, ILehuoTeamPostService> {
	/**
	 * Service behind every CRUD handler here; the base class is parameterised with the same
	 * service type for its export and import helpers.
	 */
	@Autowired
	private ILehuoTeamPostService lehuoTeamPostService;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoTeamPost
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "职务-分页列表查询")
	@ApiOperation(value="职务-分页列表查询", notes="职务-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoTeamPost lehuoTeamPost,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The where clause is built from both the bound entity and the raw request parameter map,
		// so filters can arrive either way.
		QueryWrapper<LehuoTeamPost> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeamPost, req.getParameterMap());
		Page<LehuoTeamPost> page = new Page<LehuoTeamPost>(pageNo, pageSize);
		// With count optimisation off, MyBatis-Plus runs the total count over the query as written
		// instead of trimming parts such as ORDER BY from the count SQL.
		page.setOptimizeCountSql(false);
		// Fills the page with its rows and total count; for example pageNo 2 and pageSize 10
		// returns rows 11 to 20.
		IPage<LehuoTeamPost> pageList = lehuoTeamPostService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 查询系统职务及该球队的职务
	 *
	 * @param teamId
	 * @param req
	 * @return
	 */
	@AutoLog(value = "职务-分页列表查询")
	@ApiOperation(value="职务-分页列表查询", notes="职务-分页列表查询")
	@GetMapping(value = "/listByTeamId")
	public Result<?> listByTeamId(@RequestParam(name="teamId") String teamId,
								  HttpServletRequest req) {
		//查询系统类型的职务
		LambdaQueryWrapper<LehuoTeamPost> wrapperSys = new LambdaQueryWrapper<>();
		// System posts are the rows whose type equals CommonConstant.YES, and they are returned
		// for every team.
		wrapperSys.eq(LehuoTeamPost::getType, CommonConstant.YES);
		List<LehuoTeamPost> listSys = lehuoTeamPostService.list(wrapperSys);

		//查询该球队的职务
		LambdaQueryWrapper<LehuoTeamPost> wrapper = new LambdaQueryWrapper<>();
		// Team posts are matched only by teamId, whatever their type.
		wrapper.eq(LehuoTeamPost::getTeamId, teamId);
		List<LehuoTeamPost> listPostOfTeam = lehuoTeamPostService.list(wrapper);
		// Team posts go after the system posts. The two lists are not de-duplicated, so a row with
		// type YES and this teamId appears twice.
		if(ObjectUtil.isNotEmpty(listPostOfTeam)){
			listSys.addAll(listPostOfTeam);
		}
		// An unknown teamId gives just the system posts, not an error.
		return Result.OK(listSys);
	}

	/**
	 *   添加
	 *
	 * @param lehuoTeamPost
	 * @return
	 */
	@AutoLog(value = "职务-添加")
	@ApiOperation(value="职务-添加", notes="职务-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoTeamPost lehuoTeamPost) {
		// The reply is the same success message whatever save returns.
		lehuoTeamPostService.save(lehuoTeamPost);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param lehuoTeamPost
	 * @return
	 */
	@AutoLog(value = "职务-编辑")
	@ApiOperation(value="职务-编辑", notes="职务-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoTeamPost lehuoTeamPost) {
		// The row to change is found by the id inside the request body.
		lehuoTeamPostService.updateById(lehuoTeamPost);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "职务-通过id删除")
	@ApiOperation(value="职务-通过id删除", notes="职务-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Answers success even when no row has this id.
		lehuoTeamPostService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "职务-批量删除")
	@ApiOperation(value="职务-批量删除", notes="职务-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids are split on commas without trimming: "a,b" gives [a, b], but "a, b" gives [a, "
		// b"].
		this.lehuoTeamPostService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "职务-通过id查询")
	@ApiOperation(value="职务-通过id查询", notes="职务-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoTeamPost lehuoTeamPost = lehuoTeamPostService.getById(id);
		// getById returns null when no row matches, and that becomes an error Result instead of an
		// empty success.
		if(lehuoTeamPost==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoTeamPost);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param lehuoTeamPost
	 */
	@RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoTeamPost lehuoTeamPost) {
        // The bound entity acts as the export filter, and "职务" is the sheet title.
        return super.exportXls(request, lehuoTeamPost, LehuoTeamPost.class, "职务");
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
		// The uploaded file is read from the request and parsed into LehuoTeamPost rows by the
		// base class.
		return super.importExcel(request, response, LehuoTeamPost.class);
    }

}
