/*
 * Serves the URL permission records of designer forms under /desform/url. queryAllStatus and
 * editAllStatus read and set the add, edit and detail states of one form through
 * IDesignFormUrlAuthService. queryAllStatus initialises the records first when too few exist. The
 * other endpoints give paged listing, single and batch CRUD, and an Excel round trip through the
 * AutoPoi view and importer.
 */
package org.jeecg.modules.online.desform.auth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.online.desform.entity.DesignFormUrlAuth;
import org.jeecg.modules.online.desform.service.IDesignFormUrlAuthService;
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
 * @Description: 表单设计器url授权表
 */
@Api(tags = "表单设计器url授权表")
@RestController("designFormUrlAuthController")
@RequestMapping("/desform/url")
public class DesignFormUrlAuthController {
    /**
     * Used by add, delete and importExcel to log failures.
     */
    private static final Logger log = LoggerFactory.getLogger(DesignFormUrlAuthController.class);
    @Autowired
    private IDesignFormUrlAuthService designFormUrlAuthService;

    /**
     * 查询 新增、编辑、详情 的权限状态
     */
    @GetMapping(value = "/queryAllStatus")
    public Result<?> queryAllStatus(@RequestParam(name = "desformCode")String desformCode) {
        LambdaQueryWrapper<DesignFormUrlAuth> queryWrapper = new LambdaQueryWrapper<>();
        // Only the records of the requested form are read.
        queryWrapper.eq(DesignFormUrlAuth::getDesformCode, desformCode);
        List<DesignFormUrlAuth> list = designFormUrlAuthService.list(queryWrapper);
        // 记录不足三条时初始化
        if (list.size() < 3) {
            // Initialisation runs when fewer than three records exist, and the same wrapper is
            // then queried again, so the response already holds the new records.
            designFormUrlAuthService.initialUrlAuth(desformCode);
            list = designFormUrlAuthService.list(queryWrapper);
        }
        return Result.ok(list);
    }

    /**
     * 编辑权限状态
     * @param jsonObject
     * @return
     */
    @PutMapping(value = "/editAllStatus")
    public Result<?> editAllStatus(@RequestBody JSONObject jsonObject) {
        // Each of the three flags is read as an Integer and stays null when the body lacks it; the
        // service receives the form code and all three values.
        String desformCode = jsonObject.getString("desformCode");
        Integer add = jsonObject.getInteger("add");
        Integer edit = jsonObject.getInteger("edit");
        Integer detail = jsonObject.getInteger("detail");
        return Result.ok(designFormUrlAuthService.setAllUrlStatus(desformCode, add, edit, detail));
    }

	/**
	 * 分页列表查询
	 * @param designFormUrlAuth
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/list")
	public Result<IPage<DesignFormUrlAuth>> list(DesignFormUrlAuth designFormUrlAuth,
									@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
									@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
									HttpServletRequest req) {
		Result<IPage<DesignFormUrlAuth>> result = new Result<IPage<DesignFormUrlAuth>>();
		// QueryGenerator builds the filters from the bound entity and the request parameters. When
		// no page values are given, the page is page 1 with 10 rows.
		QueryWrapper<DesignFormUrlAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormUrlAuth, req.getParameterMap());
		Page<DesignFormUrlAuth> page = new Page<DesignFormUrlAuth>(pageNo, pageSize);
		IPage<DesignFormUrlAuth> pageList = designFormUrlAuthService.page(page, queryWrapper);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	/**
	 * 添加
	 * @param designFormUrlAuth
	 * @return
	 */
	@PostMapping(value = "/add")
	public Result<DesignFormUrlAuth> add(@RequestBody DesignFormUrlAuth designFormUrlAuth) {
		Result<DesignFormUrlAuth> result = new Result<DesignFormUrlAuth>();
		try {
			// A save that throws is logged and answered with a 500 result, so the caller gets an
			// error Result instead of an exception.
			designFormUrlAuthService.save(designFormUrlAuth);
			result.success("添加成功！");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result.error500("操作失败");
		}
		return result;
	}

	/**
	 * 編輯
	 * @param designFormUrlAuth
	 * @return
	 */
	@PutMapping(value = "/edit")
	public Result<DesignFormUrlAuth> edit(@RequestBody DesignFormUrlAuth designFormUrlAuth) {
		Result<DesignFormUrlAuth> result = new Result<DesignFormUrlAuth>();
		// The record is looked up by id first; an unknown id gives a 500 error and no update runs.
		DesignFormUrlAuth designFormUrlAuthEntity = designFormUrlAuthService.getById(designFormUrlAuth.getId());
		if (designFormUrlAuthEntity == null) {
			result.error500("未找到对应实体");
		} else {
			boolean ok = designFormUrlAuthService.updateById(designFormUrlAuth);
			if (ok) {
				result.success("修改成功!");
			}
		}

		return result;
	}

