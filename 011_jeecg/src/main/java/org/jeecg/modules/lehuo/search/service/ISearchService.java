package org.jeecg.modules.lehuo.search.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.jeecg.modules.lehuo.search.vo.SearchRequestVO;
import org.jeecg.modules.lehuo.search.vo.SearchResultVO;

/**
 * 文件搜索服务接口
 */
public interface ISearchService {

    /**
     * 全文搜索
     *
     * @param request 搜索请求参数
     * @return 搜索结果分页数据
     */
    Page<SearchResultVO> search(SearchRequestVO request);

}
