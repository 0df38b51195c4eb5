/*
 * Lombok @Data holder nesting goods inside boxes: MergeInfo keeps a list of BoxInfo, and each
 * BoxInfo keeps its box code and its own GoodsInfo list.
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

@Data
public class MergeInfo {
    /**
     * 箱子列表 
     */
	private List<BoxInfo> boxInfoList;
    @Data
	public static class BoxInfo {
        /**
         * 箱子码 
         */
        private String boxCode;
        /**箱内商品列表 */
        private List<GoodsInfo> goodsList;
	}
	@Data
	public static class GoodsInfo{
        /**商品名称 */
        private String goodsName;
        /**商品数量*/
        private long qty;
        /** 商品编码*/
        private String sku;
	}
}
