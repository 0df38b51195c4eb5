/*
 * Reads and writes one row per form and address in the form-address table, using the form table
 * only to check that the form exists and to copy its id. initialUrlAuth inserts the missing
 * address rows, setAllUrlStatus calls it before updating so the updates always find rows, and
 * urlIsPassed reads a status back. No state is kept in the bean apart from the injected mapper.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormUrlAuth;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mapper.DesignFormUrlAuthMapper;
import org.jeecg.modules.online.desform.service.IDesignFormUrlAuthService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A form's public addresses: one row per address (add, edit, detail, the order of the
 * controller's editAllStatus), open (1) or closed (0); a new form's addresses start open. The
 * status values and the open start are this build's choice: no caller fixes them.
 */
@Service("designFormUrlAuthServiceImpl")
public class DesignFormUrlAuthServiceImpl extends ServiceImpl<DesignFormUrlAuthMapper, DesignFormUrlAuth> implements IDesignFormUrlAuthService {

    /** The addresses in the order setAllUrlStatus takes their status. */
    private static final String[] URL_TYPES = {"add", "edit", "detail"};
    /**
     * Compared with equals, so a null status never counts as open.
     */
    private static final Integer STATUS_OPEN = 1;

    @Autowired
    private DesignFormMapper designFormMapper;

    @Override
    public boolean initialUrlAuth(String desformCode) {
        // MyBatis-Plus selectOne raises an error when several forms share the code; no form raises
        // the exception below.
        DesignForm designForm = designFormMapper.selectOne(new LambdaQueryWrapper<DesignForm>().eq(DesignForm::getDesformCode, desformCode));
        if (designForm == null) {
            throw new JeecgBootException("表单不存在：" + desformCode);
        }
        // Only absent address types are inserted, so repeated calls add nothing. Example: with
        // just an "add" row stored, "edit" and "detail" are inserted open.
        List<DesignFormUrlAuth> missing = new ArrayList<>();
        for (String urlType : URL_TYPES) {
            if (getOne(byAddress(desformCode, urlType), false) == null) {
                DesignFormUrlAuth urlAuth = new DesignFormUrlAuth();
                urlAuth.setDesformId(designForm.getId());
                urlAuth.setDesformCode(desformCode);
                urlAuth.setUrlType(urlType);
                urlAuth.setUrlStatus(STATUS_OPEN);
                missing.add(urlAuth);
            }
        }
        // Returns true without a batch save when all three rows already exist.
        return missing.isEmpty() || saveBatch(missing);
    }

    @Override
    public boolean urlIsPassed(String desformCode, String address) {
        // An address with no row yields a null status and so is not passed.
        return STATUS_OPEN.equals(getUrlStatus(desformCode, address));
    }

    @Override
    public Integer getUrlStatus(String desformCode, String address) {
        // If duplicate rows exist for one address, the first one returned decides, with no error.
        DesignFormUrlAuth urlAuth = getOne(byAddress(desformCode, address), false);
        return urlAuth == null ? null : urlAuth.getUrlStatus();
    }

    @Override
    public boolean setUrlStatus(String desformCode, String address, Integer status) {
        // Sets the status column by its database name for every row of the form and address.
        return setUrlStatus(byAddress(desformCode, address), "url_status", status);
    }

    @Override
    public boolean setUrlStatus(LambdaQueryWrapper<DesignFormUrlAuth> updateWrapper, String statusField, Integer status) {
        boolean changed = false;
        // Each matched row is updated by its own id; |= evaluates every update, and the answer is
        // true if any one touched a row.
        for (DesignFormUrlAuth urlAuth : list(updateWrapper)) {
            changed |= update(new UpdateWrapper<DesignFormUrlAuth>().eq("id", urlAuth.getId()).set(statusField, status));
        }
        return changed;
    }

    @Override
    public boolean setAllUrlStatus(String desformCode, Integer... allStatus) {
        // Creates missing rows first and throws if the form code is unknown.
        initialUrlAuth(desformCode);
        // Status values pair with add, edit, detail in order; nulls are skipped and extras
        // ignored. Example: (1, null, 0) opens add, keeps edit, closes detail.
        for (int i = 0; i < URL_TYPES.length && i < allStatus.length; i++) {
            if (allStatus[i] != null) {
                setUrlStatus(desformCode, URL_TYPES[i], allStatus[i]);
            }
        }
        // Always true; failures surface only as exceptions.
        return true;
    }

    @Override
    public boolean removeByDesformCodes(Collection<String> desformCodes) {
        // An empty collection returns true without a delete query.
        return desformCodes.isEmpty() || remove(new LambdaQueryWrapper<DesignFormUrlAuth>().in(DesignFormUrlAuth::getDesformCode, desformCodes));
    }

    /**
     * The address is matched against the url_type column.
     */
    private static LambdaQueryWrapper<DesignFormUrlAuth> byAddress(String desformCode, String address) {
        return new LambdaQueryWrapper<DesignFormUrlAuth>().eq(DesignFormUrlAuth::getDesformCode, desformCode).eq(DesignFormUrlAuth::getUrlType, address);
    }
}
