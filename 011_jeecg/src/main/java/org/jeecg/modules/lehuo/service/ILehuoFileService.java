/*
 * Service for LehuoFile records on MyBatis-Plus IService, adding a void addFile entry point beside
 * the inherited generic save.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoFile;

/**
 * @Description: lehuo_file
 *
 */
public interface ILehuoFileService extends IService<LehuoFile> {

    void addFile(LehuoFile file);
}
