/*
 * Serves HTTP endpoints under /wms/wmsContainerConfig that list, create, update, delete, fetch,
 * export and import WmsContainerConfig records. Each handler turns one request into one call on
 * the injected service or on an inherited JeecgController helper, then wraps the outcome in a
 * Result. The injected service bean is the only shared state, so handlers need no call order.
 * Write, export and import handlers need Shiro permissions under wms:wms_container_config, while
 * the list and by-id reads carry none.
 */
package org.jeecg.modules.wms.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.wms.entity.WmsContainerConfig;
import org.jeecg.modules.wms.service.IWmsContainerConfigService;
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
 * @Description: 容器配置
 */
@Api(tags="容器配置")
@RestController
@RequestMapping("/wms/wmsContainerConfig")
@Slf4j
public class WmsContainerConfigController extends JeecgController<WmsContainerConfig, IWmsContainerConfigService> {
	 /**
	  * Service used by the CRUD handlers here; export and import go through the superclass, which
	  * is typed on the same service interface.
	  */
	 @Autowired
	 private IWmsContainerConfigService wmsContainerConfigService;
	
	/**
	 * 分页列表查询
	 *
	 * @param wmsContainerConfig
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="容器配置-分页列表查询", notes="容器配置-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<WmsContainerConfig>> queryPageList(WmsContainerConfig wmsContainerConfig,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The filter is built from the entity Spring bound out of the query string together with
		// the raw parameter map, so list filters arrive as ordinary request parameters.
		QueryWrapper<WmsContainerConfig> queryWrapper = QueryGenerator.initQueryWrapper(wmsContainerConfig, req.getParameterMap());
		// pageNo is 1-based: pageNo=3 with pageSize=10 asks for rows 21 to 30, and omitted values
		// fall back to page 1 of 10.
		Page<WmsContainerConfig> page = new Page<WmsContainerConfig>(pageNo, pageSize);
		IPage<WmsContainerConfig> pageList = wmsContainerConfigService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	
	/**
	 *   添加
	 *
	 * @param wmsContainerConfig
	 * @return
	 */
	@AutoLog(value = "容器配置-添加")
	@ApiOperation(value="容器配置-添加", notes="容器配置-添加")
	@RequiresPermissions("wms:wms_container_config:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody WmsContainerConfig wmsContainerConfig) {
		// The success text is fixed and does not depend on the boolean save returns; only an
		// exception from save keeps it from being sent.
		wmsContainerConfigService.save(wmsContainerConfig);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param wmsContainerConfig
	 * @return
	 */
	@AutoLog(value = "容器配置-编辑")
	@ApiOperation(value="容器配置-编辑", notes="容器配置-编辑")
	@RequiresPermissions("wms:wms_container_config:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody WmsContainerConfig wmsContainerConfig) {
		// updateById locates the row by the primary key carried in the body, so callers must send
		// the id of the row to change.
		wmsContainerConfigService.updateById(wmsContainerConfig);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "容器配置-通过id删除")
	@ApiOperation(value="容器配置-通过id删除", notes="容器配置-通过id删除")
	@RequiresPermissions("wms:wms_container_config:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// The reply is the same whether or not a row with this id existed.
		wmsContainerConfigService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "容器配置-批量删除")
	@ApiOperation(value="容器配置-批量删除", notes="容器配置-批量删除")
	@RequiresPermissions("wms:wms_container_config:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is split on commas with no trimming: "a,b," gives [a, b] because split drops
		// trailing empty strings, while "a, b" gives [a, " b"] with a leading space.
		this.wmsContainerConfigService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="容器配置-通过id查询", notes="容器配置-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<WmsContainerConfig> queryById(@RequestParam(name="id",required=true) String id) {
		WmsContainerConfig wmsContainerConfig = wmsContainerConfigService.getById(id);
		// A missing row becomes an error Result instead of an OK carrying null.
		if(wmsContainerConfig==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(wmsContainerConfig);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param wmsContainerConfig
  */
  @RequiresPermissions("wms:wms_container_config:exportXls")
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, WmsContainerConfig wmsContainerConfig) {
      // Passes the filter entity bound from the request, the entity class and the title to the
      // inherited export; no HTTP method is pinned, so any method reaches it.
      return super.exportXls(request, wmsContainerConfig, WmsContainerConfig.class, "容器配置");
  }

  /**
    * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
  @RequiresPermissions("wms:wms_container_config:importExcel")
  @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
  public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
      // The whole upload is handed to the inherited importer along with the entity class; only
      // POST is mapped.
      return super.importExcel(request, response, WmsContainerConfig.class);
  }

}
