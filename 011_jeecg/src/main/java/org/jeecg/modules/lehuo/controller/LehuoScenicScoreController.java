/*
 * Serves the HTTP endpoints under /lehuo/scenicScore for scenic score records and wraps every
 * reply in a Result. The scenic-specific lookup returns the scenic's own score rows. When the
 * scenic has none, it falls back to template scores chosen by that scenic's channel, which is read
 * through the scenic service. The other handlers cover filtered paging, create, update, delete by
 * one or many ids, and fetch by id, each passing straight to the score service. Excel export and
 * import are handed to the JeecgController base class.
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
import org.jeecg.modules.lehuo.entity.LehuoScenic;
import org.jeecg.modules.lehuo.entity.LehuoScenicScore;
import org.jeecg.modules.lehuo.service.ILehuoScenicScoreService;
import org.jeecg.modules.lehuo.service.ILehuoScenicService;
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
 * @Description: 景点评分
 */
@Api(tags="景点评分")
@RestController
@RequestMapping("/lehuo/scenicScore")
public class LehuoScenicScoreController extends JeecgController<LehuoScenicScore, ILehuoScenicScoreService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoScenicScoreController.class);
	/**
	 * Score service used for every score read and write in this controller.
	 */
	@Autowired
	private ILehuoScenicScoreService lehuoScenicScoreService;
	/**
	 * Scenic service, read only by the fallback in queryPageListForScenic to learn the scenic's
	 * channel.
	 */
	@Autowired
	private ILehuoScenicService lehuoScenicService;

	/**
	 * 按景点查询评分，无评分时按景点渠道返回模板评分
	 * @param scenicId
	 * @return
	 */
	@AutoLog(value = "景点评分-分页列表查询")
	@ApiOperation(value="景点评分-分页列表查询", notes="景点评分-分页列表查询")
	@GetMapping(value = "/lisForScenic")
	public Result<?> queryPageListForScenic(@RequestParam(name="scenicId",required=true) String scenicId) {
		// Reads the score rows stored for the given scenic id.
		List<LehuoScenicScore> list = lehuoScenicScoreService.listByScenicId(scenicId);
		// Takes the fallback when the service returns null or an empty list, since
		// ObjectUtil.isEmpty is true for both.
		if(ObjectUtil.isEmpty(list) || list.size() == 0){
			LehuoScenic scenic=lehuoScenicService.get(scenicId);
			// Concatenating with an empty string turns the channel into text, so channel 3 looks
			// up templates for "3", and a null channel becomes the text "null".
			list=lehuoScenicScoreService.listTempByScenicChannel(""+scenic.getChannel());
		}
		// The caller gets either the scenic's own rows or the channel templates, in the same list
		// shape.
		return Result.OK(list);
	}

	/**
	 * 分页列表查询
	 *
	 * @param lehuoScenicScore
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "景点评分-分页列表查询")
	@ApiOperation(value="景点评分-分页列表查询", notes="景点评分-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoScenicScore lehuoScenicScore,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds the WHERE conditions from the fields bound into the entity together with the raw
		// request parameter map.
		QueryWrapper<LehuoScenicScore> queryWrapper = QueryGenerator.initQueryWrapper(lehuoScenicScore, req.getParameterMap());
		// Page numbers start at 1, so with the defaults pageNo=1 and pageSize=10 the first ten
		// rows are returned, and pageNo=2 returns rows 11 to 20.
		Page<LehuoScenicScore> page = new Page<LehuoScenicScore>(pageNo, pageSize);
		// Turns off MyBatis-Plus count optimisation, so the total is counted over the query as
		// built rather than over a simplified count statement.
		page.setOptimizeCountSql(false);
		// The returned page carries both the current records and the total row count.
		IPage<LehuoScenicScore> pageList = lehuoScenicScoreService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param lehuoScenicScore
	 * @return
	 */
	@AutoLog(value = "景点评分-添加")
	@ApiOperation(value="景点评分-添加", notes="景点评分-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoScenicScore lehuoScenicScore) {
		// The boolean returned by save is not read, so the reply is this fixed message rather than
		// the stored entity.
		lehuoScenicScoreService.save(lehuoScenicScore);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoScenicScore
	 * @return
	 */
	@AutoLog(value = "景点评分-编辑")
	@ApiOperation(value="景点评分-编辑", notes="景点评分-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoScenicScore lehuoScenicScore) {
		// Update is keyed on the id inside the request body, so the body must carry the id of an
		// existing row.
		lehuoScenicScoreService.updateById(lehuoScenicScore);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "景点评分-通过id删除")
	@ApiOperation(value="景点评分-通过id删除", notes="景点评分-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deletes the single row whose primary key equals id.
		lehuoScenicScoreService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "景点评分-批量删除")
	@ApiOperation(value="景点评分-批量删除", notes="景点评分-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids arrive comma-separated, so "a,b,c" deletes three rows. String.split drops trailing
		// empty pieces ("a,b," gives a and b) but keeps a leading one (",a" gives "" and a).
		this.lehuoScenicScoreService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "景点评分-通过id查询")
	@ApiOperation(value="景点评分-通过id查询", notes="景点评分-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoScenicScore lehuoScenicScore = lehuoScenicScoreService.getById(id);
		// A missing row becomes an error Result instead of an OK Result holding null.
		if(lehuoScenicScore==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoScenicScore);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param lehuoScenicScore
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LehuoScenicScore lehuoScenicScore) {
      // Filtering, sheet building and the download are done by the base class, using the bound
      // entity as the filter and "景点评分" as the title.
      return super.exportXls(request, lehuoScenicScore, LehuoScenicScore.class, "景点评分");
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
      // The base class reads the uploaded spreadsheet from the request and stores its rows as
      // LehuoScenicScore entities.
      return super.importExcel(request, response, LehuoScenicScore.class);
  }

}
