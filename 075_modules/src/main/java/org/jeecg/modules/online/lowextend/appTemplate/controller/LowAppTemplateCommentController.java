/*
 * REST controller for template comments that offers paged listing, lookup by id, lookup of the
 * caller's own comment, add, edit, delete and Excel import and export. Handlers build a query
 * wrapper or take the request-body entity, hand it to the injected comment service and wrap the
 * outcome in Result. Export and import are passed to the JeecgController base class. Add and edit
 * both go through saveOrUpdateComment; only add first sets the delete flag to the not-deleted
 * constant.
 */
package org.jeecg.modules.online.lowextend.appTemplate.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.modules.appTemplate.entity.LowAppTemplateComment;
import org.jeecg.modules.appTemplate.service.ILowAppTemplateCommentService;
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
 * <p>
 * 低代码应用模版评论 前端控制器
 * </p>
 *
 */
@Slf4j
@Tag(name="low_app_template_comment")
@RestController("lowAppTemplateCommentController")
@RequestMapping("/low/lowapp/template/comment")
public class LowAppTemplateCommentController extends JeecgController<LowAppTemplateComment, ILowAppTemplateCommentService> {

	/**
	 * Injected by Spring; every handler here except export and import calls it directly.
	 */
	@Autowired
	private ILowAppTemplateCommentService lowAppTemplateCommentService;

	/**
	 * 分页列表查询
	 *
	 * @param lowAppTemplateComment
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@Operation(summary="low_app_template_comment-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<LowAppTemplateComment>> list(LowAppTemplateComment lowAppTemplateComment,
                                                     @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                                     @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                                     HttpServletRequest req) {
		// Builds filter conditions from the fields bound onto the entity together with the full
		// request parameter map.
		QueryWrapper<LowAppTemplateComment> queryWrapper = QueryGenerator.initQueryWrapper(lowAppTemplateComment, req.getParameterMap());
		// With the defaults, a request without paging parameters gets page 1 with 10 rows.
		Page<LowAppTemplateComment> page = new Page<LowAppTemplateComment>(pageNo, pageSize);
		// The service runs the paged select; the returned IPage carries the page's records
		// together with the paging totals.
		IPage<LowAppTemplateComment> pageList = lowAppTemplateCommentService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param lowAppTemplateComment
	 * @return
	 */
	@AutoLog(value = "low_app_template_comment-添加")
	@Operation(summary="low_app_template_comment-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody LowAppTemplateComment lowAppTemplateComment) {
		// Forces the not-deleted flag before saving, whatever the client sent in the body.
		lowAppTemplateComment.setDelFlag(CommonConstant.DEL_FLAG_0);
		// One service method serves both add and edit; the service decides whether this becomes an
		// insert or an update.
		lowAppTemplateCommentService.saveOrUpdateComment(lowAppTemplateComment);
		return Result.OK("评论成功！");
	}

	/**
	 *  编辑
	 *
	 * @param lowAppTemplateComment
	 * @return
	 */
	@AutoLog(value = "low_app_template_comment-编辑")
	@Operation(summary="low_app_template_comment-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody LowAppTemplateComment lowAppTemplateComment) {
		// Unlike add, the delete flag is left exactly as the client sent it.
		lowAppTemplateCommentService.saveOrUpdateComment(lowAppTemplateComment);
		return Result.OK("修改成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "low_app_template_comment-通过id删除")
	@Operation(summary="low_app_template_comment-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> deleteById(@RequestParam(name="id",required=true) String id) {
		// The removal's boolean result is ignored, so an id that matches no row still gets the
		// success message.
		lowAppTemplateCommentService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "low_app_template_comment-批量删除")
	@Operation(summary="low_app_template_comment-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits on commas with no trimming, so "a, b" yields the ids "a" and " b", while
		// String.split drops trailing empty pieces, so "a,b," yields only "a" and "b".
		this.lowAppTemplateCommentService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@Operation(summary="low_app_template_comment-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<LowAppTemplateComment> queryById(@RequestParam(name="id",required=true) String id) {
		LowAppTemplateComment lowAppTemplateComment = lowAppTemplateCommentService.getById(id);
		// A missing record becomes an error Result rather than an exception or an empty success.
		if (lowAppTemplateComment == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lowAppTemplateComment);
	}

	/**
	 * 按请求条件查询当前用户的单条评论
	 *
	 * @param lowAppTemplateComment
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/queryMyComment")
	public Result<LowAppTemplateComment> queryMyComment(LowAppTemplateComment lowAppTemplateComment,
														HttpServletRequest req) {
		QueryWrapper<LowAppTemplateComment> queryWrapper = QueryGenerator.initQueryWrapper(lowAppTemplateComment, req.getParameterMap());
		// ANDs an equality on create_by with the username taken from the request's token, on top
		// of the conditions derived from the request.
		queryWrapper.eq("create_by", JwtUtil.getUserNameByToken(req));
		// Passing false to getOne stops it from throwing when several rows match; it returns the
		// first of them, and null when none match.
		LowAppTemplateComment comment = lowAppTemplateCommentService.getOne(queryWrapper, false);
		if (comment == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(comment);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lowAppTemplateComment
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportCommentXls(HttpServletRequest request, LowAppTemplateComment lowAppTemplateComment) {
        // Delegates to the base-class export, handing it the request, the bound entity, the entity
        // class and a title string.
        return super.exportXls(request, lowAppTemplateComment, LowAppTemplateComment.class, "low_app_template_comment");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importCommentExcel(HttpServletRequest request, HttpServletResponse response) {
        // The whole import is carried out by the base class for the LowAppTemplateComment type.
        return super.importExcel(request, response, LowAppTemplateComment.class);
    }

}
