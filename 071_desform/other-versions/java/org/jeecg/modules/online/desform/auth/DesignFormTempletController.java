/*
 * Serves form-designer templates under /desform/templet. It offers an option list for selection
 * controls, paged queries, CRUD, lookups by code or id, and Excel export and import. Unlike a
 * JeecgController subclass, it builds each Result by hand and drives JeecgEntityExcelView and
 * ExcelImportUtil itself. Every handler works through the single injected
 * IDesignFormTempletService. Edit, delete and queryById first load the record by id and answer
 * with a 500 message when it is absent.
 */
package org.jeecg.modules.online.desform.auth;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.online.desform.entity.DesignFormTemplet;
import org.jeecg.modules.online.desform.service.IDesignFormTempletService;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

@Api(tags = "表单设计器模板表")
@RestController("designFormTempletController")
@RequestMapping("/desform/templet")
public class DesignFormTempletController {
	private static final Logger logger = LoggerFactory.getLogger(DesignFormTempletController.class);
	@Autowired
	private IDesignFormTempletService designFormTempletService;

	/**
	 * Loads every template, with no filter or paging, and turns each one into a small map whose
	 * key names the caller chooses. For example, label=text&value=val gives {"text": templetName,
	 * "val": templetCode}. With useId=true the value slot holds the id instead. With
	 * returnJson=true a templetJson entry is added as well.
	 */
	@GetMapping(value = "/packageOptions")
	public Result<?> queryOptions(@RequestParam(name = "label", defaultValue = "label") String label, @RequestParam(name = "value", defaultValue = "value") String value, @RequestParam(name = "useId", defaultValue = "false") Boolean useId, @RequestParam(name = "returnJson", defaultValue = "false") Boolean returnJson) {
		List<DesignFormTemplet> projList = designFormTempletService.list();
		List<Map<String, String>> ret = new ArrayList<>();
		for (DesignFormTemplet item : projList) {
			// At most three entries go in. If label and value are given the same name, the value
			// put overwrites the name. If either is named templetJson while returnJson is true,
			// the JSON entry overwrites it.
			Map<String, String> map = new HashMap<>(3);
			map.put(label, item.getTempletName());
			if (useId) {
				map.put(value, item.getId());
			} else {
				map.put(value, item.getTempletCode());
			}
			if (returnJson) {
				map.put("templetJson", item.getTempletJson());
			}
			ret.add(map);
		}
		return Result.ok(ret);
	}

	@GetMapping("/list")
	public Result<IPage<DesignFormTemplet>> queryPage(DesignFormTemplet designFormTemplet, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo, @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize, HttpServletRequest req) {
		Result<IPage<DesignFormTemplet>> result = new Result<>();
		QueryWrapper<DesignFormTemplet> queryWrapper = QueryGenerator.initQueryWrapper(designFormTemplet, req.getParameterMap());
		Page<DesignFormTemplet> page = new Page<>(pageNo, pageSize);
		IPage<DesignFormTemplet> pageList = designFormTempletService.page(page, queryWrapper);
		// The Result is filled in by hand here rather than through Result.ok, so success and
		// payload are set explicitly.
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	@PostMapping("/add")
	public Result<DesignFormTemplet> add(@RequestBody DesignFormTemplet designFormTemplet) {
		Result<DesignFormTemplet> result = new Result<>();
		// Any exception from save is logged and turned into a 500 Result, so the caller gets an
		// error body instead of a propagated exception.
		try {
			designFormTempletService.save(designFormTemplet);
			result.success("添加成功！");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result.error500("操作失败");
		}
		return result;
	}

	@PutMapping("/edit")
	public Result<DesignFormTemplet> edit(@RequestBody DesignFormTemplet designFormTemplet) {
		Result<DesignFormTemplet> result = new Result<>();
		// The existence check runs before the update, so an id with no stored row is reported
		// rather than silently updating nothing.
		DesignFormTemplet byId = designFormTempletService.getById(designFormTemplet.getId());
		if (byId == null) {
			result.error500("未找到对应实体");
		} else {
			designFormTempletService.updateById(designFormTemplet);
			result.success("修改成功!");
		}
		return result;
	}

	@DeleteMapping("/delete")
	public Result<DesignFormTemplet> delete(@RequestParam(name = "id", required = true) String id) {
		Result<DesignFormTemplet> result = new Result<>();
		DesignFormTemplet byId = designFormTempletService.getById(id);
		if (byId == null) {
			result.error500("未找到对应实体");
		} else {
			// The success message is set only when removeById reports true. Otherwise the Result
			// goes back exactly as it was constructed.
			boolean ok = designFormTempletService.removeById(id);
			if (ok) {
				result.success("删除成功!");
			}
		}
		return result;
	}

	@DeleteMapping("/deleteBatch")
	public Result<DesignFormTemplet> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		Result<DesignFormTemplet> result = new Result<>();
		// Because the parameter is required, Spring itself rejects a missing ids parameter. This
		// check catches blank values such as "  ", which would otherwise split into a single blank
		// id.
		if (ids == null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		} else {
			designFormTempletService.removeByIds(Arrays.asList(ids.split(",")));
			result.success("删除成功!");
		}
		return result;
	}

