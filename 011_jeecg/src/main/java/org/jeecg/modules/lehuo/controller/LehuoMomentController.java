/*
 * REST endpoints for moments (user posts): three paged list views, creating a post after a WeChat
 * content check, adding and cancelling favorites, editing, toggling the featured flag, deleting,
 * loading one post with its details, and Excel import and export through the base controller. The
 * list endpoints share one path. Each builds a query from the request's parameters, keeps rows
 * whose del_flag equals CommonConstant.NO, and pages without count-SQL optimization. It then
 * passes the records to generateMoreInfoForList and attaches a hobby to each record whose type is
 * set. The caller's identity always comes from the Shiro subject's principal, cast to LoginUser.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.WeChatUtil;
import org.jeecg.modules.lehuo.entity.LehuoMoment;
import org.jeecg.modules.lehuo.entity.LehuoTourist;
import org.jeecg.modules.lehuo.entity.LehuoUserHobby;
import org.jeecg.modules.lehuo.service.ILehuoMomentService;
import org.jeecg.modules.lehuo.service.ILehuoTouristService;
import org.jeecg.modules.lehuo.service.ILehuoUserHobbyService;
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
 * @Description: 时刻、动态
 */
@Api(tags = "时刻、动态")
@RestController
@RequestMapping("/lehuo/moment")
public class LehuoMomentController extends JeecgController<LehuoMoment, ILehuoMomentService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMomentController.class);

	/**
	 * Service behind every moment read and write in this controller, including paging and the
	 * favorite operations.
	 */
	@Autowired
	private ILehuoMomentService sysMomentService;
	@Autowired
	private ILehuoTouristService touristService;
	@Autowired
	private ILehuoUserHobbyService userHobbyService;

	@Autowired
	private ISysBaseAPI sysBaseAPI;

	@Autowired
	RedisUtil redisUtil;

	@Autowired
	WeChatUtil weChatUtil;

	/**
	 * 分页列表查询 - 我发布的Moment
	 *
	 * @param sysMoment
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "分页列表 - 我发布的Moment")
	@ApiOperation(value = "分页列表 - 我发布的Moment", notes = "分页列表 - 我发布的Moment")
	@GetMapping("/listMine")
	public Result<?> queryPageListMine(LehuoMoment sysMoment,
														   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
														   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
														   HttpServletRequest req) {
		// QueryGenerator turns the bound entity's fields and the raw request parameters into
		// conditions; the deleted-row filter is added after it.
		QueryWrapper<LehuoMoment> queryWrapper = QueryGenerator.initQueryWrapper(sysMoment, req.getParameterMap());
		queryWrapper.eq("del_flag", CommonConstant.NO);

		// 根据个人或者组队信息查询
		String teamFlag = req.getParameter("teamFlag");
		// Personal and team filters: "team" keeps only rows with a team_id, "mine" keeps only rows
		// without one, and any other value or a missing parameter adds no team filter. This
		// endpoint reads teamFlag with values team/mine, while /list reads teamflag with 10/20.
		if ("team".equals(teamFlag)) {
			queryWrapper.isNotNull("team_id");
		} else if ("mine".equals(teamFlag)) {
			queryWrapper.isNull("team_id");
		}

		// Limits results to moments posted by the authenticated caller.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		queryWrapper.eq("user_id", loginUser.getId());

		Page<LehuoMoment> page = new Page<LehuoMoment>(pageNo, pageSize);
		// With count optimization turned off, MyBatis-Plus runs the total-count query on the SQL
		// as built rather than a simplified form of it.
		page.setOptimizeCountSql(false);
		IPage<LehuoMoment> pageList = sysMomentService.page(page, queryWrapper);

		List<LehuoMoment> records = pageList.getRecords();
		// Called for its effect on the page's records before hobbies are attached; the return
		// value, if any, is not used.
		sysMomentService.generateMoreInfoForList(records);

		// 将Moment的爱好得到
		List<Integer> listType = records.stream().map(LehuoMoment::getType).collect(Collectors.toList());
		// listType holds one entry per record, nulls included, so it is non-empty whenever the
		// page has rows. The caller's hobbies for all these types are fetched in one batch and
		// keyed by code; Collectors.toMap throws if two returned hobbies share a code.
		if(ObjectUtil.isNotEmpty(listType) && listType.size() > 0){
			List<LehuoUserHobby> listHobby = userHobbyService.listByCodes(loginUser.getId(), listType);
			if(ObjectUtil.isNotEmpty(listHobby) && listHobby.size() > 0){
				Map<Integer,LehuoUserHobby> mapUserHobby = listHobby.stream().collect(
						Collectors.toMap(LehuoUserHobby::getCode, item->item));
				for (LehuoMoment record : records) {
					if(record.getType() != null){
						// A record whose type has no matching hobby gets null.
						record.setUserHobby(mapUserHobby.get(record.getType()));
					}
				}
			}
		}
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 *
	 * @param sysMoment
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "分页列表 - 我发布的Moment")
	@ApiOperation(value = "分页列表 - 我发布的Moment", notes = "分页列表 - 我发布的Moment")
	@GetMapping("/listForTeam")
	public Result<?> queryPageListForTeam(LehuoMoment sysMoment,
	@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
	@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
	HttpServletRequest req) {
		// No user or team restriction is added here beyond what QueryGenerator builds from the
		// request, so the page can hold anyone's moments.
		QueryWrapper<LehuoMoment> queryWrapper = QueryGenerator.initQueryWrapper(sysMoment, req.getParameterMap());
		queryWrapper.eq("del_flag", CommonConstant.NO);

		Page<LehuoMoment> page = new Page<LehuoMoment>(pageNo, pageSize);
		page.setOptimizeCountSql(false);
		IPage<LehuoMoment> pageList = sysMomentService.page(page, queryWrapper);

		List<LehuoMoment> records = pageList.getRecords();
		sysMomentService.generateMoreInfoForList(records);
		// 将Moment的爱好得到
		List<Integer> listType = records.stream().map(LehuoMoment::getType).collect(Collectors.toList());
		if(ObjectUtil.isNotEmpty(listType) && listType.size() > 0){
			// Unlike /listMine, each hobby is looked up against the record's own author, one call
			// per record. A page of 10 typed records makes 10 getByCode calls.
			for (LehuoMoment record : records) {
				if(record.getType() != null){
					LehuoUserHobby userHobby = userHobbyService.getByCode(record.getUserId(), record.getType());
					record.setUserHobby(userHobby);
				}
			}
		}
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 *
	 * @param sysMoment
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "时刻、动态-分页列表查询")
	@ApiOperation(value = "时刻、动态-分页列表查询", notes = "时刻、动态-分页列表查询")
	@GetMapping("/list")
	public Result<?> queryPageList(LehuoMoment sysMoment,
														   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
														   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
														   HttpServletRequest req) {
		QueryWrapper<LehuoMoment> queryWrapper = QueryGenerator.initQueryWrapper(sysMoment, req.getParameterMap());
		queryWrapper.eq("del_flag", CommonConstant.NO);
		// Newest moments come first.
		queryWrapper.orderByDesc("create_time");

		// teamflag "10" keeps moments without a team and "20" keeps moments with one; empty or
		// other values leave the team filter off.
		String teamflag = req.getParameter("teamflag");
		if (ObjectUtil.isNotEmpty(teamflag)) {
			if (teamflag.equals("10")) {
				queryWrapper.isNull("team_id");
			} else if (teamflag.equals("20")) {
				queryWrapper.isNotNull("team_id");
			}
		}

		Page<LehuoMoment> page = new Page<LehuoMoment>(pageNo, pageSize);
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		req.getParameter("momentType");

		page.setOptimizeCountSql(false);
		IPage<LehuoMoment> pageList = sysMomentService.page(page, queryWrapper);

		List<LehuoMoment> records = pageList.getRecords();
		sysMomentService.generateMoreInfoForList(records);

		// 将Moment的爱好得到
		List<Integer> listType = records.stream().map(LehuoMoment::getType).collect(Collectors.toList());
		if(ObjectUtil.isNotEmpty(listType) && listType.size() > 0){
			for (LehuoMoment record : records) {
				if(record.getType() != null){
					LehuoUserHobby userHobby = userHobbyService.getByCode(record.getUserId(), record.getType());
					record.setUserHobby(userHobby);
				}
			}
		}

		// 填充发布者信息
		List<String> listUserId = records.stream().map(LehuoMoment::getUserId).collect(Collectors.toList());
		if(ObjectUtil.isNotEmpty(listUserId) && listUserId.size() > 0){
			List<LoginUser> listUsers = sysBaseAPI.queryAllUserByIds(listUserId.toArray(new String[listUserId.size()]));
			// Keyed by user id, so a record whose author is not returned gets a null user; toMap
			// throws if the returned list holds one id twice.
			Map<String,LoginUser> mapUser = listUsers.stream().collect(Collectors.toMap(LoginUser::getId, item->item));
			for (LehuoMoment record : records) {
				record.setUser(mapUser.get(record.getUserId()));
			}
		}

		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param sysMoment
	 * @return
	 */
	@AutoLog(value = "时刻、动态-添加")
	@ApiOperation(value = "时刻、动态-添加", notes = "时刻、动态-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMoment sysMoment) {
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();


		// Content check before saving: the access token is read from the Redis key
		// WechatAppletAccessToken, and the caller's wechat_applet binding supplies the openId. The
		// post's description is then sent to msgSecCheck.
		Object accessToken = redisUtil.get("WechatAppletAccessToken");
		JSONObject jsonThirdUser = sysBaseAPI.getThirdUser(loginUser.getId(),"wechat_applet");
		String openId = jsonThirdUser.getString("openId");
		JSONObject jsonCheckResult = weChatUtil.msgSecCheck(accessToken,openId,sysMoment.getDescription(),"1");
		JSONObject jsonResult = jsonCheckResult.getJSONObject("result");

		if (ObjectUtil.isNotEmpty(jsonResult)) {
			Integer label = jsonResult.getInteger("label");
			// Only label 100 saves the moment; any other label returns the violation error and
			// nothing is stored.
			if (label == 100) {
				sysMomentService.add(sysMoment);
				return Result.OK(sysMoment);
			}
			return Result.error("内容含违规信息！");
		}

		// When the check response carries no "result" object, the moment is saved without a
		// verdict.
		sysMomentService.add(sysMoment);

		return Result.OK(sysMoment);
	}

	@AutoLog(value = "sys_favorite-添加")
	@ApiOperation(value = "sys_favorite-添加", notes = "sys_favorite-添加")
	@PostMapping(value = "/addFavorite")
	public Result<?> addFavorite(@RequestBody JSONObject jsonObject) {
		// The four fields are read from the JSON body and passed on unchanged; any that are absent
		// reach the service as null.
		String objectType = jsonObject.getString("objectType");
		String objectId = jsonObject.getString("objectId");
		String title = jsonObject.getString("title");
		String image = jsonObject.getString("image");

		sysMomentService.addFavorite(objectType, objectId, title, image);

		// The same success message is returned whatever addFavorite did, since no outcome is
		// inspected here.
		return Result.OK("点赞成功");
	}

	@AutoLog(value = "sys_favorite-删除")
	@ApiOperation(value = "sys_favorite-删除", notes = "sys_favorite-删除")
	@DeleteMapping(value = "/cancelFavorite")
	public Result<?> cancelFavorite(@RequestParam(name = "id", required = true) String id) {
		// Removes the favorite by the given id; the reply text is fixed, as in addFavorite.
		sysMomentService.cancelFavorite(id);

		return Result.OK("已取消点赞");
	}

	/**
	 * 编辑
	 *
	 * @param sysMoment
	 * @return
	 */
	@AutoLog(value = "时刻、动态-编辑")
	@ApiOperation(value = "时刻、动态-编辑", notes = "时刻、动态-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMoment sysMoment) {
		// All editing rules live in the service; the controller only reports success.
		sysMomentService.edit(sysMoment);
		return Result.OK("编辑成功!");
	}

	/**
	 * 时刻、动态-加精
	 *
	 * @param sysMoment
	 * @return
	 */
	@AutoLog(value = "时刻、动态-加精")
	@ApiOperation(value = "时刻、动态-加精", notes = "时刻、动态-加精")
	@PostMapping(value = "/toGood")
	public Result<?> toGood(@RequestBody LehuoMoment sysMoment) {
		// Only the id of the request body is used: the stored row is reloaded, its goodFlag set to
		// CommonConstant.YES, and the whole entity written back.
		LehuoMoment old = sysMomentService.getById(sysMoment.getId());
		old.setGoodFlag(CommonConstant.YES);
		sysMomentService.updateById(old);
		return Result.OK("已加精!");
	}

	/**
	 * 时刻、动态-取消加精
	 *
	 * @param sysMoment
	 * @return
	 */
	@AutoLog(value = "时刻、动态-取消加精")
	@ApiOperation(value = "时刻、动态-取消加精", notes = "时刻、动态-取消加精")
	@PostMapping(value = "/cancelGood")
	public Result<?> cancelGood(@RequestBody LehuoMoment sysMoment) {
		// Mirror of toGood, setting goodFlag back to CommonConstant.NO on the reloaded row.
		LehuoMoment old = sysMomentService.getById(sysMoment.getId());
		old.setGoodFlag(CommonConstant.NO);
		sysMomentService.updateById(old);
		return Result.OK("已取消加精!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "时刻、动态-通过id删除")
	@ApiOperation(value = "时刻、动态-通过id删除", notes = "时刻、动态-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		// What deleting means, including any cascade to related data, is decided by the service.
		sysMomentService.delete(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "时刻、动态-通过id查询")
	@ApiOperation(value = "时刻、动态-通过id查询", notes = "时刻、动态-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
		// Builds the detail view: the tourist is attached only when touristId is non-empty, the
		// author is loaded as a LoginUser, and a follow flag is computed for the caller.
		LehuoMoment sysMoment = sysMomentService.getById(id);
		if (sysMoment == null) {
			return Result.error("未找到对应数据");
		}
		if (StringUtils.isNotEmpty(sysMoment.getTouristId())) {
			LehuoTourist tourist = touristService.getById(sysMoment.getTouristId());
			sysMoment.setTourist(tourist);
		}

		LoginUser user = sysBaseAPI.getUserById(sysMoment.getUserId());
		sysMoment.setUser(user);

		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		// 当前用户是否关注了作者
		List<LoginUser> listFollow = sysBaseAPI.queryListFollowUser(loginUser.getId());
		// Linear scan of the caller's followed users: 1 if any has the moment author's id, else 0.
		// For example, following users a and b when the author is b gives 1.
		Integer followFlag = 0;
		if(ObjectUtil.isNotEmpty(listFollow) && listFollow.size() > 0){
			for (LoginUser followUser : listFollow) {
				if(followUser.getId().equals(sysMoment.getUserId())){
					followFlag = 1;
					break;
				}
			}
		}
		sysMoment.setFollowAuthorFlag(followFlag);

		return Result.OK(sysMoment);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param sysMoment
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, LehuoMoment sysMoment) {
		// Export is delegated to the base controller, with the moment's filter fields and the
		// sheet title "时刻、动态".
		return super.exportXls(request, sysMoment, LehuoMoment.class, "时刻、动态");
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
		// Import is delegated entirely to the base controller, parsing uploaded files into
		// LehuoMoment rows.
		return super.importExcel(request, response, LehuoMoment.class);
	}

}
