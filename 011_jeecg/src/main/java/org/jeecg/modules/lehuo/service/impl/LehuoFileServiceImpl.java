/*
 * Stores a post attachment after filling in everything except the caller's file type and url: the
 * current Shiro user, the upload time and date parts, the extension, and zeroed counters and
 * flags.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoFile;
import org.jeecg.modules.lehuo.mapper.LehuoFileMapper;
import org.jeecg.modules.lehuo.service.ILehuoFileService;
import org.springframework.stereotype.Service;

/**
 * @Description: 帖子附件
 */
@Service
public class LehuoFileServiceImpl extends ServiceImpl<LehuoFileMapper, LehuoFile> implements ILehuoFileService {

	@Override
	public void addFile(LehuoFile file) {
		// Needs a logged-in Shiro subject; its principal is cast to LoginUser and its id becomes
		// the file's user id.
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();

		// Image files get flag 10 and video files flag 20; any other or empty type leaves the flag
		// as the caller set it.
		if(StringUtils.isNotEmpty(file.getFileType())) {
			if("image".equals(file.getFileType())) {
				file.setFlag(10);
			}
			if("video".equals(file.getFileType())) {
				file.setFlag(20);
			}
		}
		// Takes the text after the last dot of the url, so ".../clip.mp4" gives "mp4", and a url
		// with no dot gives an empty string.
		String ext = FilenameUtils.getExtension(file.getUrl());
		file.setExt(ext);
		file.setUploadTime(DateUtil.date());
		file.setUserId(loginUser.getId());
		file.setYear(DateUtil.year(file.getUploadTime()));
		// Year and month come from the same upload time; Hutool's month counts from 0, so a
		// January upload stores 0.
		file.setMonth(DateUtil.month(file.getUploadTime()));
		file.setRecFlag(CommonConstant.NO);
		file.setTopFlag(CommonConstant.NO);
		file.setDelFlag(CommonConstant.NO);
		file.setLoveCount(0);
		file.setShareCount(0);
		file.setStatus(10);

		this.save(file);
	}
}
