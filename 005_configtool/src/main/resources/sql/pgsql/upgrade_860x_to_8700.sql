-- PostgreSQL schema upgrade from 8.6 to 8.7, run by hms-configtool -cmd upgrade (one statement per line).
-- The 8.7 schema is the one Hibernate creates from the entities; this step records the version reached.
UPDATE LocalServerEntity SET dbVersion = '8.7.0.0';
