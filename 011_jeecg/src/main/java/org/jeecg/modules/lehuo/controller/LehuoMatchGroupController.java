/*
 * Serves REST endpoints under /lehuo/match/group for LehuoMatchGroup records: a paged list, a
 * listing by match, create, update, a status change, deletes, lookup by id, a per-group game view,
 * and spreadsheet export and import. Most handlers pass straight through to
 * ILehuoMatchGroupService. listByMatchId also reads the match through ILehuoMatchService and the
 * logged-in Shiro user. For any viewer who is not the match's user, it clears the cancel and
 * enable permission flags on each returned group. setStatus first checks that the group exists and
 * that a status was sent, and only then hands the stored id and the new status to the service.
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
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroup;
import org.jeecg.modules.lehuo.service.ILehuoMatchGroupService;
import org.jeecg.modules.lehuo.service.ILehuoMatchService;
import org.jeecg.modules.lehuo.vo.LehuoMatchGroupGameVo;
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
 * @Description: lehuo_match_group
 */
@Api(tags="lehuo_match_group")
@RestController
@RequestMapping("/lehuo/match/group")
public class LehuoMatchGroupController extends JeecgController<LehuoMatchGroup, ILehuoMatchGroupService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchGroupController.class);
	@Autowired
	private ILehuoMatchGroupService lehuoMatchGroupService;

	/**
	 * The match service is used only to find the match's owner in listByMatchId.
	 */
	@Autowired
	private ILehuoMatchService lehuoMatchService;
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchGroup
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_match_group-分页列表查询")
	@ApiOperation(value="lehuo_match_group-分页列表查询", notes="lehuo_match_group-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchGroup lehuoMatchGroup,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The conditions combine the fields Spring bound onto lehuoMatchGroup with the full raw
		// parameter map of the request.
		QueryWrapper<LehuoMatchGroup> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchGroup, req.getParameterMap());
		Page<LehuoMatchGroup> page = new Page<LehuoMatchGroup>(pageNo, pageSize);
		// This turns off MyBatis-Plus's count-SQL optimisation, so the total is counted over the
		// full generated query rather than a trimmed form of it.
		page.setOptimizeCountSql(false);
		IPage<LehuoMatchGroup> pageList = lehuoMatchGroupService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 通过matchId查询
	 *
	 * @param matchId
	 * @return
	 */
	@AutoLog(value = "lehuo_match_group-通过matchid查询")
	@ApiOperation(value="lehuo_match_group-通过matchid查询", notes="lehuo_match_group-通过matchid查询")
	@GetMapping(value = "/listByMatchId")
	public Result<?> listByMatchId(@RequestParam(name="matchId",required=true) String matchId) {
		// The groups are fetched for the given matchId and then changed in memory below before
		// they are returned.
		List<LehuoMatchGroup> list = lehuoMatchGroupService.listByMatchId(matchId);
		// The principal of the current Shiro subject is the LoginUser whose id is compared with
		// the match's userId below.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// ObjectUtil.isNotEmpty is false for both a null and an empty list, so in those cases the
		// match lookup and the owner check are skipped.
		if(ObjectUtil.isNotEmpty(list) && list.size()>0){
			// Only the first group's matchId is used to find the match, and the owner check that
			// follows applies to the whole list.
			LehuoMatch match = lehuoMatchService.getById(list.get(0).getMatchId());
			// 如果不是创建人，分组可以查看，但不能操作
			if(!match.getUserId().equals(loginUser.getId())){
				// The flags are changed only on the objects in this response; nothing is saved
				// here. For example, if user B views a match whose userId is A, every group comes
				// back with both allow flags set to CommonConstant.NO.
				for(LehuoMatchGroup lehuoMatchGroup:list){
					lehuoMatchGroup.setAllowCancelGroup(CommonConstant.NO);
					lehuoMatchGroup.setAllowEnableGroup(CommonConstant.NO);
				}
			}
		}

		// The list goes into a Page with only its records set, and the paging fields keep their
		// defaults, so the page wraps the whole list without limiting it.
		Page<LehuoMatchGroup> page = new Page<LehuoMatchGroup>();
		page.setRecords(list);
		return Result.OK(page);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoMatchGroup
	 * @return
	 */
	@AutoLog(value = "lehuo_match_group-添加")
	@ApiOperation(value="lehuo_match_group-添加", notes="lehuo_match_group-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchGroup lehuoMatchGroup) {
		// The JSON body is inserted as it arrives, with no field checks in this handler.
		lehuoMatchGroupService.save(lehuoMatchGroup);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatchGroup
	 * @return
	 */
	@AutoLog(value = "lehuo_match_group-编辑")
	@ApiOperation(value="lehuo_match_group-编辑", notes="lehuo_match_group-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchGroup lehuoMatchGroup) {
		// The row to change is chosen by the id inside the JSON body, because the endpoint takes
		// no separate id parameter.
		lehuoMatchGroupService.updateById(lehuoMatchGroup);
		return Result.OK("编辑成功!");
	}

	/**
	 * 球局-更新赛事分组状态
	 *
	 * @param lehuoMatchGroup
	 * @return
	 */
	@AutoLog(value = "球局-更新赛事分组状态")
	@ApiOperation(value="球局-更新赛事分组状态", notes="球局-更新赛事分组状态")
	@PostMapping(value = "/setStatus")
	public Result<?> setStatus(@RequestBody LehuoMatchGroup lehuoMatchGroup) {
		// The stored row is loaded first, so an unknown id is rejected before the status is
		// examined; a body with an unknown id and a null status gets the not-found error.
		LehuoMatchGroup lehuoGroupEntity = lehuoMatchGroupService.getById(lehuoMatchGroup.getId());
		if (lehuoGroupEntity == null) {
			return Result.error("未找到对应数据");
		}
		// A missing status is rejected here, before the service is called.
		if (lehuoMatchGroup.getStatus() == null) {
			return Result.error("分组状态不能为空");
		}

		// Only the stored entity's id and the requested status are passed on; any other fields in
		// the body are ignored.
		lehuoMatchGroupService.setStatus(lehuoGroupEntity.getId(), lehuoMatchGroup.getStatus());
		return Result.OK("保存成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_group-通过id删除")
	@ApiOperation(value="lehuo_match_group-通过id删除", notes="lehuo_match_group-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The reply is the same success message whether or not a row matched the id, because the
		// value returned by removeById is not read.
		lehuoMatchGroupService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_match_group-批量删除")
	@ApiOperation(value="lehuo_match_group-批量删除", notes="lehuo_match_group-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is comma-separated: "a,b" gives [a, b], a trailing comma adds nothing, and "a,,b"
		// keeps an empty id between them.
		this.lehuoMatchGroupService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_group-通过id查询")
	@ApiOperation(value="lehuo_match_group-通过id查询", notes="lehuo_match_group-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMatchGroup lehuoMatchGroup = lehuoMatchGroupService.getById(id);
		// A null from getById means no row has this id, and it is answered with an error result.
		if(lehuoMatchGroup==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchGroup);
	}

	/**
	 *   根据分组获取球局信息
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_group-根据分组获取球局信息")
	@ApiOperation(value="lehuo_match_group-根据分组获取球局信息", notes="lehuo_match_group-根据分组获取球局信息")
	@GetMapping(value = "/getGameInfoOfGroup")
	public Result<?> getGameInfoOfGroup(@RequestParam(name="id",required=true) String id) {
		// The service assembles the game view for the group id, and its value is returned as OK
		// without a presence check in this handler.
		LehuoMatchGroupGameVo groupGameVo = lehuoMatchGroupService.getGameInfoOfGroup(id);
		return Result.OK(groupGameVo);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoMatchGroup
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMatchGroup lehuoMatchGroup) {
        // The base class receives the bound filter entity, the entity class and the title string
        // "lehuo_match_group" for the export.
        return super.exportXls(request, lehuoMatchGroup, LehuoMatchGroup.class, "lehuo_match_group");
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
        // The base class handles the upload itself; this controller supplies only the target
        // entity class.
        return super.importExcel(request, response, LehuoMatchGroup.class);
    }

}
