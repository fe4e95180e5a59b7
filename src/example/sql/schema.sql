-- Tables the example explains (PostgreSQL and the stand-in servers).
DROP TABLE IF EXISTS orders;
DROP TABLE IF EXISTS customers;
CREATE TABLE customers (id INTEGER PRIMARY KEY, name VARCHAR(40), city VARCHAR(40));
CREATE TABLE orders (id INTEGER PRIMARY KEY, customer_id INTEGER, amount DECIMAL(10, 2));
CREATE INDEX orders_customer ON orders (customer_id);
INSERT INTO customers VALUES (1, 'Ada', 'London'), (2, 'Brian', 'Paris'), (3, 'Chen', 'Oslo');
INSERT INTO orders VALUES (1, 1, 10.50), (2, 1, 20.00), (3, 2, 7.25), (4, 3, 99.90);
