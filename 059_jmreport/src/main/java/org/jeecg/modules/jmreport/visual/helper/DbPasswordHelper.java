package org.jeecg.modules.jmreport.visual.helper;

import org.jeecg.modules.jmreport.common.util.DesCryptoUtil;

/**
 * 大屏数据源密码: a password stored with the report's "@JimuReport" mark is decrypted with the
 * report's data source cipher (DES on its default seed), as the report's own data sources are.
 */
public final class DbPasswordHelper {

    private DbPasswordHelper() {
    }

    public static String decrypt(String password) {
        return DesCryptoUtil.ex(password);
    }
}
