/*
 * Calls SysBaseAPI against the seeded data. It covers user lookup with department and role,
 * dictionary items and text translation, and table-backed dictionaries. Announcement delivery is
 * checked by querying the announcement tables with JDBC.
 */
package org.jeecg.modules.system.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.ServerTestBase;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The system API over the seeded tables: the admin with its department and role, the
 * dictionaries, and messages stored for their receivers.
 */
class SysBaseApiImplTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void getUserByNameGivesSeededUserWithDepartment() {
        LoginUser admin = sysBaseAPI.getUserByName(ADMIN);
        assertEquals("A01", admin.getOrgCode());
        List<String> departIds = sysBaseAPI.getDepartIdsByUsername(ADMIN);
        // The admin belongs to exactly one department, the same one getUserByName reports as
        // orgId.
        assertEquals(List.of(admin.getOrgId()), departIds);
        assertEquals("总公司", sysBaseAPI.selectAllById(admin.getOrgId()).getDepartName());
        assertEquals(List.of("admin"), sysBaseAPI.getRolesByUsername(ADMIN));
        // The cached user carries the same org code as the freshly loaded one.
        assertEquals("A01", sysBaseAPI.getCacheUser(ADMIN).getSysOrgCode());
        // An unknown name yields null rather than an exception.
        assertNull(sysBaseAPI.getUserByName("no_such_user"));
    }

    @Test
    void dictionaryItemsAndTextsComeFromSeededDictionary() {
        List<DictModel> items = sysBaseAPI.getDictItems("xxsbzt");
        // Items come back in value order 0, 1 for this dictionary.
        assertEquals(List.of("0", "1"), items.stream().map(DictModel::getValue).collect(Collectors.toList()));
        assertEquals("已上报", sysBaseAPI.translateDict("xxsbzt", "1"));
        // translateDict accepts a comma-separated list of values and joins their texts with commas
        // in the same order.
        assertEquals("是,否", sysBaseAPI.translateDict("yn", "1,0"));
        // loadDictItem keeps one entry per value: 9 has no item, so its place holds an empty
        // string.
        assertEquals(List.of("是", ""), sysBaseAPI.loadDictItem("yn", "1,9"));
    }

    @Test
    void tableDictionaryReadsTheTablesColumns() {
        // Arguments are table, text column, code column, then the code looked up.
        assertEquals("管理员", sysBaseAPI.translateDictFromTable("SYS_USER", "realname", "username", ADMIN));
        // A dictionary code holding commas is read as table, text column and code column, so
        // role_code gives the value and role_name the text.
        assertTrue(sysBaseAPI.getDictItems("sys_role,role_name,role_code").stream()
                .anyMatch(d -> "admin".equals(d.getValue()) && "管理员".equals(d.getText())));
    }

    @Test
    void sysAnnouncementIsStoredUnreadForEachReceiver() {
        String title = "test-" + System.nanoTime();
        // The receivers include a name with no user. Only the admin gets a send row, and it is
        // stored unread.
        sysBaseAPI.sendSysAnnouncement(new MessageDTO(ADMIN, ADMIN + ",no_such_user", title, "content"));
        List<String> receivers = jdbc.queryForList("select s.user_id from sys_announcement_send s join sys_announcement a on a.id = s.annt_id"
                + " where a.titile = ? and s.read_flag = 0", String.class, title);
        assertEquals(List.of(sysBaseAPI.getUserByName(ADMIN).getId()), receivers);
    }
}
