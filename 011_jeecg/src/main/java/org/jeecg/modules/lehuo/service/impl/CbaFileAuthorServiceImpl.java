/*
 * A Spring service for CbaFileAuthor rows that declares no methods of its own; its CRUD calls are
 * inherited from MyBatis-Plus ServiceImpl through CbaFileAuthorMapper.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.CbaFileAuthor;
import org.jeecg.modules.lehuo.mapper.CbaFileAuthorMapper;
import org.jeecg.modules.lehuo.service.ICbaFileAuthorService;
import org.springframework.stereotype.Service;

@Service
public class CbaFileAuthorServiceImpl extends ServiceImpl<CbaFileAuthorMapper, CbaFileAuthor> implements ICbaFileAuthorService {

}
