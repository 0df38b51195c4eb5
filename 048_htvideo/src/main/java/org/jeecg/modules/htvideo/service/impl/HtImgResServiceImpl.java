package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.htvideo.entity.HtImgRes;
import org.jeecg.modules.htvideo.mapper.HtImgResMapper;
import org.jeecg.modules.htvideo.service.IHtImgResService;
import org.springframework.stereotype.Service;

/**
 * @Description: ht_img_res
 */
@Service
public class HtImgResServiceImpl extends ServiceImpl<HtImgResMapper, HtImgRes> implements IHtImgResService {

}
