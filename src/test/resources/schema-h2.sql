CREATE TABLE marca (origem VARCHAR(20));
