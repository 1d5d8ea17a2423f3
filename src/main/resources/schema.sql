-- Tables that DatabaseReader reads; loads into PostgreSQL and MariaDB alike.
-- The configuration file names the value table (here growingstock), its value column (volume)
-- and the divider column of matrix (region_id).

-- divider holds the whole region raster code: country_id * 1000 + region_id
CREATE TABLE gismapping (
    mapping_id INTEGER NOT NULL,
    efiscenspecies_id INTEGER NOT NULL,
    divider INTEGER NOT NULL,
    speciesmap_id INTEGER NOT NULL
);

CREATE TABLE gisspeciesmap (
    id INTEGER PRIMARY KEY,
    raster_filename VARCHAR(255) NOT NULL
);

CREATE TABLE simulation (
    id INTEGER PRIMARY KEY,
    country_id INTEGER NOT NULL,
    project_id INTEGER NOT NULL,
    scenario_id INTEGER NOT NULL
);

CREATE TABLE matrix (
    id INTEGER PRIMARY KEY,
    country_id INTEGER NOT NULL,
    species_id INTEGER NOT NULL,
    region_id INTEGER NOT NULL
);

CREATE TABLE growingstock (
    simulation_id INTEGER NOT NULL,
    step INTEGER NOT NULL,
    matrix_id INTEGER NOT NULL,
    volume REAL NOT NULL
);
