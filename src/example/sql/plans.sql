-- Two statements whose plans the example prints.
SELECT c.name, o.amount FROM customers c JOIN orders o ON o.customer_id = c.id WHERE c.city = 'London';
SELECT * FROM orders WHERE customer_id = 2;
