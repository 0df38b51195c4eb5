/*
 * Spring service bean for item rows that adds no code; every operation it offers, such as the
 * list, saveBatch and updateBatchById calls made by the header service, comes from ServiceImpl
 * acting through the item mapper.
 */
package org.jeecg.modules.documents.seclarationElements.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.documents.seclarationElements.entity.SyDeclarationElementsItem;
import org.jeecg.modules.documents.seclarationElements.mapper.SyDeclarationElementsItemMapper;
import org.jeecg.modules.documents.seclarationElements.service.ISyDeclarationElementsItemService;
import org.springframework.stereotype.Service;

@Service
public class SyDeclarationElementsItemServiceImpl extends ServiceImpl<SyDeclarationElementsItemMapper, SyDeclarationElementsItem> implements ISyDeclarationElementsItemService {


}
