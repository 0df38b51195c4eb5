/*
 * Serves /lehuo/match/user, whose records pair a matchId with a userId. The paged list reads
 * LehuoMatchUser rows through ILehuoMatchUserService and then attaches a LoginUser to each row via
 * ISysBaseAPI. Joining and batch adding first check that a match id is present, then pass it,
 * alone or with a user list, to service methods. Single and batch deletes ask
 * ILehuoMatchService.checkUserInGroup about every targeted row and refuse if any user is already
 * grouped. Because of that order, rows are removed only after every check passes. The remaining
 * endpoints are plain save, update, lookup and Excel calls, with Excel delegated to
 * JeecgController.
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

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchUser;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.service.ILehuoMatchUserService;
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
 * @Description: lehuo_match_user
 */
@Api(tags="lehuo_match_user")
@RestController
@RequestMapping("/lehuo/match/user")
public class LehuoMatchUserController extends JeecgController<LehuoMatchUser, ILehuoMatchUserService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchUserController.class);
	@Autowired
	private ILehuoMatchUserService lehuoMatchUserService;

	/**
	 * This service is used only by the two delete endpoints, to test whether a match user already
	 * sits in a group.
	 */
	@Autowired
	private ILehuoMatchService lehuoMatchService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchUser
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog("lehuo_match_user-分页列表查询")
	@ApiOperation(value="lehuo_match_user-分页列表查询", notes="lehuo_match_user-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchUser lehuoMatchUser,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="30") Integer pageSize,
								   HttpServletRequest req) {
		// Filters come from the bound entity plus the request parameters. Here pageSize defaults
		// to 30 rather than 10.
		QueryWrapper<LehuoMatchUser> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchUser, req.getParameterMap());
		Page<LehuoMatchUser> page = new Page<LehuoMatchUser>(pageNo, pageSize);
		IPage<LehuoMatchUser> pageList = lehuoMatchUserService.page(page, queryWrapper);
		// getRecords returns the page's own list, so setting user on each element changes the
		// objects inside pageList, and those enriched rows are what Result.OK sends back.
		List<LehuoMatchUser> records = pageList.getRecords();
		// Enrichment is skipped when the record list is null or has no elements.
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			records.forEach(item -> {
				// There is one getUserById call per record, so a full page of 30 rows means 30
				// lookups. The lookup uses the row's userId, and whatever it returns is stored on
				// the row as is.
				LoginUser user = sysBaseAPI.getUserById(item.getUserId());
				item.setUser(user);
			});
		}
		return Result.OK(pageList);
	}

	/**
	 * Field injection does not depend on where a field is declared, so queryPageList above can use
	 * this field.
	 */
	@Autowired
    ISysBaseAPI sysBaseAPI;
	/**
	 *   添加
	 *
	 * @param lehuoMatchUser
	 * @return
	 */
	@AutoLog("lehuo_match_user-添加")
	@ApiOperation(value="lehuo_match_user-添加", notes="lehuo_match_user-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchUser lehuoMatchUser) {
		// This is a plain insert; the controller does no duplicate or group check here, unlike
		// joinMatch, which goes through the service's join method.
		lehuoMatchUserService.save(lehuoMatchUser);
		return Result.OK("添加成功！");
	}

	/**
	 * 加入赛事
	 *
	 * @param lehuoMatchUser
	 * @return
	 */
	@AutoLog("lehuo_match_user-加入赛事")
	@ApiOperation(value="lehuo_match_user-加入赛事", notes="lehuo_match_user-加入赛事")
	@PostMapping(value = "/joinMatch")
	public Result<?> joinMatch(@RequestBody LehuoMatchUser lehuoMatchUser) {
		// Only matchId is read from the body, and joinMatch receives nothing else, so a userId or
		// any other field in the request is ignored. A null body or an empty matchId returns an
		// error Result.
		if(!ObjectUtil.isEmpty(lehuoMatchUser) && !StringUtils.isEmpty(lehuoMatchUser.getMatchId())){
			lehuoMatchUserService.joinMatch(lehuoMatchUser.getMatchId());
			return Result.OK("添加成功！");
		} else {
			return Result.error("参数错误！");
		}
	}

	/**
	 * 批量添加赛事人员
	 *
	 * @param lehuoMatch
	 * @return
	 */
	@AutoLog("lehuo_match_user-批量添加赛事人员")
	@ApiOperation(value="lehuo_match_user-批量添加赛事人员", notes="lehuo_match_user-批量添加赛事人员")
	@PostMapping(value = "/addBatch")
	public Result<?> addBatch(@RequestBody LehuoMatch lehuoMatch) {
		// The body is a LehuoMatch, not a match user. Its id names the match, and its matchUsers
		// list is passed along for the service to add.
		if(!ObjectUtil.isEmpty(lehuoMatch) && !StringUtils.isEmpty(lehuoMatch.getId())){
			lehuoMatchUserService.addBatch(lehuoMatch.getId(), lehuoMatch.getMatchUsers());
			return Result.OK("添加成功！");
		} else {
			return Result.error("参数错误！");
		}
	}

	/**
	 *  编辑
	 *
	 * @param lehuoMatchUser
	 * @return
	 */
	@AutoLog("lehuo_match_user-编辑")
	@ApiOperation(value="lehuo_match_user-编辑", notes="lehuo_match_user-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchUser lehuoMatchUser) {
		lehuoMatchUserService.updateById(lehuoMatchUser);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("lehuo_match_user-通过id删除")
	@ApiOperation(value="lehuo_match_user-通过id删除", notes="lehuo_match_user-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {

		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// The row is loaded first so that its matchId and userId are available for the group
		// check. A missing row ends in an error rather than a delete.
		LehuoMatchUser matchUser = lehuoMatchUserService.getById(id);
		if (ObjectUtil.isEmpty(matchUser)) {
			return Result.error("该人员不在赛事中!");
		}
		// A user already placed in a group for this match cannot be removed, so the row stays and
		// an error is returned.
		if (lehuoMatchService.checkUserInGroup(matchUser.getMatchId(), matchUser.getUserId())) {
			return Result.error("球员已分组，不能删除!");
		}
		lehuoMatchUserService.removeById(id);   // 删除球员
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog("lehuo_match_user-批量删除")
	@ApiOperation(value="lehuo_match_user-批量删除", notes="lehuo_match_user-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids are split on commas as in the type controller, so "a,b" gives two ids.
		List<String> idList = Arrays.asList(ids.split(","));
		// Every row found is checked before anything is deleted, so one grouped user aborts the
		// whole batch and nothing is removed. Ids that have no row are not returned by listByIds
		// and so are not checked.
		for (LehuoMatchUser matchUser : lehuoMatchUserService.listByIds(idList)) {
			if (lehuoMatchService.checkUserInGroup(matchUser.getMatchId(), matchUser.getUserId())) {
				return Result.error("球员已分组，不能删除!");
			}
		}
		// This line is reached only when no listed user is in a group.
		this.lehuoMatchUserService.removeByIds(idList);
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("lehuo_match_user-通过id查询")
	@ApiOperation(value="lehuo_match_user-通过id查询", notes="lehuo_match_user-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMatchUser lehuoMatchUser = lehuoMatchUserService.getById(id);
		// A null from getById is turned into an error Result.
		if(lehuoMatchUser==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchUser);
	}

  /**
      * 导出excel
   *
   * @param request
   * @param lehuoMatchUser
   */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoMatchUser lehuoMatchUser) {
      // The base export receives the bound entity and the table name as its label.
      return super.exportXls(request, lehuoMatchUser, LehuoMatchUser.class, "lehuo_match_user");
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
      // The base class parses the upload and saves the LehuoMatchUser rows.
      return super.importExcel(request, response, LehuoMatchUser.class);
  }

}
