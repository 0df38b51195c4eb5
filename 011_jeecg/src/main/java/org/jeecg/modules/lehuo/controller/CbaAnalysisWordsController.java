/*
 * Serves REST endpoints under /lehuo/analysisWords for stored word-occurrence count records,
 * covering paged listing, single-record CRUD, and Excel export and import handed to the
 * JeecgController base class. The queryWithLevel endpoint combines two services: it reads a
 * three-level subject tree from ICbaSubjectService, one query per level, linking children to
 * parents by pid. It then adds the matching word counts from ICbaAnalysisWordsService onto the
 * third-level nodes by title. Finally it sorts each second-level node's children by that total.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.CbaAnalysisWords;
import org.jeecg.modules.lehuo.entity.CbaSubject;
import org.jeecg.modules.lehuo.service.ICbaAnalysisWordsService;
import org.jeecg.modules.lehuo.service.ICbaSubjectService;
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
 * @Description: 分析词语出现次数
 */
@Api(tags = "分析词语出现次数")
@RestController
@RequestMapping("/lehuo/analysisWords")
public class CbaAnalysisWordsController extends JeecgController<CbaAnalysisWords, ICbaAnalysisWordsService> {

	 private static final Logger log = LoggerFactory.getLogger(CbaAnalysisWordsController.class);
	
	/**
	 * Word-count record service, used by every endpoint in this controller.
	 */
	@Autowired
	private ICbaAnalysisWordsService cbaAnalysisWordsService;

	/**
	 * Subject service, used only by queryWithLevel to read the subject tree.
	 */
	@Autowired
	private ICbaSubjectService cbaSubjectService;

	/**
	 * 分页列表查询
	 *
	 * @param cbaAnalysisWords
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "分析词语出现次数-分页列表查询")
	@ApiOperation(value = "分析词语出现次数-分页列表查询", notes = "分析词语出现次数-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(CbaAnalysisWords cbaAnalysisWords,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds filter conditions from the bound entity fields and the raw request parameter map.
		QueryWrapper<CbaAnalysisWords> queryWrapper = QueryGenerator.initQueryWrapper(cbaAnalysisWords, req.getParameterMap());
		// Page numbers are 1-based; without parameters the first page of 10 rows is returned.
		Page<CbaAnalysisWords> page = new Page<CbaAnalysisWords>(pageNo, pageSize);
		IPage<CbaAnalysisWords> pageList = cbaAnalysisWordsService.page(page, queryWrapper);
		return Result.OK(pageList);
	}


	/**
	 * 按层级查询词语出现次数
	 *
	 * @param authorIds 逗号分隔的作者id，为空时查询 "all" 记录
	 * @param flag
	 * @param containCommentFlag
	 * @param req
	 * @return
	 */
	@AutoLog(value = "分析词语出现次数-分页列表查询")
	@ApiOperation(value = "分析词语出现次数-分页列表查询", notes = "分析词语出现次数-分页列表查询")
	@GetMapping(value = "/queryWithLevel")
	public Result<?> queryWithLevel(@RequestParam(name = "authorIds", defaultValue = "") String authorIds,
								   @RequestParam(name = "flag", defaultValue = "0") Integer flag,
								   @RequestParam(name = "containCommentFlag", defaultValue = "1") Integer containCommentFlag,
								   HttpServletRequest req) {

		// Level-1 subjects are roots (pid 0) that are marked as having children, so roots without
		// children never appear in the result.
		LambdaQueryWrapper<CbaSubject> wrapperLevel1 = new LambdaQueryWrapper<>();
		wrapperLevel1.eq(CbaSubject::getPid,0);
		wrapperLevel1.eq(CbaSubject::getHasChild,"1");
		//排除指定的一级科目
		wrapperLevel1.ne(CbaSubject::getId,"1924463666980220929");
		// This sort order is the final order of the returned top-level list; it is not re-sorted
		// later.
		wrapperLevel1.orderByAsc(CbaSubject::getSort);

		List<CbaSubject> result = cbaSubjectService.list(wrapperLevel1);
		// With no level-1 rows, the method skips every other query and returns an empty list.
		if (ObjectUtil.isNotEmpty(result)){
			List<String> level1Ids = result.stream().map(CbaSubject::getId).collect(Collectors.toList());
			LambdaQueryWrapper<CbaSubject> wrapperLevel2 = new LambdaQueryWrapper<>();
			wrapperLevel2.in(CbaSubject::getPid,level1Ids);
			wrapperLevel2.orderByAsc(CbaSubject::getSort);
			List<CbaSubject> listLevel2 = cbaSubjectService.list(wrapperLevel2);
			// Grouped by parent id; a level-1 subject with no level-2 rows gets null children,
			// since Map.get returns null for a missing key.
			Map<String, List<CbaSubject>> mapLevel2 = listLevel2.stream().collect(Collectors.groupingBy(CbaSubject::getPid));
			for (CbaSubject cbaAnalysisWordsLevel : result) {
				cbaAnalysisWordsLevel.setChildren(mapLevel2.get(cbaAnalysisWordsLevel.getId()));
			}
			// Level-3 rows are not ordered in the query; their order inside each parent comes from
			// the count sort further down.
			List<String> level2Ids = listLevel2.stream().map(CbaSubject::getId).collect(Collectors.toList());
			LambdaQueryWrapper<CbaSubject> wrapperLevel3 = new LambdaQueryWrapper<>();
			wrapperLevel3.in(CbaSubject::getPid, level2Ids);
			List<CbaSubject> listLevel3 = cbaSubjectService.list(wrapperLevel3);
			Map<String, List<CbaSubject>> mapLevel3 = listLevel3.stream().collect(Collectors.groupingBy(CbaSubject::getPid));
			for (CbaSubject cbaAnalysisWordsLevel : listLevel2) {
				// As with level 2, a level-2 subject without level-3 rows keeps null children.
				cbaAnalysisWordsLevel.setChildren(mapLevel3.get(cbaAnalysisWordsLevel.getId()));
			}

			//读取数据库分析的记录
			LambdaQueryWrapper<CbaAnalysisWords> wrapperWords = new LambdaQueryWrapper<>();
			// Both flags must match exactly; the request defaults are flag 0 and
			// containCommentFlag 1.
			wrapperWords.eq(CbaAnalysisWords::getFlag, flag);
			wrapperWords.eq(CbaAnalysisWords::getContainCommentFlag, containCommentFlag);
			if (ObjectUtil.isNotEmpty(authorIds)){
				// Ids are split on commas without trimming, so "a, b" matches author ids "a" and "
				// b".
				List<String> listAuthorId = Arrays.asList(authorIds.split(","));
				wrapperWords.in(CbaAnalysisWords::getAuthorId, listAuthorId);
			}else {
				wrapperWords.eq(CbaAnalysisWords::getAuthorId, "all");
			}
			List<CbaAnalysisWords> listWords = cbaAnalysisWordsService.list(wrapperWords);
			// Every record is compared with every level-3 title, and matches are summed. For
			// example, if author a has "X" with count 3 and author b has "X" with count 2, each
			// level-3 subject titled "X" ends up with 5.
			if (ObjectUtil.isNotEmpty(listWords) && listWords.size() > 0){
				for (CbaAnalysisWords word : listWords) {
					//按第三级标题匹配并累加次数
					for (CbaSubject level3 : listLevel3) {
						if (word.getWords().equals(level3.getTitle())){
							// A count starts at 0 only when the first match arrives, so subjects
							// with no matching word keep a null count.
							if (level3.getCount() == null){
								level3.setCount(0);
							}
							level3.setCount(level3.getCount() + word.getCount());
						}
					}
				}
			}

			//循环遍历排序
			for (CbaSubject level1 : result) {
				// Only level-3 lists are sorted; level-1 and level-2 subjects keep their
				// sort-column order.
				if (ObjectUtil.isNotEmpty(level1.getChildren())){
					for (CbaSubject level2 : level1.getChildren()){
						if (ObjectUtil.isNotEmpty(level2.getChildren()) && level2.getChildren().size() > 0){
							//按照 count 的倒序排序
							Collections.sort(level2.getChildren(), (o1, o2) -> {
								// A null count is treated as 0 and the order is descending. For
								// example, counts 5, null, 2 become 5, 2, null. Collections.sort
								// is stable, so ties keep their query order.
								return (o2.getCount() == null ? 0: o2.getCount()) - (o1.getCount() == null ? 0 : o1.getCount());
							});
						}
					}
				}
			}
		}
		// Returns the level-1 subject entities with their children and counts set in memory;
		// nothing is written back to the database.
		return Result.OK(result);
	}

