/*
 * Handles the REST endpoints for requests to join a team. The list fills each row on the page with
 * its user, looked up through ISysBaseAPI. The add endpoint requires a team id, decides whose
 * request it files, refuses when that user is already an active member or already has a waiting
 * request, defaults the delete flags, and picks the status from the team's join setting before
 * saving. Processing is handed to the service's processRequest. Edit, delete, lookup and Excel
 * import/export are plain pass-throughs to the service or to the JeecgController base.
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

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoTeam;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;
import org.jeecg.modules.lehuo.entity.LehuoTeamUserRequest;
import org.jeecg.modules.lehuo.service.ILehuoTeamService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserRequestService;
import org.jeecg.modules.lehuo.service.ILehuoTeamUserService;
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
 * @Description: 用户加入球队申请
 */
@Api(tags="用户加入球队申请")
@RestController
@RequestMapping("/lehuo/team/userRequest")
@Slf4j
public class LehuoTeamUserRequestController extends JeecgController<LehuoTeamUserRequest, ILehuoTeamUserRequestService> {
	/**
	 * Used only by add, to count current memberships of the user in the team.
	 */
	@Autowired
	private ILehuoTeamUserService lehuoTeamUserService;
	/**
	 * Stores and reads the join requests themselves, and carries out process.
	 */
	@Autowired
	private ILehuoTeamUserRequestService lehuoTeamUserRequestService;
	/**
	 * Turns each request's userId into a LoginUser for the list response.
	 */
	@Autowired
	ISysBaseAPI sysBaseAPI;
	/**
	 * Used by add for the manager check and to read the team's join setting.
	 */
	@Autowired
	ILehuoTeamService lehuoTeamService;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoTeamUserRequest
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "用户加入球队申请-分页列表查询")
	@ApiOperation(value="用户加入球队申请-分页列表查询", notes="用户加入球队申请-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoTeamUserRequest lehuoTeamUserRequest,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come from both the bound entity and the raw request parameters.
		QueryWrapper<LehuoTeamUserRequest> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeamUserRequest, req.getParameterMap());
		Page<LehuoTeamUserRequest> page = new Page<LehuoTeamUserRequest>(pageNo, pageSize);
		IPage<LehuoTeamUserRequest> pageList = lehuoTeamUserRequestService.page(page, queryWrapper);
		// The user lookup runs only when the page actually holds records.
		if(ObjectUtil.isNotEmpty(pageList)){
			List<LehuoTeamUserRequest> records = pageList.getRecords();
			if(ObjectUtil.isNotEmpty(records) && records.size()>0){
				records.forEach(item->{
					// Makes one user lookup per row, so a page of 10 costs 10 calls.
					LoginUser user = sysBaseAPI.getUserById(item.getUserId());
					item.setUser(user);
				});
			}
		}
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param lehuoTeamUserRequest
	 * @return
	 */
	@AutoLog(value = "用户加入球队申请-添加")
	@ApiOperation(value="用户加入球队申请-添加", notes="用户加入球队申请-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoTeamUserRequest lehuoTeamUserRequest) {
		//校验数据
		if(StringUtils.isEmpty(lehuoTeamUserRequest.getTeamId())){
			// Without a team id, nothing is queried or saved.
			return Result.error("球队ID不能为空");
		}

		//设置申请人
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		//为他人申请仅限球队领袖、管理员
		if(StringUtils.isEmpty(lehuoTeamUserRequest.getUserId()) || (!loginUser.getId().equals(lehuoTeamUserRequest.getUserId())
				&& !"99".equals(loginUser.getWorkGroup()) && !lehuoTeamService.checkIsManager(lehuoTeamUserRequest.getTeamId(), loginUser.getId()))){
			// The userId in the body is kept only when it is set and either matches the caller, or
			// the caller's workGroup is "99", or checkIsManager is true for the caller. Otherwise
			// the caller's own id replaces it. For example, user A sending userId B, with no such
			// role, files the request for A. Because || and && short-circuit, checkIsManager runs
			// only after the earlier tests fail.
			lehuoTeamUserRequest.setUserId(loginUser.getId());
		}

		//查询是否已是该球队的成员
		LambdaQueryWrapper<LehuoTeamUser> wrapperUser = new LambdaQueryWrapper<>();
		// The membership check counts rows for this team and user that are not deleted and whose
		// status is not quit.
		wrapperUser.eq(LehuoTeamUser::getTeamId, lehuoTeamUserRequest.getTeamId());
		wrapperUser.eq(LehuoTeamUser::getUserId, lehuoTeamUserRequest.getUserId());
		wrapperUser.eq(LehuoTeamUser::getDelFlag, CommonConstant.NO);
		// Rows with the quit status are left out, so a user who left the team can apply again.
		wrapperUser.ne(LehuoTeamUser::getStatus, LehuoConstant.TEAM_USER_STATUS_QUIT);
		Long count = lehuoTeamUserService.count(wrapperUser);
		// Any matching membership row blocks a new request.
		if(count>0){
			return Result.error("您已是球队成员，无需再申请加入");
		}

		//查询是否已经申请过加入该球队
		LambdaQueryWrapper<LehuoTeamUserRequest> wrapperUserRequest = new LambdaQueryWrapper<>();
		// Only waiting requests for this team and user with userDelFlag NO block a new one.
		// Requests that were agreed, refused or deleted by the user do not.
		wrapperUserRequest.eq(LehuoTeamUserRequest::getTeamId, lehuoTeamUserRequest.getTeamId());
		wrapperUserRequest.eq(LehuoTeamUserRequest::getUserId, lehuoTeamUserRequest.getUserId());
		wrapperUserRequest.eq(LehuoTeamUserRequest::getUserDelFlag, CommonConstant.NO);
		wrapperUserRequest.eq(LehuoTeamUserRequest::getStatus, LehuoConstant.TEAM_USER_REQUEST_STATUS_WAITACCEPT);
		Long pendingRequestCount = lehuoTeamUserRequestService.count(wrapperUserRequest);
		if(pendingRequestCount>0){
			return Result.error("您已申请加入");
		}

		//设置是否删除属性
		if(lehuoTeamUserRequest.getUserDelFlag() == null){
			// Delete flags are filled with NO only when the client left them null; values that
			// were sent are kept.
			lehuoTeamUserRequest.setUserDelFlag(CommonConstant.NO);
		}
		if(lehuoTeamUserRequest.getTeamDelFlag() == null){
			lehuoTeamUserRequest.setTeamDelFlag(CommonConstant.NO);
		}

		//根据加入的方式，设置默认的状态
		LehuoTeam team = lehuoTeamService.getById(lehuoTeamUserRequest.getTeamId());
		// If no team has this id, the status stays as the client sent it and the request is still
		// saved.
		if(ObjectUtil.isNotEmpty(team)){
			// A team that admits members at once gets the request stored as already agreed. Every
			// other join setting stores it as waiting. This method creates no membership row
			// itself.
			if(LehuoConstant.TEAM_JOIN_IMMEDIATELY.equals(team.getJoinFlag())){
				lehuoTeamUserRequest.setStatus(LehuoConstant.TEAM_USER_REQUEST_STATUS_AGREED);
			}else{
				lehuoTeamUserRequest.setStatus(LehuoConstant.TEAM_USER_REQUEST_STATUS_WAITACCEPT);
			}
		}
		// Saves after all checks, so a refused request writes nothing.
		lehuoTeamUserRequestService.save(lehuoTeamUserRequest);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param lehuoTeamUserRequest
	 * @return
	 */
	@AutoLog(value = "用户加入球队申请-编辑")
	@ApiOperation(value="用户加入球队申请-编辑", notes="用户加入球队申请-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoTeamUserRequest lehuoTeamUserRequest) {
		// Overwrites the fields sent for the row with this id; none of the checks made in add are
		// repeated here.
		lehuoTeamUserRequestService.updateById(lehuoTeamUserRequest);
		return Result.OK("编辑成功!");
	}

	/**
	 *  处理请求
	 *
	 * @param lehuoTeamUserRequest
	 * @return
	 */
	@AutoLog(value = "用户加入球队申请-处理请求")
	@ApiOperation(value="用户加入球队申请-处理请求", notes="用户加入球队申请-处理请求")
	@PutMapping(value = "/process")
	public Result<?> process(@RequestBody LehuoTeamUserRequest lehuoTeamUserRequest) {
		// All effects of accepting or refusing a request are left to processRequest. The success
		// message is returned whenever that call does not throw.
		lehuoTeamUserRequestService.processRequest(lehuoTeamUserRequest);
		return Result.OK("处理成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用户加入球队申请-通过id删除")
	@ApiOperation(value="用户加入球队申请-通过id删除", notes="用户加入球队申请-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Answers success even when no row has this id.
		lehuoTeamUserRequestService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "用户加入球队申请-批量删除")
	@ApiOperation(value="用户加入球队申请-批量删除", notes="用户加入球队申请-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits ids on commas with no trimming, the same way as the other batch deletes.
		this.lehuoTeamUserRequestService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用户加入球队申请-通过id查询")
	@ApiOperation(value="用户加入球队申请-通过id查询", notes="用户加入球队申请-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// A missing row becomes an error Result instead of a null payload.
		LehuoTeamUserRequest lehuoTeamUserRequest = lehuoTeamUserRequestService.getById(id);
		if(lehuoTeamUserRequest==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoTeamUserRequest);
	}

  /**
      * 导出excel
   *
   * @param request
   * @param lehuoTeamUserRequest
   */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoTeamUserRequest lehuoTeamUserRequest) {
      // Exports rows matching the bound entity under the title "用户加入球队申请".
      return super.exportXls(request, lehuoTeamUserRequest, LehuoTeamUserRequest.class, "用户加入球队申请");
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
      // Imports the uploaded Excel file as LehuoTeamUserRequest rows through the base class.
      return super.importExcel(request, response, LehuoTeamUserRequest.class);
  }

}
