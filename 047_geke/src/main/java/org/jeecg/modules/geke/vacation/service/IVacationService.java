/*
 * Vacation service contract: beyond the generic IService operations, it reads a user's head and
 * dated detail rows together and saves records by inserting or updating.
 */
package org.jeecg.modules.geke.vacation.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Map;

import org.jeecg.modules.geke.vacation.entity.Vacation;

public interface IVacationService extends IService<Vacation> {
    Map<String, Object> queryList(String vacation, String date);
    Boolean saveVacation(Vacation vactions);

    Boolean saveVacationHead(String id, String name, String userid, String yearDate, String avDate, String weixinId);
}
