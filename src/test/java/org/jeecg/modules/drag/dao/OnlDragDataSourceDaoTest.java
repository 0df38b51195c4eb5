/*
 * Exercises the dashboard data-source DAO against a real database. Each row is created through
 * insert, which records the generated id so that the after-each hook deletes it. Every row is
 * stamped with a per-instance createBy value, so queries filtered by that owner see only this
 * test's rows. The single test walks one set of rows through paging, LIKE filtering, lookup by id,
 * a raw SQL query, a partial update and deletion, in that order, because later assertions count on
 * the rows the earlier steps left.
 */
package org.jeecg.modules.drag.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The data-source DAO of the dashboards, run by the SQL-proxy DAO mechanism on MariaDB. */
class OnlDragDataSourceDaoTest extends ServerTestBase {

    @Autowired
    private OnlDragDataSourceDao dao;

    /**
     * A random owner tag per test instance keeps the counts below independent of any other rows in
     * the shared table.
     */
    private final String owner = "dao-test-" + UUID.randomUUID();
    private final List<String> ids = new ArrayList<>();

    private OnlDragDataSource insert(String name) {
        OnlDragDataSource source = new OnlDragDataSource();
        source.setName(name);
        source.setDbType("MYSQL");
        source.setDbUrl("jdbc:mysql://127.0.0.1:3306/demo");
        source.setDbUsername("demo");
        source.setDbPassword("secret");
        source.setConnectTimes(0);
        source.setCreateBy(owner);
        source.setType("drag");
        dao.insert(source);
        // The id is read after insert, so this relies on the DAO filling the key into the entity
        // it was passed; the list drives cleanup.
        ids.add(source.getId());
        return source;
    }

    @AfterEach
    void removeRows() {
        // The after-each hook runs even when an assertion fails, so rows from a failed run do not
        // linger and skew later counts.
        ids.forEach(dao::deleteById);
    }

    @Test
    void insertPageGetSqlUpdateDelete() {
        insert("first");
        insert("second");
        String quoted = "O'Brien's source";
        OnlDragDataSource saved = insert(quoted);
        assertNotNull(saved.getId(), "the insert fills the @TableId key");

        OnlDragDataSource byOwner = new OnlDragDataSource();
        byOwner.setCreateBy(owner);
        // This asks for page 2 with size 2 over the owner's three rows: total is 3, pages is
        // ceil(3/2) = 2, and the last page holds the one remaining row.
        MiniDaoPage<OnlDragDataSource> second = dao.getAll(byOwner, 2, 2);
        assertEquals(3, second.getTotal());
        assertEquals(2, second.getPages());
        assertEquals(1, second.getResults().size());

        // The name filter is passed as a LIKE pattern with its own % wildcards and an embedded
        // quote, and it must match only the quoted row.
        byOwner.setName("%Brien's%");
        MiniDaoPage<OnlDragDataSource> named = dao.getAll(byOwner, 1, 10);
        assertEquals(1, named.getTotal());
        assertEquals(saved.getId(), named.getResults().get(0).getId());
        assertEquals(quoted, named.getResults().get(0).getName());

        OnlDragDataSource row = dao.get(saved.getId());
        assertEquals(quoted, row.getName());
        assertEquals("jdbc:mysql://127.0.0.1:3306/demo", row.getDbUrl());
        assertEquals("demo", row.getDbUsername());
        assertEquals(owner, row.getCreateBy());

        // getAllTable runs a caller-built SQL string and returns each row as a column-name map;
        // the only value concatenated in is a DAO-generated id.
        List<Map<String, Object>> spliced = dao.getAllTable(
                "SELECT id, db_type FROM jimu_report_data_source WHERE id = '" + saved.getId() + "'");
        assertEquals(1, spliced.size());
        assertEquals("MYSQL", spliced.get(0).get("db_type"));

        row.setDbUrl("jdbc:mysql://127.0.0.1:3306/other");
        // The name carries quotes that must be stored literally, and the null password must leave
        // the stored one in place, as the assertions after the update check.
        row.setName("x' OR '1'='1");
        row.setDbPassword(null);
        dao.update(row);
        OnlDragDataSource updated = dao.get(saved.getId());
        assertEquals("jdbc:mysql://127.0.0.1:3306/other", updated.getDbUrl());
        assertEquals("x' OR '1'='1", updated.getName());
        assertEquals("secret", updated.getDbPassword(), "a blank password leaves the stored one");
        // The first inserted row keeps its name, which shows that the update touched only its own
        // row.
        assertEquals("first", dao.get(ids.get(0)).getName(), "the quote in the name did not reach other rows");

        dao.deleteById(saved.getId());
        assertNull(dao.get(saved.getId()));
        // An anonymous subclass with an instance initializer builds the owner filter; after the
        // delete, two of the three rows remain.
        assertEquals(2, dao.getAll(new OnlDragDataSource() {{ setCreateBy(owner); }}).size());
    }
}
