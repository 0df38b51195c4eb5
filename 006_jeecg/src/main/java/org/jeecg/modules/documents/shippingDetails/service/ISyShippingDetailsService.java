/*
 * Defines the shipping-document service contract over SyShippingDetails. By extending MyBatis-Plus
 * IService, it comes with generic save, update, remove and list operations. On top of those, it
 * declares paged queries that pair an IPage with a QueryWrapper, add, edit and delete operations
 * on a document with its lines, and calls that assemble a push payload from a header and its
 * detail lines.
 */
package org.jeecg.modules.documents.shippingDetails.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetails;
import org.jeecg.modules.documents.shippingDetails.entity.VO.OrderDataVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.PushShippingDeialVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.PushShippingVO;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;

/**
 * @Description: 送货单
 */
public interface ISyShippingDetailsService extends IService<SyShippingDetails> {

	IPage<OrderDataVo> queryOrderData(IPage<OrderDataVo> page,QueryWrapper<OrderDataVo> queryWrapper);

	SyShippingDetails syShippingDetailsAdd(SyShippingDetails syShippingDetails) ;

	IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper);

	SyShippingDetails syShippingDetailsEdit(SyShippingDetails syShippingDetails);

	/**
	 * This takes the document id together with a list of item ids, and returns an int result.
	 */
	int syShippingDetailsDelete(String id, List<String> itemIds);


	/**
	 * Marks the shipping-details line of that id deleted (the delete passes each line's id). It
	 * returns nothing, so callers get no count of updated rows.
	 */
	void syshippingDetailsItemUpdate(String shippingDetailsId);

	/**
	 * This returns a header whose lines list has the same element type that pushSyShippingDeial
	 * returns.
	 */
	PushShippingVO pushSyShipping(String id);

	List<PushShippingDeialVo> pushSyShippingDeial(String shippingDetailsId);

	IPage<SyShippingDetailsVo> queryShippingDetailsGarment(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper);

	int updateByTcNumberMaterial(String ids, String itemNumber, String materialComposition, String tc);

	void updateElenmentId(String elementsId, String id);

	/**
	 * Despite the singular name, id carries a list of record ids.
	 */
	void writeBackElenmentId(String elementsId, List<String> id);

	/**
	 * The type string is passed along with the ids, and the int reports the count for the batch.
	 */
	int batchSubmission(List<String> submitListId, String type);
}
