-- the AI knowledge base's documents, written by the flows' knowledge and memory nodes
CREATE TABLE IF NOT EXISTS airag_knowledge_doc (id VARCHAR(32) NOT NULL PRIMARY KEY, knowledge_id VARCHAR(32), title VARCHAR(255), type VARCHAR(16), content LONGTEXT, file_url VARCHAR(1000), segment_config TEXT, status VARCHAR(16), create_time DATETIME);
-- the chat variables of an AI app, per user
CREATE TABLE IF NOT EXISTS airag_chat_variable (id VARCHAR(32) NOT NULL PRIMARY KEY, app_id VARCHAR(32), username VARCHAR(100), var_name VARCHAR(100), var_value TEXT, update_time DATETIME);
