/*
 * Builds the size breakdown for pre-assembled packing list items and splits an order quantity
 * across sizes by a ratio string. selectByMainId loads a parent's items, fetches each item's sizes
 * by group and parent id, numbers them through sort and joins them into a "size:qty+size:qty"
 * text. selectSize parses a spec such as "S-XL 1221" into a size range and ratio digits, looks up
 * the sizes in that range and gives each one its share of the order quantity. sort numbers sizes
 * from 1 in list order without reordering them.
 */
package org.jeecg.modules.spapl.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.spapl.entity.SizeTable;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingListItem;
import org.jeecg.modules.spapl.mapper.SyPreAssembledPackingListItemMapper;
import org.jeecg.modules.spapl.service.ISyPreAssembledPackingListItemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 预装箱单
 */
@Service
public class SyPreAssembledPackingListItemServiceImpl extends ServiceImpl<SyPreAssembledPackingListItemMapper, SyPreAssembledPackingListItem> implements ISyPreAssembledPackingListItemService {
	@Autowired
	private SyPreAssembledPackingListItemMapper syPreAssembledPackingListItemMapper;

    @Override
    public List<SyPreAssembledPackingListItem> selectByMainId(String mainId) {
        List<SyPreAssembledPackingListItem> list = syPreAssembledPackingListItemMapper.selectByMainId(mainId);
        for (SyPreAssembledPackingListItem item : list) {
            // One size query runs for each item, keyed by its group id and parent list id.
            List<SizeTable> sizes = syPreAssembledPackingListItemMapper.querySize2(item.getGroupId(),item.getSyPreAssembledPackingListId());
            sizes = sort(sizes);
            String planSize = "";
            for (SizeTable size : sizes) {
                // The quantity is cut to an int here, so 33.3333 shows as 33; sizes S:2 and M:3
                // build "S:2+M:3+" before the trailing '+' is dropped.
                planSize += size.getSize() + ":" + size.getQuantity().intValue() + "+";
            }
            // This guards the substring call when an item has no sizes.
            if (!planSize.isEmpty()) {
                planSize = planSize.substring(0, planSize.length() - 1);
            }
            item.setPlanSize(planSize);
            item.setSizeTables(sizes);
        }
        return list;

    }

    @Override
    public List<SizeTable> selectSize(String sizeStr, BigDecimal orderNum) {
        // Null comes back for an empty spec, a zero ratio sum or any parse failure, so callers
        // must handle null.
        List<SizeTable> sizes = null;
        try {
            if (oConvertUtils.isEmpty(sizeStr)) {
                return null;
            }
            String[] sizeParts = new String[0];
            String numStr = "";
            // Only the first space, or else the first ';', splits the size range from the ratio
            // digits, and a space wins if both occur. Example: "S-XL 1221" gives range S to XL and
            // ratio "1221". Without either, the whole string is the size range, in ratio "1".
            if (sizeStr.indexOf(" ") > -1) {
                sizeParts = (sizeStr.substring(0, sizeStr.indexOf(" "))).split("-");
                sizeStr = sizeStr.substring(sizeStr.indexOf(" ") + 1, sizeStr.length());
            } else if (sizeStr.indexOf(";") > -1) {
                sizeParts = (sizeStr.substring(0, sizeStr.indexOf(";"))).split("-");
                sizeStr = sizeStr.substring(sizeStr.indexOf(";") + 1, sizeStr.length());
            } else {
                sizeParts = sizeStr.split("-");
                sizeStr = "1";
            }
            numStr = sizeStr;
            // Slashes only separate the ratio digits, so "1/2/2/1" is read as "1221".
            if (sizeStr.indexOf("/") > -1) {
                numStr = sizeStr.replace("/", "");
            }
            // 只有一个尺码没有尺码比例 在尺码表找不出尺码组
            if (sizeParts.length < 2) {
                sizes = new ArrayList<SizeTable>();
                SizeTable sizeTable = new SizeTable();
                // A single size takes the whole order quantity; its ratio text must still parse as
                // an int.
                sizeTable.setProportion(Integer.parseInt(numStr));
                sizeTable.setNum(1);
                sizeTable.setQuantity(orderNum);
                sizeTable.setSize(sizeParts[0]);
                sizes.add(sizeTable);
                return sizes;
            }
            // Only the first two range parts are used; any later parts are ignored.
            sizes = syPreAssembledPackingListItemMapper.selectSize(sizeParts[0], sizeParts[1]);
            BigDecimal row = new BigDecimal(0);
            BigDecimal avg = new BigDecimal(0);
            for (int i = 0; i < sizes.size(); i++) {
                SizeTable sizeTable = sizes.get(i);
                // Each size takes an equal-width slice of the digits: "1221" over four sizes gives
                // 1, 2, 2, 1, and over two sizes gives 12 and 21. Fewer digits than sizes gives
                // width 0, an empty slice and a parse error, so null comes back.
                int index = numStr.length() / sizes.size();
                sizeTable.setProportion(Integer.parseInt(numStr.substring(i * index, i * index + index)));
                sizeTable.setNum(i);
                row = row.add(BigDecimal.valueOf(Double.parseDouble(numStr.substring(i * index, i * index + index))));
            }
            if (row.compareTo(BigDecimal.ZERO) == 0) {
                return null;
            }
            // 计划数量 除 数量比例和相加
            avg = orderNum.divide(row, 4, BigDecimal.ROUND_HALF_UP);
            for (SizeTable sizeTable : sizes) {
                sizeTable.setQuantity(avg.multiply(new BigDecimal(sizeTable.getProportion())));
            }
        } catch (Exception ex) {
            // Any failure is logged and ends in null instead of a partial list.
            ex.printStackTrace();
            log.error("尺码组解析失败：" + ex.getMessage());
            return null;
        }
        return sizes;
    }

    @Override
    public List<SizeTable> querySizes(String ids) {
        return sort(syPreAssembledPackingListItemMapper.querySizes(ids));
    }

    @Override
    public List<SizeTable> sort(List<SizeTable> sizes) {
        // 保证尺码顺序
        int i = 0;
        for (SizeTable size : sizes) {
            i++;
            // The list is numbered in place from 1 and the same list is returned; selectSize
            // numbers from 0 instead.
            size.setNum(i);
        }
        return sizes;
    }
}