	/**
	 *   添加
	 *
	 * @param cbaAnalysisWords
	 * @return
	 */
	@AutoLog(value = "分析词语出现次数-添加")
	@ApiOperation(value = "分析词语出现次数-添加", notes = "分析词语出现次数-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody CbaAnalysisWords cbaAnalysisWords) {
		// Inserts the request body as given.
		cbaAnalysisWordsService.save(cbaAnalysisWords);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param cbaAnalysisWords
	 * @return
	 */
	@AutoLog(value = "分析词语出现次数-编辑")
	@ApiOperation(value = "分析词语出现次数-编辑", notes = "分析词语出现次数-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody CbaAnalysisWords cbaAnalysisWords) {
		// Updates the row matching the body's id.
		cbaAnalysisWordsService.updateById(cbaAnalysisWords);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "分析词语出现次数-通过id删除")
	@ApiOperation(value = "分析词语出现次数-通过id删除", notes = "分析词语出现次数-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		cbaAnalysisWordsService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "分析词语出现次数-批量删除")
	@ApiOperation(value = "分析词语出现次数-批量删除", notes = "分析词语出现次数-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// Ids come as one comma-separated string and are not trimmed.
		this.cbaAnalysisWordsService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "分析词语出现次数-通过id查询")
	@ApiOperation(value = "分析词语出现次数-通过id查询", notes = "分析词语出现次数-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
		CbaAnalysisWords cbaAnalysisWords = cbaAnalysisWordsService.getById(id);
		// A missing id gives an error result instead of an OK result with null data.
		if (cbaAnalysisWords == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(cbaAnalysisWords);
	}

    /**
     * 导出excel
     *
     * @param request
     * @param cbaAnalysisWords
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaAnalysisWords cbaAnalysisWords) {
        // Delegates to the base class, using the bound entity as the export filter and the given
        // text as the sheet title.
        return super.exportXls(request, cbaAnalysisWords, CbaAnalysisWords.class, "分析词语出现次数");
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
        // Delegates to the base class, which maps the uploaded sheet onto CbaAnalysisWords.
        return super.importExcel(request, response, CbaAnalysisWords.class);
    }

}
