/*
 * Serves the REST endpoints under /lehuo/team/groupUser for the records that place users in team
 * groups. Most endpoints hand the record straight to ILehuoTeamGroupUserService or to the
 * JeecgController base class. The paged list adds two lookups per row: the system user through
 * ISysBaseAPI and the handicap through ILehuoGameService. The batch add takes a whole
 * LehuoTeamGroup body and passes its id and member list to the service in one call.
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

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoTeamGroup;
import org.jeecg.modules.lehuo.entity.LehuoTeamGroupUser;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoTeamGroupUserService;
import org.jeecg.modules.lehuo.service.ILehuoUserConfigService;
import org.jeecg.modules.lehuo.vo.LehuoUserHandicapVo;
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
 * @Description: 球队分组用户
 */
@Api(tags="球队分组用户")
@RestController
@RequestMapping("/lehuo/team/groupUser")
public class LehuoTeamGroupUserController extends JeecgController<LehuoTeamGroupUser, ILehuoTeamGroupUserService> {
	 private static final Logger log = LoggerFactory.getLogger(LehuoTeamGroupUserController.class);

	@Autowired
	private ILehuoTeamGroupUserService lehuoTeamGroupUserService;

	 /**
	  * Used only to look up each member's handicap in queryPageList.
	  */
	 @Autowired
	 private ILehuoGameService lehuoGameService;

	 @Autowired
	 private ILehuoUserConfigService lehuoUserConfigService;

	 /**
	  * Resolves a member's userId into the LoginUser attached to each listed record.
	  */
	 @Autowired
	 private ISysBaseAPI sysBaseAPI;
	/**
	 * 分页列表查询
	 *
	 * @param lehuoTeamGroupUser
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球队分组用户-分页列表查询")
	@ApiOperation(value="球队分组用户-分页列表查询", notes="球队分组用户-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoTeamGroupUser lehuoTeamGroupUser,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="1000") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions come from the bound entity together with the raw request parameters,
		// so a caller can filter by group id.
		QueryWrapper<LehuoTeamGroupUser> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeamGroupUser, req.getParameterMap());
		// The default page size is 1000, not 10, so a call without pageNo or pageSize usually
		// returns all matching members at once.
		Page<LehuoTeamGroupUser> page = new Page<LehuoTeamGroupUser>(pageNo, pageSize);
		// Keeps MyBatis-Plus from rewriting the count query, so the total reflects the query as
		// built.
		page.setOptimizeCountSql(false);
		IPage<LehuoTeamGroupUser> pageList = lehuoTeamGroupUserService.page(page, queryWrapper);

		List<LehuoTeamGroupUser> records = pageList.getRecords();
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			// Each row costs two extra calls, one user lookup and one handicap lookup, so a full
			// default page of 1000 rows makes 2000 calls.
			records.forEach(item -> {
				// The user is looked up by the record's userId, and whatever comes back is set on
				// the record without a check.
				LoginUser user = sysBaseAPI.getUserById(item.getUserId());
				item.setUser(user);

				// 获取差点信息
				LehuoUserHandicapVo handicapVo = lehuoGameService.getUserHandicap(item.getUserId());
				item.setUserHandicap(handicapVo);
			});
		}
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param lehuoTeamGroupUser
	 * @return
	 */
	@AutoLog(value = "球队分组用户-添加")
	@ApiOperation(value="球队分组用户-添加", notes="球队分组用户-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoTeamGroupUser lehuoTeamGroupUser) {
		lehuoTeamGroupUserService.save(lehuoTeamGroupUser);
		return Result.OK("添加成功！");
	}

	/**
	 * 批量添加
	 *
	 * @param teamGroup
	 * @return
	 */
	@AutoLog(value = "球队分组用户-批量添加")
	@ApiOperation(value="球队分组用户-批量添加", notes="球队分组用户-批量添加")
	@PostMapping(value = "/addBatch")
	public Result<?> addBatch(@RequestBody LehuoTeamGroup teamGroup) {
		// The request body is a group, not a member: its id names the target group, and groupUsers
		// carries the members to add.
		String groupId = teamGroup.getId();
		List<LehuoTeamGroupUser> teamUsers = teamGroup.getGroupUsers();
		// How duplicates or existing members are treated is up to the service, and this endpoint
		// returns the same success message in every case.
		lehuoTeamGroupUserService.addBatchByTeamUserIds(groupId, teamUsers);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoTeamGroupUser
	 * @return
	 */
	@AutoLog(value = "球队分组用户-编辑")
	@ApiOperation(value="球队分组用户-编辑", notes="球队分组用户-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoTeamGroupUser lehuoTeamGroupUser) {
		// Updates the row whose id matches the body's id.
		lehuoTeamGroupUserService.updateById(lehuoTeamGroupUser);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球队分组用户-通过id删除")
	@ApiOperation(value="球队分组用户-通过id删除", notes="球队分组用户-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		lehuoTeamGroupUserService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "球队分组用户-批量删除")
	@ApiOperation(value="球队分组用户-批量删除", notes="球队分组用户-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids are split on commas, and trailing empty entries from String.split are dropped before
		// the delete.
		this.lehuoTeamGroupUserService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球队分组用户-通过id查询")
	@ApiOperation(value="球队分组用户-通过id查询", notes="球队分组用户-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoTeamGroupUser lehuoTeamGroupUser = lehuoTeamGroupUserService.getById(id);
		// A null lookup returns an error result rather than an OK result with empty data.
		if(lehuoTeamGroupUser==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoTeamGroupUser);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoTeamGroupUser
    */
    @RequestMapping("/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoTeamGroupUser lehuoTeamGroupUser) {
        // Delegates to the base-class export, using "球队分组用户" as the title and the bound entity as
        // the filter.
        return super.exportXls(request, lehuoTeamGroupUser, LehuoTeamGroupUser.class, "球队分组用户");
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
        // The base class parses the uploaded Excel file into LehuoTeamGroupUser rows.
        return super.importExcel(request, response, LehuoTeamGroupUser.class);
    }

}
