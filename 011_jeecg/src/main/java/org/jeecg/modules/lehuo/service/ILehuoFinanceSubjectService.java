/*
 * Service for LehuoFinanceSubject on MyBatis-Plus IService, adding a read of subjects by team id
 * narrowed further by an Integer type.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoFinanceSubject;

/**
 * @Description: lehuo_finance_subject
 *
 */
public interface ILehuoFinanceSubjectService extends IService<LehuoFinanceSubject> {

    List<LehuoFinanceSubject> listByTeamId(String teamId, Integer type);
}
