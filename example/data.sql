-- Example rows for src/main/resources/schema.sql, matching the rasters in this folder.
-- Species maps: 1 pine, 2 spruce, 3 broadleaf. Database species: 1 conifers (maps 1 and 2),
-- 2 broadleaves (map 3). Regions: 40001, 40002 (country 40) and 56001 (country 56).
INSERT INTO gisspeciesmap (id, raster_filename) VALUES
    (1, 'pine.asc'), (2, 'spruce.asc'), (3, 'broadleaf.asc');

INSERT INTO gismapping (mapping_id, efiscenspecies_id, divider, speciesmap_id) VALUES
    (1, 1, 40001, 1), (1, 1, 40001, 2), (1, 2, 40001, 3),
    (1, 1, 40002, 1), (1, 1, 40002, 2), (1, 2, 40002, 3),
    (1, 1, 56001, 1), (1, 1, 56001, 2), (1, 2, 56001, 3);

-- project 1 and project 2, scenario 1
INSERT INTO simulation (id, country_id, project_id, scenario_id) VALUES
    (1, 40, 1, 1), (2, 56, 1, 1), (3, 40, 2, 1), (4, 56, 2, 1);

-- two conifer matrices in region 40001, whose values add up
INSERT INTO matrix (id, country_id, species_id, region_id) VALUES
    (1, 40, 1, 1), (2, 40, 2, 1), (3, 40, 1, 2), (4, 40, 2, 2),
    (5, 56, 1, 1), (6, 56, 2, 1), (7, 40, 1, 1);

-- step 5: project 1 gives 40001: 1000 and 1100, 40002: 800 and 300, 56001: 500 and 200;
-- project 2 gives twice those. Steps 10 and 15 are not used by config.txt; step 15 has a row
-- whose matrix 99 is missing, which is left out.
INSERT INTO growingstock (simulation_id, step, matrix_id, volume) VALUES
    (1, 5, 1, 600), (1, 5, 7, 400), (1, 5, 2, 1100), (1, 5, 3, 800), (1, 5, 4, 300),
    (2, 5, 5, 500), (2, 5, 6, 200),
    (3, 5, 1, 1200), (3, 5, 7, 800), (3, 5, 2, 2200), (3, 5, 3, 1600), (3, 5, 4, 600),
    (4, 5, 5, 1000), (4, 5, 6, 400),
    (1, 10, 1, 9000), (1, 10, 2, 9000), (2, 10, 5, 9000),
    (1, 15, 1, 1000), (1, 15, 99, 500);
