/*
 * Cuts one page out of an in-memory list and returns it with the total count under the keys
 * pageList and total.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListPaginator {
    
    /**
     * 内存级分页
     * @param list 待分页数据
     * @param pageNum 页码
     * @param pageSize 每页记录数
     * @return Map
     */
    public static Map<String, Object> paginate(List list, Integer pageNum, Integer pageSize) {
        // Null or empty input returns null rather than an empty page.
        if (list == null) {
            return null;
        }
        if (list.size() == 0) {
            return null;
        }
        Integer count = list.size(); // 记录总数
        Integer pageCount = 0; // 页数
        // The page count is the ceiling of count / pageSize, so 23 items at 10 per page give 3
        // pages. A pageSize of 0 throws ArithmeticException.
        if (count % pageSize == 0) {
            pageCount = count / pageSize;
        } else {
            pageCount = count / pageSize + 1;
        }
        int fromIndex = 0; // 开始索引
        int toIndex = 0; // 结束索引
        // Only the last page ends at count; page 3 of 23 items covers indexes 20 to 23. A pageNum
        // outside 1..pageCount makes subList throw.
        if (!pageNum.equals(pageCount)) {
            fromIndex = (pageNum - 1) * pageSize;
            toIndex = fromIndex + pageSize;
        } else {
            fromIndex = (pageNum - 1) * pageSize;
            toIndex = count;
        }
        List pageList = list.subList(fromIndex, toIndex);
        Map<String, Object> map = new HashMap<>(5);
        map.put("total",count);
        map.put("pageList", pageList);
        return map;
    }
}
