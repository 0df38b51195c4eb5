package org.jeecg.modules.lehuo.search.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.lehuo.search.vo.SearchRequestVO;
import org.jeecg.modules.lehuo.search.vo.SearchResultVO;

/**
 * 文件搜索 Mapper
 */
public interface SearchMapper {

    /**
     * 统计FTS搜索命中数量
     *
     * @param request 搜索请求参数
     * @return 命中总数
     */
    long countSearchResults(@Param("req") SearchRequestVO request);

    /**
     * FTS全文搜索获取文件结果列表
     *
     * @param request  搜索请求参数
     * @param offset 偏移量
     * @param limit  每页数量
     * @return 文件结果列表
     */
    List<SearchResultVO> searchResults(@Param("req") SearchRequestVO request,
                                      @Param("offset") int offset,
                                      @Param("limit") int limit);

    /**
     * 统计LIKE搜索命中数量
     *
     * @param request 搜索请求参数
     * @return 命中总数
     */
    long countSearchResultsByLike(@Param("req") SearchRequestVO request);

    /**
     * LIKE搜索获取文件结果列表
     *
     * @param request  搜索请求参数
     * @param offset 偏移量
     * @param limit  每页数量
     * @return 文件结果列表
     */
    List<SearchResultVO> searchResultsByLike(@Param("req") SearchRequestVO request,
                                             @Param("offset") int offset,
                                             @Param("limit") int limit);
}
