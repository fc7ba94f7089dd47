INSERT INTO marca VALUES ('schema.sql');
