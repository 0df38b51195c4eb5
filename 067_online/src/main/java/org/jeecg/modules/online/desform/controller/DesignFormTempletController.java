/*
 * Exposes REST endpoints for form-designer template records: a label/value option list, a paged
 * filtered list, create, edit, delete, batch delete, lookup by code or id, and Excel export and
 * import. Every handler hands persistence to the injected template service and wraps the outcome
 * in a Result, so the controller keeps no state of its own beyond that service and the logger.
 * Edit, delete and id lookup first fetch the record by id, so a missing id yields an error Result
 * instead of a silent no-op.
 */
package org.jeecg.modules.online.desform.controller;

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

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.oConvertUtils;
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

/**
 * @Description: 表单设计器模板表
 */
@Api(tags="表单设计器模板表")
@RestController("designFormTempletController")
@RequestMapping("/desform/templet")
public class DesignFormTempletController  {
	private static final Logger log = LoggerFactory.getLogger(DesignFormTempletController.class);

	@Autowired
	private IDesignFormTempletService designFormTempletService;


	/**
	 * 获取下拉List（包含值和文本）
	 * @param label
	 * @param value
	 * @param useId 是否使用id作为value值
	 * @param returnJson 是否返回模板json
	 * @return
	 */
	@GetMapping(value = "/packageOptions")
	public Result<?> queryAllList(
			@RequestParam(name="label",defaultValue = "label") String label,
			@RequestParam(name="value",defaultValue = "value") String value,
			@RequestParam(name = "useId",defaultValue = "false") Boolean useId,
			@RequestParam(name = "returnJson",defaultValue = "false") Boolean returnJson
	) {
		// Loads every template with no filter or paging, then builds one map per row using
		// caller-chosen keys. Example: label=text, value=code, useId=false gives {"text":
		// templetName, "code": templetCode}; if label and value are the same string, the second
		// put replaces the name.
		List<DesignFormTemplet> list = designFormTempletService.list();
		List<Map<String,Object>> result = new ArrayList<>();
		for (DesignFormTemplet item:
				list) {
			// Capacity 3 matches the most entries a map can get: label, value and the optional
			// templetJson.
			Map<String, Object> map = new HashMap<>(3);
			map.put(label,item.getTempletName());
			if(useId){
				map.put(value,item.getId());
			}else{
				map.put(value,item.getTempletCode());
			}
			if(returnJson){
				map.put("templetJson",item.getTempletJson());
			}
			result.add(map);
		}

		return Result.ok(result);
	}

	/**
	 * 分页列表查询
	 *
	 * @param designFormTemplet
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/list")
	public Result<IPage<DesignFormTemplet>> queryPageList(DesignFormTemplet designFormTemplet,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		Result<IPage<DesignFormTemplet>> result = new Result<IPage<DesignFormTemplet>>();
		// Filter conditions come from the bound entity's fields together with the raw request
		// parameter map, so any request parameter can shape the query.
		QueryWrapper<DesignFormTemplet> queryWrapper = QueryGenerator.initQueryWrapper(designFormTemplet, req.getParameterMap());
		// With pageNo=2 and pageSize=10, MyBatis-Plus skips (2-1)*10 = 10 rows and returns rows 11
		// to 20; absent parameters fall back to page 1 of 10.
		Page<DesignFormTemplet> page = new Page<DesignFormTemplet>(pageNo, pageSize);
		IPage<DesignFormTemplet> pageList = designFormTempletService.page(page, queryWrapper);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	/**
	 *   添加
	 *
	 * @param designFormTemplet
	 * @return
	 */
	@PostMapping(value = "/add")
	public Result<DesignFormTemplet> add(@RequestBody DesignFormTemplet designFormTemplet) {
		Result<DesignFormTemplet> result = new Result<DesignFormTemplet>();
		try {
			// The body is saved as received; any exception is logged and turned into a 500 Result
			// with a generic message instead of propagating.
			designFormTempletService.save(designFormTemplet);
			result.success("添加成功！");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			result.error500("操作失败");
		}
		return result;
	}

