-- 079_system seed (named to load after core_system.sql, which makes sys_role): the default role that a first PKI log-in gives a new user
INSERT IGNORE INTO sys_role (id, role_name, role_code, description, create_time)
VALUES ('b3c1f0a2d4e6481a9c7b5d3e1f2a4b6c', 'PKI user', 'bary01', 'default role of users made by the PKI log-in', NOW());
