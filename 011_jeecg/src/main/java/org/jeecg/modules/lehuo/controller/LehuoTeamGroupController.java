/*
 * Serves the REST endpoints under /lehuo/team/group that create, edit, delete, query, export and
 * import team-group records. Writes and lookups go to ILehuoTeamGroupService, and Excel export and
 * import go to the JeecgController base class. The paged list is the one endpoint that does more:
 * it queries a page of groups, then asks ILehuoTeamGroupUserService for each group's member count
 * and attaches it to the returned records. The two injected services are the only state the
 * methods share.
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
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoTeamGroup;
import org.jeecg.modules.lehuo.service.ILehuoTeamGroupService;
import org.jeecg.modules.lehuo.service.ILehuoTeamGroupUserService;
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
 * @Description: 球队分组
 */
@Api(tags="球队分组")
@RestController
@RequestMapping("/lehuo/team/group")
public class LehuoTeamGroupController extends JeecgController<LehuoTeamGroup, ILehuoTeamGroupService> {
	 private static final Logger log = LoggerFactory.getLogger(LehuoTeamGroupController.class);

	@Autowired
	private ILehuoTeamGroupService lehuoTeamGroupService;

	/**
	 * Used only by queryPageList, to count the members of each group on the returned page.
	 */
	@Autowired
	private ILehuoTeamGroupUserService lehuoTeamGroupUserService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoTeamGroup
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "球队分组-分页列表查询")
	@ApiOperation(value="球队分组-分页列表查询", notes="球队分组-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoTeamGroup lehuoTeamGroup,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions are built from the bound entity together with the full request
		// parameter map.
		QueryWrapper<LehuoTeamGroup> queryWrapper = QueryGenerator.initQueryWrapper(lehuoTeamGroup, req.getParameterMap());
		Page<LehuoTeamGroup> page = new Page<LehuoTeamGroup>(pageNo, pageSize);
		// Turns off MyBatis-Plus count-SQL optimization, so the total count runs against the query
		// as built.
		page.setOptimizeCountSql(false);
		IPage<LehuoTeamGroup> pageList = lehuoTeamGroupService.page(page, queryWrapper);


		// Holds only the current page's rows, so with the default page size of 10 at most 10 count
		// calls follow.
		List<LehuoTeamGroup> records = pageList.getRecords();
		// Skips the enrichment when the page has no rows, whether the list is null or empty.
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			for (LehuoTeamGroup record : records) {
				// One count call per group. The value is set on the object being returned, and
				// nothing in this method writes it back.
				Integer count = lehuoTeamGroupUserService.countByGroupId(record.getId());
				record.setUserCount(count);
			}
		}
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param lehuoTeamGroup
	 * @return
	 */
	@AutoLog(value = "球队分组-添加")
	@ApiOperation(value="球队分组-添加", notes="球队分组-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoTeamGroup lehuoTeamGroup) {
		lehuoTeamGroupService.save(lehuoTeamGroup);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoTeamGroup
	 * @return
	 */
	@AutoLog(value = "球队分组-编辑")
	@ApiOperation(value="球队分组-编辑", notes="球队分组-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoTeamGroup lehuoTeamGroup) {
		// Matches the row by the id carried in the request body.
		lehuoTeamGroupService.updateById(lehuoTeamGroup);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球队分组-通过id删除")
	@ApiOperation(value="球队分组-通过id删除", notes="球队分组-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		lehuoTeamGroupService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "球队分组-批量删除")
	@ApiOperation(value="球队分组-批量删除", notes="球队分组-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Comma-separated ids are split with String.split, which drops trailing empty strings, so
		// "a,b," becomes ["a","b"].
		this.lehuoTeamGroupService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "球队分组-通过id查询")
	@ApiOperation(value="球队分组-通过id查询", notes="球队分组-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoTeamGroup lehuoTeamGroup = lehuoTeamGroupService.getById(id);
		// A missing id gives an error result instead of an OK result with null data.
		if(lehuoTeamGroup==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoTeamGroup);
	}

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoTeamGroup
     */
    @RequestMapping("/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoTeamGroup lehuoTeamGroup) {
        // Delegates to the base class, passing the entity class and "球队分组" as the export title,
        // with the bound entity and request as the filter.
        return super.exportXls(request, lehuoTeamGroup, LehuoTeamGroup.class, "球队分组");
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
        // The base class reads the uploaded file from the request and maps its rows to
        // LehuoTeamGroup.
        return super.importExcel(request, response, LehuoTeamGroup.class);
    }

}
