/*
 * Service contract for item rows, exposing only the generic MyBatis-Plus service operations it
 * inherits.
 */
package org.jeecg.modules.documents.seclarationElements.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.documents.seclarationElements.entity.SyDeclarationElementsItem;

public interface ISyDeclarationElementsItemService extends IService<SyDeclarationElementsItem> {

}
