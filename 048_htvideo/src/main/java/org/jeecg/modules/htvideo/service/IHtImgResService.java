package org.jeecg.modules.htvideo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.htvideo.entity.HtImgRes;

/**
 * @Description: ht_img_res
 */
public interface IHtImgResService extends IService<HtImgRes> {

}