	/**
	 *  编辑
	 *
	 * @param designFormTemplet
	 * @return
	 */
	@PutMapping(value = "/edit")
	public Result<DesignFormTemplet> edit(@RequestBody DesignFormTemplet designFormTemplet) {
		Result<DesignFormTemplet> result = new Result<DesignFormTemplet>();
		// The existence check makes a request with an unknown id return an error; the boolean from
		// updateById is not inspected, so success is reported once the record exists.
		DesignFormTemplet designFormTempletEntity = designFormTempletService.getById(designFormTemplet.getId());
		if(designFormTempletEntity==null) {
			result.error500("未找到对应实体");
		}else {
			designFormTempletService.updateById(designFormTemplet);
			result.success("修改成功!");
		}
		
		return result;
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/delete")
	public Result<DesignFormTemplet> delete(@RequestParam(name="id",required=true) String id) {
		Result<DesignFormTemplet> result = new Result<DesignFormTemplet>();
		DesignFormTemplet designFormTemplet = designFormTempletService.getById(id);
		if(designFormTemplet==null) {
			result.error500("未找到对应实体");
		}else {
			// Only a true return from removeById sets the success message; otherwise the Result is
			// returned as constructed.
			boolean ok = designFormTempletService.removeById(id);
			if(ok) {
				result.success("删除成功!");
			}
		}
		
		return result;
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@DeleteMapping(value = "/deleteBatch")
	public Result<DesignFormTemplet> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		Result<DesignFormTemplet> result = new Result<DesignFormTemplet>();
		// Spring already rejects a missing ids parameter because it is required, so this branch
		// covers empty or whitespace-only values.
		if(ids==null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		}else {
			// Ids are comma-separated, e.g. "a,b" becomes ["a","b"], and all are removed in one
			// service call.
			this.designFormTempletService.removeByIds(Arrays.asList(ids.split(",")));
			result.success("删除成功!");
		}
		return result;
	}

	@GetMapping(value = "/queryByCode")
	public Result<?> queryByCode(@RequestParam(name="code",required=true) String code) {
		LambdaQueryWrapper<DesignFormTemplet> warpper = new LambdaQueryWrapper<>();
		// Matches on template code; getOne expects at most one matching row.
		warpper.eq(DesignFormTemplet::getTempletCode, code);
		DesignFormTemplet designFormTemplet = designFormTempletService.getOne(warpper);
		if(designFormTemplet==null) {
			// Uses the static Result.error with the 500 code, returning early when no template has
			// that code.
			return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500,"未找到对应实体");
		}
		return Result.ok(designFormTemplet);
	}
	
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/queryById")
	public Result<DesignFormTemplet> queryById(@RequestParam(name="id",required=true) String id) {
		Result<DesignFormTemplet> result = new Result<DesignFormTemplet>();
		DesignFormTemplet designFormTemplet = designFormTempletService.getById(id);
		if(designFormTemplet==null) {
			result.error500("未找到对应实体");
		}else {
			result.setResult(designFormTemplet);
			result.setSuccess(true);
		}
		return result;
	}

    /**
    * 导出excel
    *
    * @param request
    * @param response
    */
    @RequestMapping("/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, HttpServletResponse response) {
        // Step.1 组装查询条件
        QueryWrapper<DesignFormTemplet> queryWrapper = null;
        try {
            // paramsStr carries URL-encoded JSON of template fields; it is decoded as UTF-8 and
            // parsed into an entity that, with the request parameters, builds the export filter.
            String paramsStr = request.getParameter("paramsStr");
            if (oConvertUtils.isNotEmpty(paramsStr)) {
                String deString = URLDecoder.decode(paramsStr, "UTF-8");
                DesignFormTemplet designFormTemplet = JSON.parseObject(deString, DesignFormTemplet.class);
                // queryWrapper stays null when paramsStr is empty or decoding throws, and that
                // null is passed as-is to the service list call.
                queryWrapper = QueryGenerator.initQueryWrapper(designFormTemplet, request.getParameterMap());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Step.2 AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        List<DesignFormTemplet> pageList = designFormTempletService.list(queryWrapper);
        mv.addObject("fileName", "表单设计器模板表列表");
        mv.addObject("entity", DesignFormTemplet.class);
        mv.addObject("params", new ExportParams("表单设计器模板表列表数据", "导出人:Jeecg", "导出信息"));
        mv.addObject("data", pageList);
        return mv;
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
        // The cast requires a multipart request; any other request type throws ClassCastException
        // here.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
            // 获取上传文件对象
            MultipartFile file = entity.getValue();
            ImportParams params = new ImportParams();
            // Two title rows plus one header row mean the first two sheet rows are skipped, the
            // third supplies column names, and data starts on the fourth.
            params.setTitleRows(2);
            params.setHeadRows(1);
            params.setNeedSave(true);
            try {
                List<DesignFormTemplet> listDesignFormTemplets = ExcelImportUtil.importExcel(file.getInputStream(), DesignFormTemplet.class, params);
                for (DesignFormTemplet designFormTempletExcel : listDesignFormTemplets) {
                   // Each parsed row is saved with its own service call.
                   designFormTempletService.save(designFormTempletExcel);
                }
                // Returning inside the loop means only the first file in fileMap is imported; any
                // later files are ignored.
                return Result.ok("文件导入成功！数据行数:" + listDesignFormTemplets.size());
            } catch (Exception e) {
                log.error(e.getMessage(),e);
                return Result.error("文件导入失败:" + e.getMessage());
            } finally {
                try {
                    // Closing the stream in finally runs on both the success and failure return
                    // paths; a close failure is only printed.
                    file.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the request contained no files, and it still returns an ok Result
        // carrying the failure text.
        return Result.ok("文件导入失败！");
    }

}
