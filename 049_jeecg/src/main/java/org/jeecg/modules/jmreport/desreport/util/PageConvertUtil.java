package org.jeecg.modules.jmreport.desreport.util;

import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecgframework.minidao.pojo.MiniDaoPage;

/**
 * The page conversion of {@link JmPageConverter} under the name other services call, typed by the
 * caller (who may fill the records with rows of another type).
 */
public class PageConvertUtil {

    @SuppressWarnings("unchecked")
    public static <T> JmPage<T> toJmPage(MiniDaoPage<?> miniDaoPage) {
        return (JmPage<T>) JmPageConverter.toJmPage(miniDaoPage);
    }
}
