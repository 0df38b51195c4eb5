/*
 * Slices an in-memory list into one page and returns it, with the total count, under 'total' and
 * 'pageList'.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理分页条件
 */
public class PageUtil {

    /**
     * @param list 要进行分页的数据
     * @param pageNum 第几页
     * @param pageSize 每页的大小
     * @return 分页后的数据
     */
    public static Map<String, Object> paginate(List list, Integer pageNum, Integer pageSize){
        if (list == null){
            return null;
        }
        // Null and empty input both yield null, not an empty page.
        if(list.size() == 0){
            return null;
        }
        Integer count =list.size(); // 记录总数
        Integer pageCount = 0; // 页数
        // Ceiling division: 23 items with pageSize 10 give 3 pages; pageSize must be non-zero.
        if (count % pageSize == 0){
            pageCount = count / pageSize;
        } else{
            pageCount = count / pageSize + 1;
        }

        int fromIndex = 0; // 开始索引
        int toIndex = 0; // 结束索引
        // pageNum must lie in 1..pageCount; with 23 items, page 2 covers indexes 10 to 20 and page
        // 3 stops at 23.
        if (!pageNum.equals(pageCount)){
            fromIndex = (pageNum - 1) * pageSize;
            toIndex = fromIndex + pageSize;
        }else {
            fromIndex = (pageNum - 1) * pageSize;
            toIndex = count;
        }
        List pageList = list.subList(fromIndex, toIndex);
        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put("total", count);
        map.put("pageList", pageList);
        return map;
    }
}
