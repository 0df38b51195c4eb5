package org.jeecg.common.constant;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.SysAreaModel;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Province, city and district names and codes, read from the system's areas (sys_area).
 */
@Component
public class ProvinceCityArea {

    private final ISysBaseAPI sysBaseApi;

    public ProvinceCityArea(@Lazy ISysBaseAPI sysBaseApi) {
        this.sysBaseApi = sysBaseApi;
    }

    /** The names from the province down to the area of the code, joined by "/"; "" for an unknown code. */
    public String getText(String code) {
        List<String> names = new ArrayList<>();
        SysAreaModel area = code == null ? null : sysBaseApi.getArea(code);
        while (area != null && names.size() < 10) {
            names.add(area.getName());
            area = area.getParent() == null ? null : sysBaseApi.getArea(area.getParent());
        }
        Collections.reverse(names);
        return String.join("/", names);
    }

    /** The code of each level of a name path (province first); null when a name is not found. */
    public String[] getCode(String[] names) {
        if (names == null || names.length == 0) {
            return null;
        }
        String[] codes = new String[names.length];
        String parent = null;
        for (int i = 0; i < names.length; i++) {
            SysAreaModel area = sysBaseApi.getAreaByName(parent, names[i].trim());
            if (area == null) {
                return null;
            }
            codes[i] = area.getCode();
            parent = area.getCode();
        }
        return codes;
    }
}
