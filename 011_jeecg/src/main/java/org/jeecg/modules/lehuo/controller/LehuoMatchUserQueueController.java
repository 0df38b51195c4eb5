/*
 * Serves REST endpoints for lehuo_match_user_queue records through the injected queue service,
 * with add, edit, delete, batch delete, lookup and Excel export/import built on JeecgController.
 * The paged listing adds a step: after the page is fetched, each record has its system user looked
 * up through ISysBaseAPI and attached before the page is returned. A second endpoint, /addBatch,
 * accepts a whole LehuoMatch and hands it to the service's addBatch. Write endpoints ignore
 * service results and reply with fixed success text.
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
import org.jeecg.modules.lehuo.entity.LehuoMatch;
import org.jeecg.modules.lehuo.entity.LehuoMatchUserQueue;
import org.jeecg.modules.lehuo.service.ILehuoMatchUserQueueService;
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
 * @Description: lehuo_match_user_queue
 */
@Api(tags="lehuo_match_user_queue")
@RestController
@RequestMapping("/lehuo/match/userQueue")
public class LehuoMatchUserQueueController extends JeecgController<LehuoMatchUserQueue, ILehuoMatchUserQueueService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchUserQueueController.class);

	@Autowired
	private ILehuoMatchUserQueueService lehuoMatchUserQueueService;

	/**
	 * System user lookup, used here only to attach each listed queue record's user.
	 */
	@Autowired
	ISysBaseAPI sysBaseAPI;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchUserQueue
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_queue-分页列表查询")
	@ApiOperation(value="lehuo_match_user_queue-分页列表查询", notes="lehuo_match_user_queue-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchUserQueue lehuoMatchUserQueue,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="100") Integer pageSize,
								   HttpServletRequest req) {
		// The page size defaults to 100 rows, not the 10 used by the price and viewer listings.
		// Conditions come from the bound entity together with the raw parameter map.
		QueryWrapper<LehuoMatchUserQueue> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchUserQueue, req.getParameterMap());
		// Pages are 1-based: pageNo=1 with the default size returns rows 1 to 100.
		Page<LehuoMatchUserQueue> page = new Page<LehuoMatchUserQueue>(pageNo, pageSize);
		// Disables count-SQL optimisation, so the total comes from the full generated query.
		page.setOptimizeCountSql(false);
		IPage<LehuoMatchUserQueue> pageList = lehuoMatchUserQueueService.page(page, queryWrapper);
		// These items are the same objects the page holds, so setting the user on each one below
		// changes what Result.OK sends without rebuilding the page.
		List<LehuoMatchUserQueue> records = pageList.getRecords();

		// Hutool's isNotEmpty is false for both null and an empty list, so an empty page makes no
		// user lookups.
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			//处理table数据
			for (LehuoMatchUserQueue item : records) {
				// Makes one lookup call per record, so a full default page of 100 rows costs 100
				// calls.
				LoginUser user = sysBaseAPI.getUserById(item.getUserId());
				item.setUser(user);
			}
		}
		return Result.OK(pageList);
	}

	/**
	 * 批量添加
	 *
	 * @param lehuoMatch
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_queue-批量添加")
	@ApiOperation(value = "lehuo_match_user_queue-批量添加", notes = "lehuo_match_user_queue-批量添加")
	@PostMapping(value = "/addBatch")
	public Result<?> add(@RequestBody LehuoMatch lehuoMatch) {
		// Overloads add with a LehuoMatch parameter. Spring routes by path, so /addBatch and /add
		// do not clash. What gets inserted from the match is decided inside the service's
		// addBatch.
		lehuoMatchUserQueueService.addBatch(lehuoMatch);
		return Result.OK("添加成功！");
	}
	/**
	 * 添加
	 *
	 * @param lehuoMatchUserQueue
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_queue-添加")
	@ApiOperation(value="lehuo_match_user_queue-添加", notes="lehuo_match_user_queue-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchUserQueue lehuoMatchUserQueue) {
		// The save result is not checked, and the reply is the same success text either way.
		lehuoMatchUserQueueService.save(lehuoMatchUserQueue);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatchUserQueue
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_queue-编辑")
	@ApiOperation(value="lehuo_match_user_queue-编辑", notes="lehuo_match_user_queue-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchUserQueue lehuoMatchUserQueue) {
		// Updates the row whose id is in the body. Under MyBatis-Plus defaults, null fields are
		// not written.
		lehuoMatchUserQueueService.updateById(lehuoMatchUserQueue);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_queue-通过id删除")
	@ApiOperation(value="lehuo_match_user_queue-通过id删除", notes="lehuo_match_user_queue-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Success is returned even when no row has this id.
		lehuoMatchUserQueueService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_queue-批量删除")
	@ApiOperation(value="lehuo_match_user_queue-批量删除", notes="lehuo_match_user_queue-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// "a,b,c" becomes three ids. A trailing comma adds nothing, because String.split drops
		// trailing empty strings.
		this.lehuoMatchUserQueueService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_match_user_queue-通过id查询")
	@ApiOperation(value="lehuo_match_user_queue-通过id查询", notes="lehuo_match_user_queue-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMatchUserQueue lehuoMatchUserQueue = lehuoMatchUserQueueService.getById(id);
		// An unknown id produces an error result instead of OK with null data.
		if(lehuoMatchUserQueue==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchUserQueue);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param lehuoMatchUserQueue
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoMatchUserQueue lehuoMatchUserQueue) {
      // Export goes through the base class, with the bound entity as filter input and the table
      // name string as the title argument.
      return super.exportXls(request, lehuoMatchUserQueue, LehuoMatchUserQueue.class, "lehuo_match_user_queue");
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
      // Import runs entirely in the base class, which is given the entity class as the target
      // type.
      return super.importExcel(request, response, LehuoMatchUserQueue.class);
  }

}
