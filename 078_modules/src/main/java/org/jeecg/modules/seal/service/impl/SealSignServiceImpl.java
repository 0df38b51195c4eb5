/*
 * Spring service over seal_sign. Each method hands its arguments to SealSignMapper and returns the
 * mapper's answer unchanged, so every filter and all SQL live in the mapper. The list queries come
 * in pairs: one takes a MyBatis-Plus Page and returns the rows of that page, and the other takes
 * the same filters and returns a total. A paged response needs both calls with the same filter
 * values. The filter families are sponsor, participant, status and "operated by me", and each has
 * a variant that also matches a name.
 */
package org.jeecg.modules.seal.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.seal.entity.SealSign;
import org.jeecg.modules.seal.mapper.SealSignMapper;
import org.jeecg.modules.seal.service.SealSignService;
import org.springframework.stereotype.Service;

@Service
public class SealSignServiceImpl extends ServiceImpl<SealSignMapper, SealSign> implements SealSignService {

    /**
     * Returns the mapper's Integer as is. A caller that passes it to
     * ResponseResult.getMysqlRUDResult gets an error result for null or 0.
     */
    @Override
    public Integer addSealSign(SealSign sealSign) {
        return baseMapper.addSealSign(sealSign);
    }

    @Override
    public List<SealSign> getSealSignBySignSponsor(Page page, String sponsorId) {
        return baseMapper.getSealSignBySignSponsor(page, sponsorId);
    }

    @Override
    public Integer getSealSignNumBySignSponsor(String sponsorId) {
        return baseMapper.getSealSignNumBySignSponsor(sponsorId);
    }

    /**
     * Same as the sponsor listing, with signName also passed as a search value.
     */
    @Override
    public List<SealSign> getSealSignBySearchSignSponsor(Page page, String sponsorId, String signName) {
        return baseMapper.getSealSignBySearchSignSponsor(page, sponsorId, signName);
    }

    @Override
    public Integer getSealSignNumBySearchSignSponsor(String sponsorId, String signName) {
        return baseMapper.getSealSignNumBySearchSignSponsor(sponsorId, signName);
    }

    /**
     * participantId is compared in the mapper against the comma-separated signParticipant column.
     */
    @Override
    public List<SealSign> getSealSignBySignParticipant(Page page, String participantId) {
        return baseMapper.getSealSignBySignParticipant(page, participantId);
    }

    @Override
    public Integer getSealSignNumBySignParticipant(String participantId) {
        return baseMapper.getSealSignNumBySignParticipant(participantId);
    }

    @Override
    public List<SealSign> getSealSignBySearchParticipant(Page page, String participantId, String signName) {
        return baseMapper.getSealSignBySearchParticipant(page, participantId, signName);
    }

    @Override
    public Integer getSealSignNumBySearchParticipant(String participantId, String signName) {
        return baseMapper.getSealSignNumBySearchParticipant(participantId, signName);
    }

    /**
     * Deletes by the string signId, not by the numeric id; signer rows are handled separately,
     * through SealSignerServiceImpl.deleteSigner.
     */
    @Override
    public Integer deleteSign(String signId) {
        return baseMapper.deleteSign(signId);
    }

    /**
     * status takes the codes listed on SealSign, for example 3 for documents still being signed.
     */
    @Override
    public List<SealSign> getSealSignByStatus(Page page, String userId, Integer status) {
        return baseMapper.getSealSignByStatus(page, userId, status);
    }

    @Override
    public Integer getSealSignNumByStatus(String userId, Integer status) {
        return baseMapper.getSealSignNumByStatus(userId, status);
    }

    @Override
    public List<SealSign> getSealSignBySearchStatus(Page page, String userId, Integer status, String name) {
        return baseMapper.getSealSignBySearchStatus(page, userId, status, name);
    }

    @Override
    public Integer getSealSignNumBySearchStatus(String userId, Integer status, String name) {
        return baseMapper.getSealSignNumBySearchStatus(userId, status, name);
    }

    /**
     * Returns whole documents, unlike the signer service's method of the same name, which returns
     * signer rows.
     */
    @Override
    public List<SealSign> getSealSignOperatedByMe(Page page, String userId) {
        return baseMapper.getSealSignOperatedByMe(page, userId);
    }

    @Override
    public Integer getSealSignNumOperatedByMe(String userId) {
        return baseMapper.getSealSignNumOperatedByMe(userId);
    }

    @Override
    public List<SealSign> getSealSignOperatedByMeBySearch(Page page, String userId, String name) {
        return baseMapper.getSealSignOperatedByMeBySearch(page, userId, name);
    }

    @Override
    public Integer getSealSignNumOperatedByMeBySearch(String userId, String name) {
        return baseMapper.getSealSignNumOperatedByMeBySearch(userId, name);
    }

    /**
     * Looks up by the numeric primary key, while getSealSignBySignId below uses the string signId.
     */
    @Override
    public SealSign getSealSignDetail(Integer id) {
        return baseMapper.getSealSignDetail(id);
    }

    /**
     * Looks up a document by its stored file address.
     */
    @Override
    public SealSign getSealSignByFileUrl(String fileUrl) {
        return baseMapper.getSealSignByFileUrl(fileUrl);
    }

    @Override
    public Integer updateSealSign(SealSign sealSign) {
        return baseMapper.updateSealSign(sealSign);
    }

    @Override
    public SealSign getSealSignBySignId(String signId) {
        return baseMapper.getSealSignBySignId(signId);
    }

    /**
     * The date goes to the mapper together with the new status; the mapper decides which column it
     * fills.
     */
    @Override
    public Integer updateSealSignStatus(String signId, Integer signStatus, Date signExtraTime) {
        return baseMapper.updateSealSignStatus(signId, signStatus, signExtraTime);
    }

    @Override
    public Integer updateSignBasic(SealSign sealSign) {
        return baseMapper.updateSignBasic(sealSign);
    }

    /**
     * No page and no count partner here; the mapper alone decides how many recent documents come
     * back.
     */
    @Override
    public List<SealSign> getSealSignLately(String userId) {
        return baseMapper.getSealSignLately(userId);
    }
}