	/**
	 * 通过id删除
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		try {
			// Any exception from the removal is answered with an error Result.
			designFormUrlAuthService.removeById(id);
		} catch (Exception e) {
			log.error("删除失败", e.getMessage());
			return Result.error("删除失败!");
		}
		return Result.ok("删除成功!");
	}

	/**
	 * 批量删除
	 * @param ids
	 * @return
	 */
	@DeleteMapping(value = "/deleteBatch")
	public Result<DesignFormUrlAuth> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		Result<DesignFormUrlAuth> result = new Result<DesignFormUrlAuth>();
		// A null or blank ids value is refused. Otherwise, for example, "a,b" removes the records
		// with ids a and b.
		if (ids == null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		} else {
			this.designFormUrlAuthService.removeByIds(Arrays.asList(ids.split(",")));
			result.success("删除成功!");
		}
		return result;
	}

	/**
	 * 通过id查询
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/queryById")
	public Result<DesignFormUrlAuth> queryById(@RequestParam(name = "id", required = true) String id) {
		Result<DesignFormUrlAuth> result = new Result<DesignFormUrlAuth>();
		// An unknown id gives a 500 error result instead of an empty success.
		DesignFormUrlAuth designFormUrlAuth = designFormUrlAuthService.getById(id);
		if (designFormUrlAuth == null) {
			result.error500("未找到对应实体");
		} else {
			result.setResult(designFormUrlAuth);
			result.setSuccess(true);
		}
		return result;
	}

    /**
    * 导出excel
    * @param request
    * @param response
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, HttpServletResponse response) {
		// Step.1 组装查询条件
		QueryWrapper<DesignFormUrlAuth> queryWrapper = null;
		try {
			// Filters are applied only when paramsStr is given. It is URL-decoded as UTF-8, parsed
			// as a DesignFormUrlAuth, and combined with the request parameters. Without paramsStr,
			// or when decoding fails, queryWrapper stays null.
			String paramsStr = request.getParameter("paramsStr");
			if (StringUtils.isNotEmpty(paramsStr)) {
				String deString = URLDecoder.decode(paramsStr, "UTF-8");
				DesignFormUrlAuth designFormUrlAuth = JSON.parseObject(deString, DesignFormUrlAuth.class);
				queryWrapper = QueryGenerator.initQueryWrapper(designFormUrlAuth, request.getParameterMap());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Step.2 AutoPoi 导出Excel
		ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
		// The rows are read before the view is filled. The keys fileName, entity, params and data
		// are the model entries that JeecgEntityExcelView is given for building the sheet.
		List<DesignFormUrlAuth> pageList = designFormUrlAuthService.list(queryWrapper);
		//导出文件名称
		mv.addObject("fileName", "表单设计器url授权表列表");
		mv.addObject("entity", DesignFormUrlAuth.class);
		mv.addObject("params", new ExportParams("表单设计器url授权表列表数据", "导出人:Demo", "导出信息"));
		mv.addObject("data", pageList);
		return mv;
    }

    /**
    * 通过excel导入数据
    * @param request
    * @param response
    * @return
    */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
		// Both the success and the failure branch return, so only the first uploaded file is ever
		// imported.
		for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
			// 获取上传文件对象
			MultipartFile file = entity.getValue();
			ImportParams params = new ImportParams();
			// The importer treats the first two sheet rows as title rows and the next one as the
			// header row, and data starts after them.
			params.setTitleRows(2);
			params.setHeadRows(1);
			params.setNeedSave(true);
			try {
				List<DesignFormUrlAuth> listDesignFormUrlAuths = ExcelImportUtil.importExcel(file.getInputStream(), DesignFormUrlAuth.class, params);
				// All imported rows are saved in one batch, and the reply gives their count.
				designFormUrlAuthService.saveBatch(listDesignFormUrlAuths);
				return Result.ok("文件导入成功！数据行数:" + listDesignFormUrlAuths.size());
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return Result.error("文件导入失败:" + e.getMessage());
			} finally {
				try {
				    file.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the request carries no files; the status is success, and the message
		// says the import failed.
		return Result.ok("文件导入失败！");
    }

}
