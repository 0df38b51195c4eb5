/*
 * Exposes REST CRUD for configuration rows, plus a lookup by field name and a save that takes only
 * a field and a value. Paged listing builds its filter from the request parameters through
 * QueryGenerator. The get and save endpoints hand off to the service's getConfigValue and
 * saveConfig, so their storage rules live in that service. Export and import reuse the
 * JeecgController helpers with the CbaConfig class.
 */
package org.jeecg.modules.lehuo.controller;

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
import org.jeecg.modules.lehuo.entity.CbaConfig;
import org.jeecg.modules.lehuo.service.ICbaConfigService;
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
 * @Description: 系统配置表
 */
@Api(tags="系统配置表")
@RestController
@RequestMapping("/lehuo/cba/config")
public class CbaConfigController extends JeecgController<CbaConfig, ICbaConfigService> {
	private static final Logger log = LoggerFactory.getLogger(CbaConfigController.class);
	/**
	 * Service behind every endpoint except export and import, which use the base-class helpers.
	 */
	@Autowired
	private ICbaConfigService cbaConfigService;
	
	/**
	 * 分页列表查询
	 *
	 * @param cbaConfig
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "系统配置表-分页列表查询")
	@ApiOperation(value="系统配置表-分页列表查询", notes="系统配置表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(CbaConfig cbaConfig,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filters come entirely from the bound entity and the raw parameters. No sort order is
		// added, so the row order is left to the database.
		QueryWrapper<CbaConfig> queryWrapper = QueryGenerator.initQueryWrapper(cbaConfig, req.getParameterMap());
		// pageNo and pageSize default to 1 and 10 when absent, giving the first ten matches.
		Page<CbaConfig> page = new Page<CbaConfig>(pageNo, pageSize);
		IPage<CbaConfig> pageList = cbaConfigService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param cbaConfig
	 * @return
	 */
	@AutoLog(value = "系统配置表-添加")
	@ApiOperation(value="系统配置表-添加", notes="系统配置表-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody CbaConfig cbaConfig) {
		// Persists the body as given through the generic save, unlike /save, which works by field
		// name.
		cbaConfigService.save(cbaConfig);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param cbaConfig
	 * @return
	 */
	@AutoLog(value = "系统配置表-编辑")
	@ApiOperation(value="系统配置表-编辑", notes="系统配置表-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody CbaConfig cbaConfig) {
		// Updates the row matching the primary key in the body; the key must be present for any
		// row to change.
		cbaConfigService.updateById(cbaConfig);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "系统配置表-通过id删除")
	@ApiOperation(value="系统配置表-通过id删除", notes="系统配置表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes by primary key, not by field name.
		cbaConfigService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "系统配置表-批量删除")
	@ApiOperation(value="系统配置表-批量删除", notes="系统配置表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is split on commas, so "a,b" deletes the two rows with those keys.
		this.cbaConfigService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "系统配置表-通过id查询")
	@ApiOperation(value="系统配置表-通过id查询", notes="系统配置表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		CbaConfig cbaConfig = cbaConfigService.getById(id);
		// An unknown id yields an error Result rather than an OK with null data.
		if (cbaConfig == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(cbaConfig);
	}
	
	/**
	 * 通过field查询
	 *
	 * @param field
	 * @return
	 */
	@AutoLog(value = "系统配置表-通过field查询")
	@ApiOperation(value="系统配置表-通过field查询", notes="系统配置表-通过field查询")
	@GetMapping(value = "/get")
	public Result<?> getConfigValue(@RequestParam(name="field",required=true) String field) {
		// The service's answer is returned directly as the Result data, so this endpoint reports
		// success even when getConfigValue finds nothing for the field.
		String value = cbaConfigService.getConfigValue(field);
		return Result.OK(value);
	}

	/**
	 * 保存配置
	 *
	 * @param cbaConfig
	 * @return
	 */
	@AutoLog(value = "系统配置表-保存配置")
	@ApiOperation(value="系统配置表-保存配置", notes="系统配置表-保存配置")
	@PostMapping(value = "/save")
	public Result<?> saveConfigValue(@RequestBody CbaConfig cbaConfig) {
		// Only field and value are read from the body, and any id or other property sent is
		// ignored. saveConfig alone decides whether a row is created or changed.
		cbaConfigService.saveConfig(cbaConfig.getField(), cbaConfig.getValue());
		return Result.OK("保存成功");
	}
  /**
    * 导出excel
    *
    * @param request
    * @param cbaConfig
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaConfig cbaConfig) {
        // Passes the entity class and the sheet title to the inherited export helper, which
        // applies the request's filters.
        return super.exportXls(request, cbaConfig, CbaConfig.class, "系统配置表");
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
        // Import is handled entirely by the base class, which maps the uploaded rows onto
        // CbaConfig.
        return super.importExcel(request, response, CbaConfig.class);
    }

}