	@GetMapping("/queryByCode")
	public Result<?> queryByCode(@RequestParam(name = "code", required = true) String code) {
		LambdaQueryWrapper<DesignFormTemplet> wrapper = new LambdaQueryWrapper<>();
		// The code must match templetCode exactly. getOne called with only a wrapper expects at
		// most one matching row.
		wrapper.eq(DesignFormTemplet::getTempletCode, code);
		DesignFormTemplet one = designFormTempletService.getOne(wrapper);
		if (one == null) return Result.error(500,"未找到对应实体");
		return Result.ok(one);
	}

	@GetMapping("/queryById")
	public Result<DesignFormTemplet> queryById(@RequestParam(name = "id", required = true) String id) {
		Result<DesignFormTemplet> result = new Result<>();
		DesignFormTemplet byId = designFormTempletService.getById(id);
		if (byId == null) {
			result.error500("未找到对应实体");
		} else {
			result.setResult(byId);
			result.setSuccess(true);
		}
		return result;
	}

	@RequestMapping("/exportXls")
	public ModelAndView exportTempletXls(HttpServletRequest request, HttpServletResponse response) {
		// The wrapper stays null when paramsStr is absent or decoding fails. A null wrapper makes
		// list return every row.
		QueryWrapper<DesignFormTemplet> wrapper = null;
		try {
			String paramsStr = request.getParameter("paramsStr");
			if (StringUtils.isNotEmpty(paramsStr)) {
				// paramsStr carries a URL-encoded JSON object that is parsed into filter fields.
				// For example, %7B%22templetCode%22%3A%22x%22%7D decodes to {"templetCode":"x"}.
				// Only the decoding exception is caught here, so a JSON parse failure propagates.
				String deString = URLDecoder.decode(paramsStr, "UTF-8");
				DesignFormTemplet info = JSON.parseObject(deString, DesignFormTemplet.class);
				wrapper = QueryGenerator.initQueryWrapper(info, request.getParameterMap());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The export view builds the workbook from the model attributes added below: file name,
		// entity class, export parameters and row list.
		ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
		List<DesignFormTemplet> pageList = designFormTempletService.list(wrapper);
		String title = "表单设计器模板表列表";
		mv.addObject("fileName", title);
		mv.addObject("entity", DesignFormTemplet.class);
		mv.addObject("params", new ExportParams(title + "数据", "导出人:Jeecg", "导出信息"));
		mv.addObject("data", pageList);
		return mv;
	}

	@RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	public Result<?> importTempletExcel(HttpServletRequest request, HttpServletResponse response) {
		// The cast assumes a multipart upload. A plain request fails here with ClassCastException.
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
		Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
		// Every path inside the loop returns, so only the first file in the map is ever imported.
		for(Map.Entry<String,MultipartFile> entity: fileMap.entrySet()){
			MultipartFile file = entity.getValue();
			//获取上传文件对象
			ImportParams params = new ImportParams();
			// Two title rows plus one header row mean data is read from the fourth row of the
			// sheet onward.
			params.setTitleRows(2);
			params.setHeadRows(1);
			params.setNeedSave(true);
			try {
				List<DesignFormTemplet> list = ExcelImportUtil.importExcel(file.getInputStream(), DesignFormTemplet.class, params);
				for (DesignFormTemplet templet : list) {
					// Rows are saved one at a time. If a save throws, the loop stops and the rows
					// already saved are not removed by this method.
					designFormTempletService.save(templet);
				}
				return Result.ok("文件导入成功！数据行数:" + list.size());
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				return Result.error("文件导入失败:"+e.getMessage());
			} finally {
				try {
					file.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the request contains no files. The failure text is still wrapped in
		// Result.ok.
		return Result.ok("文件导入失败！");
	}
}
