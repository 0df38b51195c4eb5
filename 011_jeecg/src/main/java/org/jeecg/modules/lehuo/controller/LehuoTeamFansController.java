/*
 * Serves the HTTP endpoints under /lehuo/teamFans for team fan records. The paged listing fetches
 * the user behind every record on the page in a single batch call to ISysBaseAPI. It then indexes
 * those users by id and attaches each one to its fan record before replying. Create, update,
 * delete by one or many ids, fetch by id and Excel export and import are thin pass-throughs to the
 * fan service or the JeecgController base class.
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
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoTeamFans;
import org.jeecg.modules.lehuo.service.ILehuoTeamFansService;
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
 * @Description: 球队粉丝表
 */
@Api(tags="球队粉丝表")
@RestController
@RequestMapping("/lehuo/teamFans")
public class LehuoTeamFansController extends JeecgController<LehuoTeamFans, ILehuoTeamFansService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoTeamFansController.class);
	/**
	 * Service for fan record storage and paging.
	 */
	@Autowired
	private ILehuoTeamFansService lehuoTeamFansService;
	/**
	 * System API used to turn user ids into LoginUser objects in one batch.
	 */
	@Autowired
	private ISysBaseAPI sysBaseAPI;
	/**
	 * 分页列表查询
	 *
	 * @param lehuoTeamFans
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球队粉丝表-分页列表查询")
	@ApiOperation(value="球队粉丝表-分页列表查询", notes="球队粉丝表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoTeamFans lehuoTeamFans,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds conditions from the bound entity fields and the request parameter map.
		QueryWrapper<LehuoTeamFans> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeamFans, req.getParameterMap());
		// Page numbers start at 1, with defaults of page 1 and 10 rows.
		Page<LehuoTeamFans> page = new Page<LehuoTeamFans>(pageNo, pageSize);
		IPage<LehuoTeamFans> pageList = lehuoTeamFansService.page(page, queryWrapper);

		List<LehuoTeamFans> records=pageList.getRecords();
		if(ObjectUtil.isNotEmpty(records) && records.size()>0){
			// Collects the user id of each record in page order and keeps repeats, so a user who
			// appears on two records is listed twice.
			List<String> listUserId=records.stream().map(LehuoTeamFans::getUserId).collect(Collectors.toList());
			// One batch query for all ids on the page, instead of a lookup per record.
			List<LoginUser> listUser=sysBaseAPI.queryAllUserByIds(listUserId.toArray(new String[listUserId.size()]));
			// Collectors.toMap needs every returned user to have a distinct id and throws
			// IllegalStateException if an id repeats among the returned users.
			Map<String, LoginUser> mapUser = listUser.stream().collect(Collectors.toMap(LoginUser::getId, user -> user));
			for(LehuoTeamFans record:records){
				// Map.get gives null for an id with no returned user, so that record's user stays
				// null. Records with user ids u1, u2, u1 share one LoginUser object for u1.
				record.setUser(mapUser.get(record.getUserId()));
			}
		}

		// The records were changed in place, so the page sent back carries the attached users.
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param lehuoTeamFans
	 * @return
	 */
	@AutoLog(value = "球队粉丝表-添加")
	@ApiOperation(value="球队粉丝表-添加", notes="球队粉丝表-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoTeamFans lehuoTeamFans) {
		// The fixed success message is returned whatever save reports.
		lehuoTeamFansService.save(lehuoTeamFans);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoTeamFans
	 * @return
	 */
	@AutoLog(value = "球队粉丝表-编辑")
	@ApiOperation(value="球队粉丝表-编辑", notes="球队粉丝表-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoTeamFans lehuoTeamFans) {
		// Update is keyed on the id inside the request body.
		lehuoTeamFansService.updateById(lehuoTeamFans);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球队粉丝表-通过id删除")
	@ApiOperation(value="球队粉丝表-通过id删除", notes="球队粉丝表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deletes the single row whose primary key equals id.
		lehuoTeamFansService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "球队粉丝表-批量删除")
	@ApiOperation(value="球队粉丝表-批量删除", notes="球队粉丝表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Comma-separated ids become a list for one batch removal, e.g. "1,2" removes two rows.
		this.lehuoTeamFansService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球队粉丝表-通过id查询")
	@ApiOperation(value="球队粉丝表-通过id查询", notes="球队粉丝表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoTeamFans lehuoTeamFans = lehuoTeamFansService.getById(id);
		// A missing row yields an error Result.
		if(lehuoTeamFans==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoTeamFans);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param lehuoTeamFans
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoTeamFans lehuoTeamFans) {
      // Export runs in the base class, with the bound entity as the filter and "球队粉丝表" as the
      // title.
      return super.exportXls(request, lehuoTeamFans, LehuoTeamFans.class, "球队粉丝表");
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
      // Import runs in the base class, which maps the sheet rows to LehuoTeamFans and saves them.
      return super.importExcel(request, response, LehuoTeamFans.class);
  }

}
