-- The bundled base database (assets/nikooga.db, Consts.databaseName); build-db.sh rebuilds it.
-- db_version holds the version the manifest's meta-data "dbversion" must match; db_update holds
-- the CREATE TABLE scripts DbUpdateManager applies to the user database on an upgrade.
-- The other tables are the entities of com.elnoren.db read from this database (same columns as
-- FinalDb maps them). account_category rows (book_id '0') are the built-in categories that
-- AccountBook.syncAccountSync copies into the user database; a built-in idStr is its icon index
-- (drawable category<idStr>).

CREATE TABLE db_version (version INTEGER);
INSERT INTO db_version (version) VALUES (1);

CREATE TABLE db_update (id INTEGER PRIMARY KEY AUTOINCREMENT, tablename TEXT, sql TEXT, version INTEGER);

CREATE TABLE category (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ord INTEGER);
INSERT INTO category (id, name, ord) VALUES
	(1, '育儿知识', 1), (2, '孕期护理', 2), (3, '美容彩妆', 3),
	(4, '减肥丰胸', 4), (5, '两性婚姻', 5), (6, '职场达人', 6);

CREATE TABLE topic (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, category_id INTEGER);
INSERT INTO topic (id, name, category_id) VALUES
	(1, '新生儿护理', 1), (2, '辅食喂养', 1), (3, '早教启蒙', 1),
	(4, '孕早期', 2), (5, '孕中期', 2), (6, '孕晚期', 2),
	(7, '护肤心得', 3), (8, '彩妆技巧', 3), (9, '好物分享', 3),
	(10, '健康饮食', 4), (11, '运动塑形', 4), (12, '丰胸秘籍', 4),
	(13, '婚姻经营', 5), (14, '婆媳关系', 5), (15, '情感倾诉', 5),
	(16, '求职面试', 6), (17, '职场心得', 6), (18, '工作家庭', 6);

CREATE TABLE tipoff_category (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ord INTEGER);
INSERT INTO tipoff_category (id, name, ord) VALUES
	(1, '广告骚扰', 1), (2, '色情低俗', 2), (3, '人身攻击', 3), (4, '虚假信息', 4), (5, '其他', 5);

CREATE TABLE advice_category (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ord INTEGER);
INSERT INTO advice_category (id, name, ord) VALUES
	(1, '功能建议', 1), (2, '程序错误', 2), (3, '内容问题', 3), (4, '其他', 4);

CREATE TABLE account_category (id INTEGER PRIMARY KEY AUTOINCREMENT, idStr TEXT, name TEXT, book_id TEXT, type INTEGER, created TEXT);
INSERT INTO account_category (id, idStr, name, book_id, type) VALUES
	(1, '1', '餐饮', '0', 1), (2, '2', '购物', '0', 1), (3, '3', '交通', '0', 1),
	(4, '4', '住房', '0', 1), (5, '5', '水电燃气', '0', 1), (6, '6', '通讯', '0', 1),
	(7, '7', '服饰', '0', 1), (8, '8', '美容', '0', 1), (9, '9', '医疗', '0', 1),
	(10, '10', '育儿', '0', 1), (11, '11', '教育', '0', 1), (12, '12', '娱乐', '0', 1),
	(13, '13', '旅行', '0', 1), (14, '14', '人情', '0', 1), (15, '15', '日用', '0', 1),
	(16, '16', '其他支出', '0', 1),
	(17, '17', '工资', '0', 2), (18, '18', '奖金', '0', 2), (19, '19', '理财', '0', 2),
	(20, '20', '兼职', '0', 2), (21, '21', '礼金', '0', 2), (22, '22', '其他收入', '0', 2);
