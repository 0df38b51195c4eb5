/*
 * Serves /desform/superQuery endpoints for the saved advanced queries of a list view, each
 * forwarding to the super-query service in a single call. save and copy return the id the service
 * yields. update, remove, updateSelected and rename return an empty success. list returns the
 * saved queries for a form code.
 */
package org.jeecg.modules.online.desform.controller;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListSuperQueryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 列表视图 高级查询 统一控制层
 */
@Slf4j
@RestController("designFormListSuperQueryController")
@RequestMapping("/desform/superQuery")
public class DesignFormSuperQueryController{

	@Autowired
	private IDesignFormListSuperQueryService designFormListSuperQueryService ;

	/**
	 * 保存
	 *
	 * @param superQuery
	 * @return
	 */
	@PostMapping("/save")
	public Result<?> saveSuperQuery(@RequestBody SuperQuery superQuery){
		String id = designFormListSuperQueryService.save(superQuery) ;
		// The id the service returns is also printed to standard output before being sent back.
		System.out.println(" 保存 后ID---->"+id);
		return Result.ok(id) ;
	}

	/**
	 * 更新
	 *
	 * @param superQuery
	 * @return
	 */
	@PostMapping("/update")
	public Result<?> updateSuperQuery(@RequestBody SuperQuery superQuery){
		designFormListSuperQueryService.update(superQuery) ;
		return Result.ok() ;
	}

	/**
	 * 移除
	 *
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/remove")
	public Result<?> removeSuperQuery(@RequestParam(name = "id") String id) {
		designFormListSuperQueryService.remove(id);
		return Result.ok() ;
	}

	/**
	 * 复制
	 *
	 * @param superQuery
	 * @return
	 */
	@PostMapping("/copy")
	public Result<?> copySuperQuery(@RequestBody SuperQuery superQuery){
		// Only id and title are read from the posted SuperQuery; the id the service returns is
		// printed and sent back.
		String id= designFormListSuperQueryService.copy(superQuery.getId(),superQuery.getTitle()) ;
		System.out.println("复制 后ID---->"+id);
		return Result.ok(id) ;
	}

	/**
	 * 更新选中
	 *
	 * @param superQuery
	 * @return
	 */
	@PostMapping("/updateSelected")
	public Result<?> updateSelectedSuperQuery(@RequestBody SuperQuery superQuery){
		// The whole SuperQuery is passed on; the service decides which fields mark the selection.
		designFormListSuperQueryService.updateSelected(superQuery) ;
		return Result.ok() ;
	}

	/**
	 * 重命名
	 *
	 * @param superQuery
	 * @return
	 */
	@PostMapping("/rename")
	public Result<?> renameSuperQuery(@RequestBody SuperQuery superQuery){
		// As with copy, only id and title are taken from the body.
		designFormListSuperQueryService.rename(superQuery.getId(), superQuery.getTitle()) ;
		return Result.ok() ;
	}

	/**
	 * 查询高级查询列表
	 *
	 * @param code
	 * @return
	 */
	@GetMapping("/list")
	public Result<?> listSuperQueries(@RequestParam(name = "code") String code){
		// code is required; the list from the service is returned unchanged.
		List<SuperQuery> superQueryList = designFormListSuperQueryService.queryList(code) ;
		return Result.ok(superQueryList) ;
	}
}
