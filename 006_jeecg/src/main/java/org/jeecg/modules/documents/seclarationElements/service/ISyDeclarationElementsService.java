/*
 * Service contract for header rows: the inherited MyBatis-Plus operations plus one method that
 * saves a header and its items together.
 */
package org.jeecg.modules.documents.seclarationElements.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.documents.seclarationElements.entity.SyDeclarationElements;

public interface ISyDeclarationElementsService extends IService<SyDeclarationElements> {

	//新增申报要素维护
	public SyDeclarationElements syDeclarationElementsAdd(SyDeclarationElements syDeclarationElements);
}
