/*
 * Serves public form pages and submissions under /desform/ext, delegating all work to the pub-form
 * service. Page handlers build an IdOrCodeParam from the path code with a null id. The service
 * then writes the add, edit or success view straight to the servlet response. The POST and PUT
 * handlers return the service's Result for adding or editing data.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormPubFormService;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 在线表单 对外接口
 */
@RestController("designFormExtController")
@RequestMapping("/desform/ext")
public class DesignFormExtController{

	@Autowired
	private IDesignFormPubFormService pubFormService ;

	/**
	 * 显示新增表单页
	 *
	 * @param desformCode
	 * @param reuseId     复用的数据id
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@GetMapping("/{desformCode}")
	public void showAddForm(
			@PathVariable("desformCode") String desformCode,
			@RequestParam(name = "reuseId", required = false) String reuseId,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// An empty params object is passed and not read again here.
		JSONObject params = new JSONObject();
		// The id slot is null; only the form code from the path is supplied.
		IdOrCodeParam idOrCodeParam=new IdOrCodeParam(null,desformCode) ;
		// reuseId is optional and reaches the service as null when absent.
		pubFormService.getAddView(idOrCodeParam, reuseId, params, request, response);
	}

	/**
	 * 显示编辑表单页
	 */
	@GetMapping("/{desformCode}/{dataId}")
	public void showEditForm(
			@PathVariable("desformCode") String desformCode,
			@PathVariable("dataId") String dataId,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject params = new JSONObject();
		IdOrCodeParam idOrCodeParam=new IdOrCodeParam(null,desformCode) ;
		pubFormService.getEditView(idOrCodeParam, dataId, params, request, response);
	}

	/**
	 * 保存新增表单数据
	 *
	 * @return
	 */
	@PostMapping("/{desformCode}")
	public Result<?> addData(
			@PathVariable("desformCode") String desformCode,
			@RequestBody DesignFormData designFormData) {
		// Only the body reaches doAdd; desformCode from the path is not passed on.
		return pubFormService.doAdd(designFormData) ;
	}

	/**
	 * 保存编辑表单数据
	 *
	 * @return
	 */
	@PutMapping("/{desformCode}/{dataId}")
	public Result<?> editData(
			@PathVariable("desformCode") String desformCode,
			@PathVariable("dataId") String dataId,
			@RequestBody DesignFormData designFormData) {
		// As with addData, only the body is passed on; desformCode and dataId from the path are
		// not.
		return pubFormService.doEdit(designFormData) ;
	}

	/**
	 * 显示正确页
	 */
	@GetMapping("/success")
	public void showSuccessPage(
			@RequestParam("desformCode") String desformCode,
			@RequestParam("dataId") String dataId,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Spring ranks a literal path above a pattern, so GET /desform/ext/success reaches this
		// handler rather than showAddForm.
		IdOrCodeParam idOrCodeParam=new IdOrCodeParam(null,desformCode) ;
		pubFormService.getSuccessView(idOrCodeParam,dataId,request ,response);
	}

}
