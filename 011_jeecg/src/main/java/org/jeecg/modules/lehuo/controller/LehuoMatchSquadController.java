/*
 * Provides REST endpoints under /lehuo/match/squad for LehuoMatchSquad records: a filtered paged
 * list, a list of all squads of one match, create, update, single and bulk delete, lookup by id,
 * and Excel export and import. Handlers call ILehuoMatchSquadService and wrap the results in
 * Result, while the Excel endpoints defer to the JeecgController base class. The by-match listing
 * returns its rows inside a Page, so it has the same shape as the paged list.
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
import org.jeecg.modules.lehuo.entity.LehuoMatchSquad;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadService;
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
 * @Description: 赛事分队
 */
@Api(tags="赛事分队")
@RestController
@RequestMapping("/lehuo/match/squad")
public class LehuoMatchSquadController extends JeecgController <LehuoMatchSquad, ILehuoMatchSquadService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchSquadController.class);
	/**
	 * Injected service used directly by each CRUD handler and by the by-match listing.
	 */
	@Autowired
	private ILehuoMatchSquadService lehuoMatchSquadService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchSquad
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "赛事分队-分页列表查询")
	@ApiOperation(value="赛事分队-分页列表查询", notes="赛事分队-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchSquad lehuoMatchSquad,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come from the bound entity and the raw parameter map. Without paging
		// parameters, the first 10 squads are returned.
		QueryWrapper<LehuoMatchSquad> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchSquad, req.getParameterMap());
		Page<LehuoMatchSquad> page = new Page<LehuoMatchSquad>(pageNo, pageSize);
		// Turns off MyBatis-Plus count-SQL optimization, so the total is counted over the full
		// generated query instead of a trimmed version of it.
		page.setOptimizeCountSql(false);
		IPage<LehuoMatchSquad> pageList = lehuoMatchSquadService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 通过赛事id查询分队，结果包装为一页返回
	 *
	 * @param matchId
	 * @return
	 */
	@AutoLog(value = "lehuo_match_squad-通过matchid查询")
	@ApiOperation(value="lehuo_match_squad-通过matchid查询", notes="lehuo_match_squad-通过matchid查询")
	@GetMapping(value = "/listByMatchId")
	public Result<?> listByMatchId(@RequestParam(name="matchId",required=true) String matchId) {
		// listByMatchId fetches the squads of the match in one call, with no paging limit applied
		// here.
		List<LehuoMatchSquad> list = lehuoMatchSquadService.listByMatchId(matchId);
		// The no-arg Page keeps its default current, size and total, and only its records are set.
		// A match with 25 squads therefore still comes back as all 25 in one page object.
		Page<LehuoMatchSquad> page = new Page<LehuoMatchSquad>();
		page.setRecords(list);
		return Result.OK(page);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoMatchSquad
	 * @return
	 */
	@AutoLog(value = "赛事分队-添加")
	@ApiOperation(value="赛事分队-添加", notes="赛事分队-添加")
    @PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchSquad lehuoMatchSquad) {
		// Saved as received with no validation, and only a message is returned.
		lehuoMatchSquadService.save(lehuoMatchSquad);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatchSquad
	 * @return
	 */
	@AutoLog(value = "赛事分队-编辑")
	@ApiOperation(value="赛事分队-编辑", notes="赛事分队-编辑")
    @PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchSquad lehuoMatchSquad) {
		// The row is picked by the id carried in the body, and the result of updateById is not
		// checked.
		lehuoMatchSquadService.updateById(lehuoMatchSquad);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "赛事分队-通过id删除")
	@ApiOperation(value="赛事分队-通过id删除", notes="赛事分队-通过id删除")
    @DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Success is reported even when no squad has this id.
		lehuoMatchSquadService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "赛事分队-批量删除")
	@ApiOperation(value="赛事分队-批量删除", notes="赛事分队-批量删除")
    @DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// A list like "s1,s2,s3" becomes three ids removed in one service call. Trailing commas
		// are dropped by String.split, but an inner empty segment passes an empty id along.
		lehuoMatchSquadService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "赛事分队-通过id查询")
	@ApiOperation(value="赛事分队-通过id查询", notes="赛事分队-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMatchSquad lehuoMatchSquad = lehuoMatchSquadService.getById(id);
		// A null from getById means there is no such squad, and it becomes an error result.
		if(lehuoMatchSquad==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchSquad);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoMatchSquad
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMatchSquad lehuoMatchSquad) {
        // Delegates to the base export with the bound entity, the entity class and a title string.
        return super.exportXls(request, lehuoMatchSquad, LehuoMatchSquad.class, "赛事分队");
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
        // Delegates handling of the uploaded file to the base import, which is given the entity
        // class.
        return super.importExcel(request, response, LehuoMatchSquad.class);
    }

}
