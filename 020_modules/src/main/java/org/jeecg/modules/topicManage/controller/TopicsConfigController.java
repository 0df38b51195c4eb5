/*
 * Exposes REST endpoints for TopicsConfig records: a paged list filtered by request parameters,
 * add, edit, delete by one or many ids, lookup by id, and Excel export and import. Each handler
 * passes the work to the injected service or to the base controller's export and import helpers,
 * and wraps the outcome in a Result. Add, edit and both deletes carry an audit-log annotation. The
 * other endpoints do not.
 */
package org.jeecg.modules.topicManage.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.topicManage.entity.TopicsConfig;
import org.jeecg.modules.topicManage.service.ITopicsConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 专题图配置
 */
@Api(tags="\u4e13\u9898\u56fe\u914d\u7f6e")
@RestController
@RequestMapping("/topicManage/topicsConfig")
public class TopicsConfigController extends JeecgController<TopicsConfig, ITopicsConfigService> {
	private static final Logger log = LoggerFactory.getLogger(TopicsConfigController.class);

	@Autowired
	private ITopicsConfigService topicsConfigService;
	
	/**
	 * 分页列表查询
	 *
	 * @param topicsConfig
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="\u4e13\u9898\u56fe\u914d\u7f6e-\u5206\u9875\u5217\u8868\u67e5\u8be2", notes="\u4e13\u9898\u56fe\u914d\u7f6e-\u5206\u9875\u5217\u8868\u67e5\u8be2")
	@GetMapping(value = "/list")
	public Result<IPage<TopicsConfig>> queryPageList(TopicsConfig topicsConfig,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The where clause is built from the bound entity fields together with the raw request
		// parameter map, so filter values and query options come from the same request.
		QueryWrapper<TopicsConfig> queryWrapper = QueryGenerator.initQueryWrapper(topicsConfig, req.getParameterMap());
		// pageNo starts at 1, and the defaults give page 1 of 10 rows. The service's page query
		// fills this object with the records and the total.
		Page<TopicsConfig> page = new Page<>(pageNo, pageSize);
		IPage<TopicsConfig> pageList = topicsConfigService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param topicsConfig
	 * @return
	 */
	@AutoLog(value = "\u4e13\u9898\u56fe\u914d\u7f6e-\u6dfb\u52a0")
	@ApiOperation(value="\u4e13\u9898\u56fe\u914d\u7f6e-\u6dfb\u52a0", notes="\u4e13\u9898\u56fe\u914d\u7f6e-\u6dfb\u52a0")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody TopicsConfig topicsConfig) {
		// The body is saved as received, with no checks here. The reply is a fixed success
		// message, and the boolean from save is not inspected.
		topicsConfigService.save(topicsConfig);
		return Result.OK("\u6dfb\u52a0\u6210\u529f\uff01");
	}
	
	/**
	 *  编辑
	 *
	 * @param topicsConfig
	 * @return
	 */
	@AutoLog(value = "\u4e13\u9898\u56fe\u914d\u7f6e-\u7f16\u8f91")
	@ApiOperation(value="\u4e13\u9898\u56fe\u914d\u7f6e-\u7f16\u8f91", notes="\u4e13\u9898\u56fe\u914d\u7f6e-\u7f16\u8f91")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody TopicsConfig topicsConfig) {
		// updateById finds the row by the id inside the body. The handler returns its fixed
		// message without looking at whether a row matched.
		topicsConfigService.updateById(topicsConfig);
		return Result.OK("\u7f16\u8f91\u6210\u529f!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "\u4e13\u9898\u56fe\u914d\u7f6e-\u901a\u8fc7id\u5220\u9664")
	@ApiOperation(value="\u4e13\u9898\u56fe\u914d\u7f6e-\u901a\u8fc7id\u5220\u9664", notes="\u4e13\u9898\u56fe\u914d\u7f6e-\u901a\u8fc7id\u5220\u9664")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// The mapping makes id required, so a request without it is rejected before this runs.
		topicsConfigService.removeById(id);
		return Result.OK("\u5220\u9664\u6210\u529f!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "\u4e13\u9898\u56fe\u914d\u7f6e-\u6279\u91cf\u5220\u9664")
	@ApiOperation(value="\u4e13\u9898\u56fe\u914d\u7f6e-\u6279\u91cf\u5220\u9664", notes="\u4e13\u9898\u56fe\u914d\u7f6e-\u6279\u91cf\u5220\u9664")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids arrives as one comma-separated string. For example, "a,b,c" becomes the list [a, b,
		// c], and all three are removed in a single call.
		this.topicsConfigService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("\u6279\u91cf\u5220\u9664\u6210\u529f!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="\u4e13\u9898\u56fe\u914d\u7f6e-\u901a\u8fc7id\u67e5\u8be2", notes="\u4e13\u9898\u56fe\u914d\u7f6e-\u901a\u8fc7id\u67e5\u8be2")
	@GetMapping(value = "/queryById")
	public Result<TopicsConfig> queryById(@RequestParam(name="id",required=true) String id) {
		// A missing record is reported as an error Result rather than as an exception.
		TopicsConfig topicsConfig = topicsConfigService.getById(id);
		if(topicsConfig==null) {
			return Result.error("\u672a\u627e\u5230\u5bf9\u5e94\u6570\u636e");
		}
		return Result.OK(topicsConfig);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param topicsConfig
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, TopicsConfig topicsConfig) {
      // Export is left to the base controller, which is given the entity class and a fixed title
      // string.
      return super.exportXls(request, topicsConfig, TopicsConfig.class, "\u4e13\u9898\u56fe\u914d\u7f6e");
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
      // Import is handled entirely by the base controller, which is told to map the file's rows to
      // TopicsConfig.
      return super.importExcel(request, response, TopicsConfig.class);
  }

}
