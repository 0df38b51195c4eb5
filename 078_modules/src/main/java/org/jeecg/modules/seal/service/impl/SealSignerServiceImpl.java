/*
 * Spring service over seal_signer. Most methods delegate straight to SealSignerMapper, and
 * getUserNameById also reads SealUserMapper to show user names in place of ids. Both batch writes
 * return 0 for an empty list without calling the mapper.
 */
package org.jeecg.modules.seal.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.seal.entity.SealSign;
import org.jeecg.modules.seal.entity.SealSigner;
import org.jeecg.modules.seal.entity.SealUser;
import org.jeecg.modules.seal.mapper.SealSignerMapper;
import org.jeecg.modules.seal.mapper.SealUserMapper;
import org.jeecg.modules.seal.service.SealSignerService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SealSignerServiceImpl extends ServiceImpl<SealSignerMapper, SealSigner> implements SealSignerService {

    /**
     * Used only by userName, to turn a user id into a user name.
     */
    @Autowired
    private SealUserMapper sealUserMapper;

    @Override
    public Integer addSealSigner(List<SealSigner> sealSignerList) {
        // An empty list returns 0 without reaching the mapper; a null list throws
        // NullPointerException at isEmpty.
        return sealSignerList.isEmpty() ? 0 : baseMapper.addSealSigner(sealSignerList);
    }

    @Override
    public List<SealSigner> getSealSignerBySignId(String signId) {
        return baseMapper.getSealSignerBySignId(signId);
    }

    /** Each document's sponsor and signers by their user names, with its signers attached. */
    @Override
    public List<SealSign> getUserNameById(List<SealSign> sealSignList) {
        // Changes the given objects in place and returns the same list, so the caller loses the
        // original sponsor and signer ids. Each document costs one signer query plus one user
        // query for the sponsor and one for each signer.
        for (SealSign sealSign : sealSignList) {
            sealSign.setSignSponsor(userName(sealSign.getSignSponsor()));
            // Signers are looked up by the string signId, and the result replaces any list already
            // set on the document.
            List<SealSigner> signers = baseMapper.getSealSignerBySignId(sealSign.getSignId());
            for (SealSigner signer : signers) {
                signer.setSignerId(userName(signer.getSignerId()));
            }
            sealSign.setSealSigner(signers);
        }
        return sealSignList;
    }

    /**
     * Returns the id itself when it is null or no seal_user row matches, so the output can mix
     * names and raw ids; for example, an id with no user comes back unchanged.
     */
    private String userName(String userId) {
        SealUser user = userId == null ? null : sealUserMapper.getUserByUserId(userId);
        return user == null ? userId : user.getUserName();
    }

    /**
     * Finds one signer by the pair of document signId and signer id.
     */
    @Override
    public SealSigner getSignerBySignerId(String signId, String signerId) {
        return baseMapper.getSignerBySignerId(signId, signerId);
    }

    @Override
    public Integer updateSignerViewTime(SealSigner sealSigner) {
        return baseMapper.updateSignerViewTime(sealSigner);
    }

    @Override
    public Integer updateSign(SealSigner sealSigner) {
        return baseMapper.updateSign(sealSigner);
    }

    @Override
    public Integer updateSignPosition(List<SealSigner> sealSignerList) {
        // Same empty-list rule as addSealSigner: an empty list returns 0 without a mapper call.
        return sealSignerList.isEmpty() ? 0 : baseMapper.updateSignPosition(sealSignerList);
    }

    /**
     * Returns signer rows, not documents; the count partner is getSealSignNumOperatedByMe.
     */
    @Override
    public List<SealSigner> getSealSignOperatedByMe(Page page, String userId) {
        return baseMapper.getSealSignOperatedByMe(page, userId);
    }

    @Override
    public Integer getSealSignNumOperatedByMe(String userId) {
        return baseMapper.getSealSignNumOperatedByMe(userId);
    }

    @Override
    public List<SealSigner> getSealSignOperatedByMeBySearch(Page page, String userId, String name) {
        return baseMapper.getSealSignOperatedByMeBySearch(page, userId, name);
    }

    @Override
    public Integer getSealSignNumOperatedByMeBySearch(String userId, String name) {
        return baseMapper.getSealSignNumOperatedByMeBySearch(userId, name);
    }

    /**
     * Deletes by signer id, so the mapper decides whether rows of that signer on other documents
     * are affected as well.
     */
    @Override
    public Integer deleteSigner(String signerId) {
        return baseMapper.deleteSigner(signerId);
    }
}
