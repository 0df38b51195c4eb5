/*
 * Exposes a POST endpoint for file search. It rejects a blank keyword, passes the request to the
 * search service, and wraps the returned page in a Result. Any exception becomes an error Result.
 */
package org.jeecg.modules.lehuo.search.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.lehuo.search.service.ISearchService;
import org.jeecg.modules.lehuo.search.vo.SearchRequestVO;
import org.jeecg.modules.lehuo.search.vo.SearchResultVO;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件搜索控制器
 */
@RestController
@RequestMapping("/lehuo/search")
@Api(tags = "文件搜索")
public class SearchController {

    private static final Logger log = LoggerFactory.getLogger(SearchController.class);

    @Autowired
    private ISearchService searchService;

    @Autowired
    private ICbaFileService cbaFileService;

    /**
     * 全文搜索
     *
     * @param request 搜索请求参数
     * @return 搜索结果
     */
    @PostMapping("/fts")
    @ApiOperation("全文搜索")
    public Result<?> search(@RequestBody SearchRequestVO request) {
        // Every exception from validation or the service is caught below, so the endpoint returns
        // an error Result instead of propagating the exception.
        try {
            // 参数校验
            if (request.getKeyword() == null || request.getKeyword().trim().isEmpty()) {
                return Result.error("请输入搜索关键词");
            }

            // The service rewrites the request's keyword into its full-text query form, so this
            // request object should not be reused after the call.
            Page<SearchResultVO> page = searchService.search(request);
            return Result.OK(page);
        } catch (Exception e) {
            log.error("搜索失败", e);
            // The exception message is appended verbatim to the text sent back to the caller.
            return Result.error("搜索失败: " + e.getMessage());
        }
    }

}
