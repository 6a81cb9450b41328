-- Tables of DatabaseMemoryHandler and DatabaseLogSaver, for the table prefix "".
-- A prefix such as "bot_" goes in front of each table name: bot_memory_item, bot_message_log.

-- Rows are read by position: item_name must be column 2 and item_value column 3 (from 0).
CREATE TABLE memory_item (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	user_account VARCHAR(255) NOT NULL,
	item_name VARCHAR(255) NOT NULL,
	item_value TEXT NOT NULL,
	INDEX (user_account, item_name)
);

-- DatabaseLogSaver cuts messages and answers to 99 characters.
CREATE TABLE message_log (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	user_account VARCHAR(255) NOT NULL,
	user_message VARCHAR(99) NOT NULL,
	bot_answer VARCHAR(99) NOT NULL,
	date DATETIME NOT NULL
);
