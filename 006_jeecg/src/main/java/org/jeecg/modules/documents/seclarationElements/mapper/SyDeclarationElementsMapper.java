/*
 * MyBatis-Plus mapper giving the inherited CRUD methods for header rows; it declares nothing of
 * its own.
 */
package org.jeecg.modules.documents.seclarationElements.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.documents.seclarationElements.entity.SyDeclarationElements;

public interface SyDeclarationElementsMapper extends BaseMapper<SyDeclarationElements> {

}
