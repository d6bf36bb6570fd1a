-- The congregation registry's schema: tables, views and functions that the library calls.
-- Load it into an empty database: psql -v ON_ERROR_STOP=1 -d DB -f schema.sql
-- A user logs in as a database role of his own; users.username is that role's name. His rights
-- are per congregation: 0 read, 1 write, 2 admin. The v_my_* views show what current_user may read.
-- A write that receives the session's congregation acts within it and records it in modified_in.

CREATE TABLE deaneries (
    id serial PRIMARY KEY,
    name text NOT NULL
);

CREATE TABLE addresses (
    id serial PRIMARY KEY,
    country text,
    county text,
    city text,
    street text,
    house text,
    postcode text,
    phone text,
    comment text,
    congregation_id integer
);

CREATE TABLE congregations (
    id serial PRIMARY KEY,
    name text NOT NULL,
    deanery_id integer,
    location text,
    email text,
    address_id integer
);

CREATE TABLE persons (
    id serial PRIMARY KEY,
    congregation_id integer,
    firstname text,
    lastname text,
    maidenname text,
    code text,
    sex integer,
    birthplace text,
    birthdate date,
    birthdate_fuzzy_end date,
    deathdate date,
    deathdate_fuzzy_end date,
    membercard text,
    marital_status integer,
    profession text,
    email text,
    link text,
    phone text,
    nationality_id integer,
    religion_id integer,
    citizenship_id integer,
    comment text,
    book text,
    page text,
    address_id integer,
    modified_comment text,
    modified_on timestamp,
    modified_by text,
    modified_in integer,
    deleted boolean NOT NULL DEFAULT false
);

-- Each modify or delete of a person keeps the row as it then is.
CREATE TABLE persons_history (LIKE persons, history_id serial PRIMARY KEY);

-- Rights of a congregation to a person of another congregation.
CREATE TABLE cong_persons (
    congregation_id integer NOT NULL,
    person_id integer NOT NULL,
    level integer NOT NULL,
    PRIMARY KEY (congregation_id, person_id)
);

CREATE TABLE users (
    id serial PRIMARY KEY,
    username text NOT NULL UNIQUE,
    person_id integer,
    congregation_id integer,
    access_level integer NOT NULL DEFAULT 0,
    own_role boolean NOT NULL DEFAULT false
);

CREATE TABLE user_congs (
    user_id integer NOT NULL REFERENCES users ON DELETE CASCADE,
    congregation_id integer NOT NULL REFERENCES congregations ON DELETE CASCADE,
    level integer NOT NULL,
    PRIMARY KEY (user_id, congregation_id)
);

-- Sets modified_on and modified_by on every insert and update.
CREATE FUNCTION stamp_modified() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
    NEW.modified_on := clock_timestamp();
    NEW.modified_by := current_user;
    RETURN NEW;
END $$;

CREATE TRIGGER persons_modified BEFORE INSERT OR UPDATE ON persons
    FOR EACH ROW EXECUTE FUNCTION stamp_modified();

-- Copies a row into the table's history table (named tbl_history, with the same columns first).
CREATE FUNCTION keep_history(tbl text, row_id integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    EXECUTE format('INSERT INTO %I SELECT * FROM %I WHERE id = $1', tbl || '_history', tbl) USING row_id;
END $$;

-- Deaneries and congregations

CREATE VIEW v_deaneries AS SELECT id, name FROM deaneries;

CREATE FUNCTION create_deanery(p_name text) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO deaneries (name) VALUES (p_name) RETURNING id;
$$;

CREATE FUNCTION modify_deanery(p_id integer, p_name text) RETURNS integer LANGUAGE sql AS $$
    UPDATE deaneries SET name = p_name WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_deanery(p_id integer) RETURNS integer LANGUAGE sql AS $$
    DELETE FROM deaneries WHERE id = p_id RETURNING id;
$$;

CREATE VIEW v_congregations AS SELECT * FROM congregations;

CREATE VIEW v_my_congregations AS
SELECT c.*, uc.level >= 1 AS write_access, uc.level >= 2 AS admin_access
  FROM congregations c
  JOIN user_congs uc ON uc.congregation_id = c.id
  JOIN users u ON u.id = uc.user_id AND u.username = current_user;

CREATE FUNCTION create_congregation(p_name text, p_deanery_id integer, p_location text, p_email text,
        p_address_id integer) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO congregations (name, deanery_id, location, email, address_id)
    VALUES (p_name, p_deanery_id, p_location, p_email, p_address_id) RETURNING id;
$$;

CREATE FUNCTION modify_congregation(p_id integer, p_name text, p_location text, p_email text,
        p_address_id integer) RETURNS integer LANGUAGE sql AS $$
    UPDATE congregations SET name = p_name, location = p_location, email = p_email, address_id = p_address_id
     WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_congregation(p_id integer) RETURNS integer LANGUAGE sql AS $$
    DELETE FROM congregations WHERE id = p_id RETURNING id;
$$;

-- Roles of the participants of church events; a baptism's father and mother make the relations.

CREATE TABLE roles (
    id serial PRIMARY KEY,
    name text NOT NULL
);

INSERT INTO roles (id, name) VALUES (1, 'father'), (2, 'mother');
ALTER SEQUENCE roles_id_seq RESTART WITH 3;

CREATE VIEW v_roles AS SELECT id, name FROM roles;

CREATE FUNCTION create_role(p_name text) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO roles (name) VALUES (p_name) RETURNING id;
$$;

CREATE FUNCTION modify_role(p_id integer, p_name text) RETURNS integer LANGUAGE sql AS $$
    UPDATE roles SET name = p_name WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_role(p_id integer) RETURNS integer LANGUAGE sql AS $$
    DELETE FROM roles WHERE id = p_id RETURNING id;
$$;

-- Users and their rights

CREATE VIEW v_my_users AS
SELECT u.id, u.username, u.person_id, u.access_level, u.congregation_id, coalesce(my.level = 2, false) AS admin_access
  FROM users u
  LEFT JOIN (SELECT uc.congregation_id, uc.level
               FROM user_congs uc JOIN users me ON me.id = uc.user_id AND me.username = current_user) my
    ON my.congregation_id = u.congregation_id
 WHERE my.level IS NOT NULL OR u.username = current_user;

CREATE VIEW v_user_cong_admin_access AS
SELECT uc.congregation_id, c.name AS congregation_name, uc.user_id, true AS read_access,
       uc.level >= 1 AS write_access, uc.level >= 2 AS admin_access
  FROM user_congs uc JOIN congregations c ON c.id = uc.congregation_id;

CREATE VIEW v_cong_users_persons AS
SELECT p.id, p.firstname, p.lastname, p.birthdate, u.congregation_id
  FROM users u JOIN persons p ON p.id = u.person_id;

-- Makes the login role with the password when no role of that name exists yet.
CREATE FUNCTION create_user(p_congregation_id integer, p_person_id integer, p_username text,
        p_level boolean, p_password text) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    new_role boolean := NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = p_username);
    result integer;
BEGIN
    IF new_role THEN
        EXECUTE format('CREATE ROLE %I LOGIN PASSWORD %L', p_username, p_password);
    END IF;
    INSERT INTO users (username, person_id, congregation_id, access_level, own_role)
    VALUES (p_username, p_person_id, p_congregation_id, CASE WHEN p_level THEN 1 ELSE 0 END, new_role)
    RETURNING id INTO result;
    RETURN result;
END $$;

-- A null password keeps the old one.
CREATE FUNCTION modify_user(p_id integer, p_password text, p_congregation_id integer, p_person_id integer,
        p_level boolean) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    name text;
BEGIN
    UPDATE users SET congregation_id = p_congregation_id, person_id = p_person_id,
           access_level = CASE WHEN p_level THEN 1 ELSE 0 END
     WHERE id = p_id RETURNING username INTO name;
    IF p_password IS NOT NULL THEN
        EXECUTE format('ALTER ROLE %I PASSWORD %L', name, p_password);
    END IF;
    RETURN p_id;
END $$;

CREATE FUNCTION delete_user(p_id integer) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
    name text;
    own boolean;
BEGIN
    DELETE FROM users WHERE id = p_id RETURNING username, own_role INTO name, own;
    IF own THEN
        EXECUTE format('DROP ROLE %I', name);
    END IF;
END $$;

-- A null level takes the right away.
CREATE FUNCTION set_user_cong(p_user_id integer, p_congregation_id integer, p_level integer)
        RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    IF p_level IS NULL THEN
        DELETE FROM user_congs WHERE user_id = p_user_id AND congregation_id = p_congregation_id;
    ELSE
        INSERT INTO user_congs VALUES (p_user_id, p_congregation_id, p_level)
            ON CONFLICT (user_id, congregation_id) DO UPDATE SET level = p_level;
    END IF;
END $$;

-- Persons

-- The persons of the user's congregations, and those another congregation of his has a right to.
CREATE VIEW v_my_persons AS
SELECT p.*
  FROM persons p
 WHERE NOT p.deleted
   AND (p.congregation_id IN (SELECT id FROM v_my_congregations)
        OR p.id IN (SELECT cp.person_id FROM cong_persons cp JOIN v_my_congregations m ON m.id = cp.congregation_id));

CREATE VIEW v_my_persons_history AS
SELECT h.*, h.id AS person_id
  FROM persons_history h
 WHERE h.congregation_id IN (SELECT id FROM v_my_congregations);

CREATE FUNCTION create_person(p_congregation_id integer, p_firstname text, p_lastname text, p_maidenname text,
        p_code text, p_sex integer, p_birthplace text, p_birthdate date, p_birthdate_fuzzy_end date,
        p_deathdate date, p_deathdate_fuzzy_end date, p_membercard text, p_marital_status integer,
        p_profession text, p_email text, p_link text, p_phone text, p_nationality_id integer,
        p_religion_id integer, p_comment text, p_book text, p_page text, p_modified_comment text)
        RETURNS integer LANGUAGE sql AS $$
    INSERT INTO persons (congregation_id, firstname, lastname, maidenname, code, sex, birthplace, birthdate,
           birthdate_fuzzy_end, deathdate, deathdate_fuzzy_end, membercard, marital_status, profession, email,
           link, phone, nationality_id, religion_id, comment, book, page, modified_comment, modified_in)
    VALUES (p_congregation_id, p_firstname, p_lastname, p_maidenname, p_code, p_sex, p_birthplace, p_birthdate,
           p_birthdate_fuzzy_end, p_deathdate, p_deathdate_fuzzy_end, p_membercard, p_marital_status,
           p_profession, p_email, p_link, p_phone, p_nationality_id, p_religion_id, p_comment, p_book, p_page,
           p_modified_comment, p_congregation_id)
    RETURNING id;
$$;

CREATE FUNCTION modify_person(p_id integer, p_congregation_id integer, p_firstname text, p_lastname text,
        p_maidenname text, p_code text, p_sex integer, p_birthplace text, p_birthdate date,
        p_birthdate_fuzzy_end date, p_deathdate date, p_deathdate_fuzzy_end date, p_membercard text,
        p_marital_status integer, p_profession text, p_email text, p_link text, p_phone text,
        p_nationality_id integer, p_religion_id integer, p_comment text, p_book text, p_page text,
        p_address_id integer, p_modified_comment text) RETURNS integer LANGUAGE sql AS $$
    SELECT keep_history('persons', p_id);
    UPDATE persons SET firstname = p_firstname, lastname = p_lastname, maidenname = p_maidenname, code = p_code,
           sex = p_sex, birthplace = p_birthplace, birthdate = p_birthdate, birthdate_fuzzy_end = p_birthdate_fuzzy_end,
           deathdate = p_deathdate, deathdate_fuzzy_end = p_deathdate_fuzzy_end, membercard = p_membercard,
           marital_status = p_marital_status, profession = p_profession, email = p_email, link = p_link,
           phone = p_phone, nationality_id = p_nationality_id, religion_id = p_religion_id, comment = p_comment,
           book = p_book, page = p_page, address_id = p_address_id, modified_comment = p_modified_comment,
           modified_in = p_congregation_id
     WHERE id = p_id;
    SELECT p_id;
$$;

-- Deletes a person of the given congregation.
CREATE FUNCTION delete_person(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
    UPDATE persons SET deleted = true, modified_in = p_congregation_id
     WHERE id = p_id AND congregation_id = p_congregation_id;
    SELECT keep_history('persons', id) FROM persons WHERE id = p_id AND deleted;
$$;

-- Any person, whoever may read him.
CREATE FUNCTION f_get_person(p_id integer) RETURNS SETOF persons LANGUAGE sql AS $$
    SELECT * FROM persons WHERE id = p_id AND NOT deleted;
$$;

CREATE FUNCTION check_person(p_id integer, p_with_deleted boolean) RETURNS boolean LANGUAGE sql AS $$
    SELECT EXISTS (SELECT 1 FROM persons WHERE id = p_id AND (p_with_deleted OR NOT deleted));
$$;

-- True when another person than p_id has the code.
CREATE FUNCTION check_not_person_code(p_code text, p_id integer, p_with_deleted boolean)
        RETURNS boolean LANGUAGE sql AS $$
    SELECT EXISTS (SELECT 1 FROM persons WHERE code = p_code AND id IS DISTINCT FROM p_id
                   AND (p_with_deleted OR NOT deleted));
$$;

-- The congregations that hold a person of the same names and birth date, p_id left out.
CREATE FUNCTION find_duplicate_persons_congregations(p_firstname text, p_lastname text, p_birthdate date,
        p_id integer) RETURNS SETOF text LANGUAGE sql AS $$
    SELECT DISTINCT c.name
      FROM persons p JOIN congregations c ON c.id = p.congregation_id
     WHERE NOT p.deleted AND p.firstname = p_firstname AND p.lastname = p_lastname
       AND p.birthdate = p_birthdate AND p.id IS DISTINCT FROM p_id;
$$;

-- A person's memberships

CREATE VIEW v_cong_person_access AS
SELECT c.id AS congregation_id, c.name AS congregation_name, p.id AS person_id,
       (p.congregation_id = c.id) IS TRUE OR (cp.level >= 0) IS TRUE AS read_access,
       (p.congregation_id = c.id) IS TRUE OR (cp.level >= 1) IS TRUE AS write_access,
       (p.congregation_id = c.id) IS TRUE OR (cp.level >= 2) IS TRUE AS admin_access
  FROM congregations c
 CROSS JOIN persons p
  LEFT JOIN cong_persons cp ON cp.congregation_id = c.id AND cp.person_id = p.id;

-- A null level takes the right away.
CREATE FUNCTION set_cong_person(p_congregation_id integer, p_person_id integer, p_level integer)
        RETURNS integer LANGUAGE plpgsql AS $$
BEGIN
    IF p_level IS NULL THEN
        DELETE FROM cong_persons WHERE congregation_id = p_congregation_id AND person_id = p_person_id;
    ELSE
        INSERT INTO cong_persons VALUES (p_congregation_id, p_person_id, p_level)
            ON CONFLICT (congregation_id, person_id) DO UPDATE SET level = p_level;
    END IF;
    RETURN p_level;
END $$;

-- Moves the congregation rights of one person to another.
CREATE FUNCTION person_cong_change_person(p_old_id integer, p_new_id integer) RETURNS void LANGUAGE sql AS $$
    INSERT INTO cong_persons SELECT congregation_id, p_new_id, level FROM cong_persons WHERE person_id = p_old_id
        ON CONFLICT DO NOTHING;
    DELETE FROM cong_persons WHERE person_id = p_old_id;
$$;

CREATE FUNCTION get_person_cong(p_id integer) RETURNS integer LANGUAGE sql AS $$
    SELECT congregation_id FROM persons WHERE id = p_id;
$$;

CREATE FUNCTION set_person_cong(p_id integer, p_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
    UPDATE persons SET congregation_id = p_congregation_id WHERE id = p_id RETURNING congregation_id;
$$;

CREATE FUNCTION get_person_citizenship(p_id integer) RETURNS integer LANGUAGE sql AS $$
    SELECT citizenship_id FROM persons WHERE id = p_id;
$$;

CREATE FUNCTION set_person_citizenship(p_id integer, p_citizenship_id integer) RETURNS integer LANGUAGE sql AS $$
    UPDATE persons SET citizenship_id = p_citizenship_id WHERE id = p_id RETURNING citizenship_id;
$$;

CREATE FUNCTION set_person_marital_status(p_id integer, p_marital_status integer) RETURNS integer LANGUAGE sql AS $$
    UPDATE persons SET marital_status = p_marital_status WHERE id = p_id RETURNING marital_status;
$$;

-- All persons; names and code are LIKE patterns, and a null criterion filters nothing.
CREATE FUNCTION f_search_all_persons(p_firstname text, p_lastname text, p_birthdate date, p_code text,
        p_sex integer) RETURNS SETOF persons LANGUAGE sql AS $$
    SELECT * FROM persons
     WHERE NOT deleted AND (p_firstname IS NULL OR coalesce(firstname, '') ILIKE p_firstname)
       AND (p_lastname IS NULL OR coalesce(lastname, '') ILIKE p_lastname)
       AND (p_birthdate IS NULL OR birthdate = p_birthdate)
       AND (p_code IS NULL OR coalesce(code, '') LIKE p_code) AND (p_sex IS NULL OR sex = p_sex)
     ORDER BY lastname, firstname;
$$;

-- The session congregation's persons and those it has a right to; names are LIKE patterns.
CREATE FUNCTION f_search_cong_access_persons(p_firstname text, p_lastname text, p_birthdate date, p_code text,
        p_sex integer, p_congregation_id integer) RETURNS SETOF persons LANGUAGE sql AS $$
    SELECT p.* FROM f_search_all_persons(p_firstname, p_lastname, p_birthdate, p_code, p_sex) p
     WHERE p.congregation_id = p_congregation_id
        OR p.id IN (SELECT person_id FROM cong_persons WHERE congregation_id = p_congregation_id);
$$;

-- Addresses

CREATE TABLE person_addresses (
    id serial PRIMARY KEY,
    person_id integer NOT NULL,
    address_id integer NOT NULL REFERENCES addresses ON DELETE CASCADE,
    valid_from date,
    valid_to date,
    modified_in integer
);

CREATE VIEW v_address AS SELECT * FROM addresses;

CREATE VIEW v_persons_address AS
SELECT pa.id, pa.person_id, pa.address_id, pa.valid_from, pa.valid_to, a.country, a.county, a.city, a.street,
       a.house, a.postcode, a.phone, a.comment
  FROM person_addresses pa JOIN addresses a ON a.id = pa.address_id;

CREATE FUNCTION create_address(p_country text, p_county text, p_city text, p_street text, p_house text,
        p_postcode text, p_phone text, p_comment text, p_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO addresses (country, county, city, street, house, postcode, phone, comment, congregation_id)
    VALUES (p_country, p_county, p_city, p_street, p_house, p_postcode, p_phone, p_comment, p_congregation_id)
    RETURNING id;
$$;

CREATE FUNCTION modify_address(p_id integer, p_country text, p_county text, p_city text, p_street text,
        p_house text, p_postcode text, p_phone text, p_comment text, p_congregation_id integer)
        RETURNS integer LANGUAGE sql AS $$
    UPDATE addresses SET country = p_country, county = p_county, city = p_city, street = p_street, house = p_house,
           postcode = p_postcode, phone = p_phone, comment = p_comment, congregation_id = p_congregation_id
     WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_address(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
    DELETE FROM addresses WHERE id = p_id AND congregation_id = p_congregation_id;
$$;

-- How many persons and congregations use the address.
CREATE FUNCTION get_address_used_count(p_id integer) RETURNS integer LANGUAGE sql AS $$
    SELECT (SELECT count(DISTINCT person_id) FROM person_addresses WHERE address_id = p_id)::integer
         + (SELECT count(*) FROM congregations WHERE address_id = p_id)::integer;
$$;

-- The address valid today, the latest begun first; a row of nulls when there is none.
CREATE FUNCTION get_person_address(p_person_id integer) RETURNS addresses LANGUAGE sql AS $$
    SELECT a.*
      FROM person_addresses pa JOIN addresses a ON a.id = pa.address_id
     WHERE pa.person_id = p_person_id AND (pa.valid_from IS NULL OR pa.valid_from <= current_date)
       AND (pa.valid_to IS NULL OR pa.valid_to >= current_date)
     ORDER BY pa.valid_from DESC NULLS LAST
     LIMIT 1;
$$;

CREATE FUNCTION f_get_address_persons(p_address_id integer) RETURNS SETOF persons LANGUAGE sql AS $$
    SELECT * FROM persons
     WHERE NOT deleted AND id IN (SELECT person_id FROM person_addresses WHERE address_id = p_address_id);
$$;

CREATE FUNCTION create_person_address(p_person_id integer, p_address_id integer, p_valid_from date,
        p_valid_to date, p_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO person_addresses (person_id, address_id, valid_from, valid_to, modified_in)
    VALUES (p_person_id, p_address_id, p_valid_from, p_valid_to, p_congregation_id) RETURNING id;
$$;

CREATE FUNCTION modify_person_address(p_id integer, p_valid_from date, p_valid_to date, p_congregation_id integer)
        RETURNS void LANGUAGE sql AS $$
    UPDATE person_addresses SET valid_from = p_valid_from, valid_to = p_valid_to, modified_in = p_congregation_id
     WHERE id = p_id;
$$;

CREATE FUNCTION delete_person_address(p_id integer) RETURNS void LANGUAGE sql AS $$
    DELETE FROM person_addresses WHERE id = p_id;
$$;

-- Attributes

CREATE TABLE attributes (
    id serial PRIMARY KEY,
    rank integer,
    name text NOT NULL
);

CREATE TABLE person_attributes (
    person_id integer NOT NULL,
    attribute_id integer NOT NULL REFERENCES attributes ON DELETE CASCADE,
    congregation_id integer,
    PRIMARY KEY (person_id, attribute_id)
);

CREATE VIEW v_attributes AS SELECT id, rank, name FROM attributes;

CREATE VIEW v_person_attributes AS
SELECT pa.person_id, a.id, a.rank, a.name
  FROM person_attributes pa JOIN attributes a ON a.id = pa.attribute_id;

CREATE FUNCTION create_attribute(p_rank integer, p_name text) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO attributes (rank, name) VALUES (p_rank, p_name) RETURNING id;
$$;

CREATE FUNCTION modify_attribute(p_id integer, p_rank integer, p_name text) RETURNS integer LANGUAGE sql AS $$
    UPDATE attributes SET rank = p_rank, name = p_name WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_attribute(p_id integer) RETURNS integer LANGUAGE sql AS $$
    DELETE FROM attributes WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION add_person_attribute(p_person_id integer, p_attribute_id integer, p_congregation_id integer)
        RETURNS void LANGUAGE sql AS $$
    INSERT INTO person_attributes VALUES (p_person_id, p_attribute_id, p_congregation_id) ON CONFLICT DO NOTHING;
$$;

CREATE FUNCTION remove_person_attribute(p_person_id integer, p_attribute_id integer, p_congregation_id integer)
        RETURNS void LANGUAGE sql AS $$
    DELETE FROM person_attributes
     WHERE person_id = p_person_id AND attribute_id = p_attribute_id AND congregation_id = p_congregation_id;
$$;

-- Banks and the accounts donations are paid to; an account of no congregation is shared by all.

CREATE TABLE banks (
    id serial PRIMARY KEY,
    name text NOT NULL,
    swift text,
    iban text,
    fullname text,
    deleted boolean NOT NULL DEFAULT false
);

CREATE FUNCTION create_bank(p_name text, p_swift text, p_iban text, p_fullname text) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO banks (name, swift, iban, fullname) VALUES (p_name, p_swift, p_iban, p_fullname) RETURNING id;
$$;

CREATE FUNCTION modify_bank(p_id integer, p_name text, p_swift text, p_iban text, p_fullname text)
        RETURNS integer LANGUAGE sql AS $$
    UPDATE banks SET name = p_name, swift = p_swift, iban = p_iban, fullname = p_fullname WHERE id = p_id RETURNING id;
$$;

-- True when a bank was marked deleted.
CREATE FUNCTION remove_bank(p_id integer) RETURNS boolean LANGUAGE sql AS $$
    WITH d AS (UPDATE banks SET deleted = true WHERE id = p_id RETURNING id)
    SELECT EXISTS (SELECT 1 FROM d);
$$;

CREATE TABLE bank_accounts (
    id serial PRIMARY KEY,
    name text,
    congregation_id integer,
    bank_id integer,
    bank_account_no text,
    comment text,
    modified_in integer,
    deleted boolean NOT NULL DEFAULT false
);

CREATE FUNCTION create_bank_account(p_congregation_id integer, p_bank_id integer, p_name text, p_bank_account_no text,
        p_comment text, p_session_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO bank_accounts (congregation_id, bank_id, name, bank_account_no, comment, modified_in)
    VALUES (p_congregation_id, p_bank_id, p_name, p_bank_account_no, p_comment, p_session_congregation_id)
    RETURNING id;
$$;

CREATE FUNCTION modify_bank_account(p_id integer, p_congregation_id integer, p_bank_id integer, p_name text,
        p_bank_account_no text, p_comment text, p_session_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
    UPDATE bank_accounts SET congregation_id = p_congregation_id, bank_id = p_bank_id, name = p_name,
           bank_account_no = p_bank_account_no, comment = p_comment, modified_in = p_session_congregation_id
     WHERE id = p_id RETURNING id;
$$;

-- Removes an account of the session's congregation.
CREATE FUNCTION remove_bank_account(p_id integer, p_session_congregation_id integer) RETURNS void LANGUAGE sql AS $$
    UPDATE bank_accounts SET deleted = true WHERE id = p_id AND congregation_id = p_session_congregation_id;
$$;

-- Church events: baptisms (type 0), confirmations (1), funerals (3) and weddings (5), numbered as
-- Session.SearchMode. An imported event not linked to a person yet keeps the person's firstname,
-- lastname, birthdate and code; the views take them from the person once one is linked.

CREATE TABLE events (
    id serial PRIMARY KEY,
    type integer NOT NULL,
    congregation_id integer,
    congregation_name text,
    doc_nr text,
    application_date date,
    state integer,
    event_date date,
    event_date_fuzzy_end date,
    event_start time,
    event_end time,
    scriptural_passage text,
    legitimation text,
    officiant_id integer,
    location_id integer,
    comment text,
    person_id integer,
    firstname text,
    lastname text,
    birthdate date,
    code text,
    is_godfather boolean,
    mark text,
    death_time date,
    death_place text,
    death_cert_no text,
    death_reason text,
    burial_permission boolean,
    cremation_time date,
    burial_time date,
    grave_location text,
    is_reburial boolean,
    bride_id integer,
    bride_firstname text,
    bride_lastname text,
    bride_birthdate date,
    bride_code text,
    bride_marital_status integer,
    groom_id integer,
    groom_firstname text,
    groom_lastname text,
    groom_birthdate date,
    groom_code text,
    groom_marital_status integer,
    new_congregation_id integer,
    marriage_is_registered boolean,
    marriage_reg_date date,
    marriage_reg_place text,
    marriage_cert_no text,
    marriage_convention_verified boolean,
    book text,
    page text,
    modified_comment text,
    modified_on timestamp,
    modified_by text,
    modified_in integer,
    deleted boolean NOT NULL DEFAULT false
);

CREATE TABLE events_history (LIKE events, history_id serial PRIMARY KEY);

CREATE TRIGGER events_modified BEFORE INSERT OR UPDATE ON events
    FOR EACH ROW EXECUTE FUNCTION stamp_modified();

-- A linked bride or groom gives the wedding her or his names, birth date and code.
CREATE FUNCTION fill_partners() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
    IF NEW.bride_id IS NOT NULL THEN
        SELECT firstname, lastname, birthdate, code INTO NEW.bride_firstname, NEW.bride_lastname,
               NEW.bride_birthdate, NEW.bride_code FROM persons WHERE id = NEW.bride_id;
    END IF;
    IF NEW.groom_id IS NOT NULL THEN
        SELECT firstname, lastname, birthdate, code INTO NEW.groom_firstname, NEW.groom_lastname,
               NEW.groom_birthdate, NEW.groom_code FROM persons WHERE id = NEW.groom_id;
    END IF;
    RETURN NEW;
END $$;

CREATE TRIGGER events_partners BEFORE INSERT OR UPDATE ON events
    FOR EACH ROW EXECUTE FUNCTION fill_partners();

CREATE TABLE participants (
    id serial PRIMARY KEY,
    event_id integer NOT NULL REFERENCES events,
    person_id integer NOT NULL,
    role_id integer,
    modified_in integer
);

CREATE TABLE godparents (
    baptism_id integer NOT NULL REFERENCES events,
    person_id integer NOT NULL,
    modified_in integer,
    PRIMARY KEY (baptism_id, person_id)
);

-- The next free document number of an event type in a congregation.
CREATE FUNCTION next_doc_nr(p_type integer, p_congregation_id integer) RETURNS text LANGUAGE sql AS $$
    SELECT (coalesce(max(doc_nr::integer), 0) + 1)::text
      FROM events
     WHERE type = p_type AND congregation_id IS NOT DISTINCT FROM p_congregation_id AND doc_nr ~ '^[0-9]+$';
$$;

-- Deletes an event of the given congregation.
CREATE FUNCTION delete_event(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
    UPDATE events SET deleted = true, modified_in = p_congregation_id
     WHERE id = p_id AND congregation_id = p_congregation_id;
    SELECT keep_history('events', id) FROM events WHERE id = p_id AND deleted;
$$;

CREATE FUNCTION create_participant(p_event_id integer, p_person_id integer, p_role_id integer,
        p_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO participants (event_id, person_id, role_id, modified_in)
    VALUES (p_event_id, p_person_id, p_role_id, p_congregation_id) RETURNING id;
$$;

CREATE FUNCTION modify_participant(p_id integer, p_event_id integer, p_person_id integer, p_role_id integer,
        p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
    UPDATE participants SET person_id = p_person_id, role_id = p_role_id, modified_in = p_congregation_id
     WHERE id = p_id AND event_id = p_event_id;
$$;

CREATE FUNCTION delete_participant(p_id integer, p_event_id integer) RETURNS void LANGUAGE sql AS $$
    DELETE FROM participants WHERE id = p_id AND event_id = p_event_id;
$$;

-- The criteria the event searches share; a null one filters nothing. Document numbers compare as
-- numbers where they are.
CREATE FUNCTION event_matches(e anyelement, p_doc_from text, p_doc_to text, p_congregation_id integer,
        p_state integer, p_state_except integer, p_event_from date, p_event_to date, p_application_from date,
        p_application_to date, p_start_from time, p_start_to time, p_location_id integer,
        p_participant_firstname text, p_participant_lastname text) RETURNS boolean LANGUAGE plpgsql AS $$
BEGIN
    RETURN (p_doc_from IS NULL OR (length(e.doc_nr), e.doc_nr) >= (length(p_doc_from), p_doc_from))
       AND (p_doc_to IS NULL OR (length(e.doc_nr), e.doc_nr) <= (length(p_doc_to), p_doc_to))
       AND (p_congregation_id IS NULL OR e.congregation_id = p_congregation_id)
       AND (p_state IS NULL OR e.state = p_state)
       AND (p_state_except IS NULL OR e.state IS DISTINCT FROM p_state_except)
       AND (p_event_from IS NULL OR e.event_date >= p_event_from)
       AND (p_event_to IS NULL OR e.event_date <= p_event_to)
       AND (p_application_from IS NULL OR e.application_date >= p_application_from)
       AND (p_application_to IS NULL OR e.application_date <= p_application_to)
       AND (p_start_from IS NULL OR e.event_start >= p_start_from)
       AND (p_start_to IS NULL OR e.event_start <= p_start_to)
       AND (p_location_id IS NULL OR e.location_id = p_location_id)
       AND (p_participant_firstname IS NULL AND p_participant_lastname IS NULL
            OR EXISTS (SELECT 1 FROM participants pa JOIN persons p ON p.id = pa.person_id
                        WHERE pa.event_id = e.id
                          AND (p_participant_firstname IS NULL OR p.firstname ILIKE p_participant_firstname)
                          AND (p_participant_lastname IS NULL OR p.lastname ILIKE p_participant_lastname)));
END $$;

-- Names are LIKE patterns; a null criterion filters nothing.
CREATE FUNCTION name_matches(p_lastname text, p_firstname text, p_birthdate date, p_lastname_like text,
        p_firstname_like text, p_birthdate_is date) RETURNS boolean LANGUAGE sql AS $$
    SELECT (p_lastname_like IS NULL OR p_lastname ILIKE p_lastname_like)
       AND (p_firstname_like IS NULL OR p_firstname ILIKE p_firstname_like)
       AND (p_birthdate_is IS NULL OR p_birthdate = p_birthdate_is);
$$;

-- For each event type: its views, document numbers, delete and participants.
DO $$
DECLARE
    kinds text[] := ARRAY['baptism', 'confirmation', 'funeral', 'wedding'];
    types integer[] := ARRAY[0, 1, 3, 5];
BEGIN
    FOR i IN 1..4 LOOP
        EXECUTE format($f$
            CREATE VIEW v_my_%1$ss AS
            SELECT e.*, coalesce(p.firstname, e.firstname) AS person_firstname,
                   coalesce(p.lastname, e.lastname) AS person_lastname,
                   coalesce(p.birthdate, e.birthdate) AS person_birthdate,
                   coalesce(p.code, e.code) AS person_code, p.sex AS person_sex
              FROM events e LEFT JOIN persons p ON p.id = e.person_id
             WHERE e.type = %2$s AND NOT e.deleted AND e.congregation_id IN (SELECT id FROM v_my_congregations);

            CREATE VIEW v_my_%1$ss_history AS
            SELECT h.*, h.id AS %1$s_id, coalesce(p.firstname, h.firstname) AS person_firstname,
                   coalesce(p.lastname, h.lastname) AS person_lastname,
                   coalesce(p.birthdate, h.birthdate) AS person_birthdate, coalesce(p.code, h.code) AS person_code
              FROM events_history h LEFT JOIN persons p ON p.id = h.person_id
             WHERE h.type = %2$s AND h.congregation_id IN (SELECT id FROM v_my_congregations);

            CREATE VIEW v_%1$ss_participants AS
            SELECT pa.id, pa.event_id AS %1$s_id, pa.person_id, pa.role_id, p.firstname AS person_firstname,
                   p.lastname AS person_lastname, p.deathdate AS person_deathdate
              FROM participants pa JOIN events e ON e.id = pa.event_id AND e.type = %2$s
              JOIN persons p ON p.id = pa.person_id;

            CREATE FUNCTION get_next_%1$s_doc_nr(integer) RETURNS text LANGUAGE sql
                AS 'SELECT next_doc_nr(%2$s, $1)';
            CREATE FUNCTION delete_%1$s(integer, integer) RETURNS void LANGUAGE sql
                AS 'SELECT delete_event($1, $2)';
            CREATE FUNCTION create_%1$s_participant(integer, integer, integer, integer) RETURNS integer LANGUAGE sql
                AS 'SELECT create_participant($1, $2, $3, $4)';
            CREATE FUNCTION modify_%1$s_participant(integer, integer, integer, integer, integer) RETURNS void
                LANGUAGE sql AS 'SELECT modify_participant($1, $2, $3, $4, $5)';
            CREATE FUNCTION delete_%1$s_participant(integer, integer) RETURNS void LANGUAGE sql
                AS 'SELECT delete_participant($1, $2)';
        $f$, kinds[i], types[i]);
        IF i < 4 THEN
            EXECUTE format($f$
                CREATE FUNCTION f_search_%1$s(text, text, integer, integer, integer, date, date, date, date, time,
                        time, integer, text, text, date, integer, integer, integer, text, text)
                        RETURNS SETOF v_my_%1$ss LANGUAGE sql AS $s$
                    SELECT * FROM v_my_%1$ss e
                     WHERE event_matches(e, $1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $19, $20)
                       AND name_matches(e.person_lastname, e.person_firstname, e.person_birthdate, $13, $14, $15)
                       AND ($16 IS NULL OR date_part('year', age(e.event_date, e.person_birthdate)) >= $16)
                       AND ($17 IS NULL OR date_part('year', age(e.event_date, e.person_birthdate)) <= $17)
                       AND ($18 IS NULL OR e.person_sex = $18)
                     ORDER BY e.event_date, e.id;
                $s$;
            $f$, kinds[i]);
        END IF;
    END LOOP;
END $$;

-- Baptisms, confirmations and funerals take: the session's congregation, the document number, the
-- congregation and its name, application date, state, event date and its fuzzy end, start and end
-- time, scriptural passage, legitimation, officiant, location, comment, person; then their own fields,
-- book and page. Modify takes the id first and the modified comment last, without the document number.

CREATE FUNCTION create_baptism(integer, text, integer, text, date, integer, date, date, time, time, text, text,
        integer, integer, text, integer, boolean, text, text) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO events (type, modified_in, doc_nr, congregation_id, congregation_name, application_date, state,
           event_date, event_date_fuzzy_end, event_start, event_end, scriptural_passage, legitimation, officiant_id,
           location_id, comment, person_id, is_godfather, book, page)
    VALUES (0, $1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19) RETURNING id;
$$;

CREATE FUNCTION modify_baptism(integer, integer, integer, text, date, integer, date, date, time, time, text, text,
        integer, integer, text, integer, boolean, text, text, text) RETURNS integer LANGUAGE sql AS $$
    SELECT keep_history('events', $1);
    UPDATE events SET modified_in = $2, congregation_id = $3, congregation_name = $4, application_date = $5,
           state = $6, event_date = $7, event_date_fuzzy_end = $8, event_start = $9, event_end = $10,
           scriptural_passage = $11, legitimation = $12, officiant_id = $13, location_id = $14, comment = $15,
           person_id = $16, is_godfather = $17, book = $18, page = $19, modified_comment = $20
     WHERE id = $1;
    SELECT $1;
$$;

CREATE FUNCTION create_confirmation(integer, text, integer, text, date, integer, date, date, time, time, text, text,
        integer, integer, text, integer, text, text, text) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO events (type, modified_in, doc_nr, congregation_id, congregation_name, application_date, state,
           event_date, event_date_fuzzy_end, event_start, event_end, scriptural_passage, legitimation, officiant_id,
           location_id, comment, person_id, mark, book, page)
    VALUES (1, $1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19) RETURNING id;
$$;

CREATE FUNCTION modify_confirmation(integer, integer, integer, text, date, integer, date, date, time, time, text,
        text, integer, integer, text, integer, text, text, text, text) RETURNS integer LANGUAGE sql AS $$
    SELECT keep_history('events', $1);
    UPDATE events SET modified_in = $2, congregation_id = $3, congregation_name = $4, application_date = $5,
           state = $6, event_date = $7, event_date_fuzzy_end = $8, event_start = $9, event_end = $10,
           scriptural_passage = $11, legitimation = $12, officiant_id = $13, location_id = $14, comment = $15,
           person_id = $16, mark = $17, book = $18, page = $19, modified_comment = $20
     WHERE id = $1;
    SELECT $1;
$$;

-- A funeral's own fields: death time, place, certificate number and reason, burial permission,
-- cremation and burial time, grave location, reburial.
CREATE FUNCTION create_funeral(integer, text, integer, text, date, integer, date, date, time, time, text, text,
        integer, integer, text, integer, date, text, text, text, boolean, date, date, text, boolean, text, text)
        RETURNS integer LANGUAGE sql AS $$
    INSERT INTO events (type, modified_in, doc_nr, congregation_id, congregation_name, application_date, state,
           event_date, event_date_fuzzy_end, event_start, event_end, scriptural_passage, legitimation, officiant_id,
           location_id, comment, person_id, death_time, death_place, death_cert_no, death_reason, burial_permission,
           cremation_time, burial_time, grave_location, is_reburial, book, page)
    VALUES (3, $1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19, $20, $21, $22,
           $23, $24, $25, $26, $27) RETURNING id;
$$;

CREATE FUNCTION modify_funeral(integer, integer, integer, text, date, integer, date, date, time, time, text, text,
        integer, integer, text, integer, date, text, text, text, boolean, date, date, text, boolean, text, text, text)
        RETURNS integer LANGUAGE sql AS $$
    SELECT keep_history('events', $1);
    UPDATE events SET modified_in = $2, congregation_id = $3, congregation_name = $4, application_date = $5,
           state = $6, event_date = $7, event_date_fuzzy_end = $8, event_start = $9, event_end = $10,
           scriptural_passage = $11, legitimation = $12, officiant_id = $13, location_id = $14, comment = $15,
           person_id = $16, death_time = $17, death_place = $18, death_cert_no = $19, death_reason = $20,
           burial_permission = $21, cremation_time = $22, burial_time = $23, grave_location = $24,
           is_reburial = $25, book = $26, page = $27, modified_comment = $28
     WHERE id = $1;
    SELECT $1;
$$;

CREATE VIEW v_baptisms_godparents AS
SELECT g.baptism_id, p.* FROM godparents g JOIN persons p ON p.id = g.person_id;

CREATE FUNCTION add_baptism_godparent(p_baptism_id integer, p_person_id integer, p_congregation_id integer)
        RETURNS void LANGUAGE sql AS $$
    INSERT INTO godparents VALUES (p_baptism_id, p_person_id, p_congregation_id) ON CONFLICT DO NOTHING;
$$;

CREATE FUNCTION remove_baptism_godparent(p_baptism_id integer, p_person_id integer, p_congregation_id integer)
        RETURNS void LANGUAGE sql AS $$
    DELETE FROM godparents
     WHERE baptism_id = p_baptism_id AND person_id = p_person_id AND modified_in = p_congregation_id;
$$;

-- Weddings take, after the person fields' place: bride, her marital status, groom, his marital status,
-- new congregation, marriage registered, its date, place and certificate number, convention verified.

CREATE FUNCTION create_wedding(integer, text, integer, text, date, integer, date, date, time, time, text, text,
        integer, integer, text, integer, integer, integer, integer, integer, boolean, date, text, text, boolean,
        text, text) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO events (type, modified_in, doc_nr, congregation_id, congregation_name, application_date, state,
           event_date, event_date_fuzzy_end, event_start, event_end, scriptural_passage, legitimation, officiant_id,
           location_id, comment, bride_id, bride_marital_status, groom_id, groom_marital_status, new_congregation_id,
           marriage_is_registered, marriage_reg_date, marriage_reg_place, marriage_cert_no,
           marriage_convention_verified, book, page)
    VALUES (5, $1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19, $20, $21, $22,
           $23, $24, $25, $26, $27) RETURNING id;
$$;

CREATE FUNCTION modify_wedding(integer, integer, integer, text, date, integer, date, date, time, time, text, text,
        integer, integer, text, integer, integer, integer, integer, integer, boolean, date, text, text, boolean,
        text, text, text) RETURNS integer LANGUAGE sql AS $$
    SELECT keep_history('events', $1);
    UPDATE events SET modified_in = $2, congregation_id = $3, congregation_name = $4, application_date = $5,
           state = $6, event_date = $7, event_date_fuzzy_end = $8, event_start = $9, event_end = $10,
           scriptural_passage = $11, legitimation = $12, officiant_id = $13, location_id = $14, comment = $15,
           bride_id = $16, bride_marital_status = $17, groom_id = $18, groom_marital_status = $19,
           new_congregation_id = $20, marriage_is_registered = $21, marriage_reg_date = $22,
           marriage_reg_place = $23, marriage_cert_no = $24, marriage_convention_verified = $25, book = $26,
           page = $27, modified_comment = $28
     WHERE id = $1;
    SELECT $1;
$$;

-- The short form: session congregation, congregation and its name, state, event date, the bride's and
-- the groom's id, first and last name, birth date and code, marriage registered, convention verified.
CREATE FUNCTION create_person_wedding(integer, integer, text, integer, date, integer, text, text, date, text,
        integer, text, text, date, text, boolean, boolean) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO events (type, modified_in, doc_nr, congregation_id, congregation_name, state, event_date, bride_id,
           bride_firstname, bride_lastname, bride_birthdate, bride_code, groom_id, groom_firstname, groom_lastname,
           groom_birthdate, groom_code, marriage_is_registered, marriage_convention_verified)
    VALUES (5, $1, next_doc_nr(5, $2), $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17)
    RETURNING id;
$$;

CREATE FUNCTION modify_person_wedding(integer, integer, text, integer, date, integer, text, text, date, text,
        integer, text, text, date, text, boolean, boolean) RETURNS void LANGUAGE sql AS $$
    SELECT keep_history('events', $1);
    UPDATE events SET congregation_id = $2, congregation_name = $3, state = $4, event_date = $5, bride_id = $6,
           bride_firstname = $7, bride_lastname = $8, bride_birthdate = $9, bride_code = $10, groom_id = $11,
           groom_firstname = $12, groom_lastname = $13, groom_birthdate = $14, groom_code = $15,
           marriage_is_registered = $16, marriage_convention_verified = $17
     WHERE id = $1;
$$;

CREATE FUNCTION f_search_wedding(text, text, integer, integer, integer, date, date, date, date, time, time, integer,
        text, text, date, text, text, date, text, text) RETURNS SETOF v_my_weddings LANGUAGE sql AS $$
    SELECT * FROM v_my_weddings e
     WHERE event_matches(e, $1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $19, $20)
       AND name_matches(e.bride_lastname, e.bride_firstname, e.bride_birthdate, $13, $14, $15)
       AND name_matches(e.groom_lastname, e.groom_firstname, e.groom_birthdate, $16, $17, $18)
     ORDER BY e.event_date, e.id;
$$;

-- Donations

CREATE TABLE donation_types (
    id serial PRIMARY KEY,
    name text NOT NULL,
    is_mbs_donation boolean NOT NULL DEFAULT false
);

CREATE VIEW v_donation_types AS SELECT id, name, is_mbs_donation FROM donation_types;

CREATE FUNCTION create_donation_type(p_name text, p_is_mbs_donation boolean) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO donation_types (name, is_mbs_donation) VALUES (p_name, p_is_mbs_donation) RETURNING id;
$$;

CREATE FUNCTION modify_donation_type(p_id integer, p_name text, p_is_mbs_donation boolean)
        RETURNS integer LANGUAGE sql AS $$
    UPDATE donation_types SET name = p_name, is_mbs_donation = p_is_mbs_donation WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_donation_type(p_id integer) RETURNS integer LANGUAGE sql AS $$
    DELETE FROM donation_types WHERE id = p_id RETURNING id;
$$;

CREATE TABLE donation_intended_uses (
    id serial PRIMARY KEY,
    name text NOT NULL,
    congregation_id integer
);

CREATE VIEW v_donation_intended_uses AS SELECT id, name, congregation_id FROM donation_intended_uses;

CREATE FUNCTION create_donation_intended_use(p_name text, p_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO donation_intended_uses (name, congregation_id) VALUES (p_name, p_congregation_id) RETURNING id;
$$;

CREATE FUNCTION modify_donation_intended_use(p_id integer, p_name text) RETURNS integer LANGUAGE sql AS $$
    UPDATE donation_intended_uses SET name = p_name WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_donation_intended_use(p_id integer) RETURNS integer LANGUAGE sql AS $$
    DELETE FROM donation_intended_uses WHERE id = p_id RETURNING id;
$$;

-- A donation comes from a person or from a group (donation_from tells which).
CREATE TABLE donations (
    id serial PRIMARY KEY,
    congregation_id integer,
    doc_nr text,
    type_id integer,
    intended_use_id integer,
    donation_from integer,
    person_id integer,
    group_id integer,
    group_name text,
    donation_date date,
    donation_object text,
    amount numeric(12, 2),
    is_approx_amount boolean,
    is_tax_returned boolean,
    payment_method integer,
    comment text,
    book text,
    page text,
    modified_comment text,
    modified_on timestamp,
    modified_by text
);

CREATE TABLE donations_history (LIKE donations, history_id serial PRIMARY KEY);

CREATE TRIGGER donations_modified BEFORE INSERT OR UPDATE ON donations
    FOR EACH ROW EXECUTE FUNCTION stamp_modified();

CREATE VIEW v_my_donations AS
SELECT d.*, p.firstname AS person_firstname, p.lastname AS person_lastname, p.birthdate AS person_birthdate,
       p.code AS person_code, t.is_mbs_donation
  FROM donations d LEFT JOIN persons p ON p.id = d.person_id LEFT JOIN donation_types t ON t.id = d.type_id
 WHERE d.congregation_id IN (SELECT id FROM v_my_congregations);

CREATE VIEW v_my_donations_history AS
SELECT h.*, h.id AS donation_id, p.firstname AS person_firstname, p.lastname AS person_lastname,
       p.birthdate AS person_birthdate, p.code AS person_code, t.is_mbs_donation
  FROM donations_history h LEFT JOIN persons p ON p.id = h.person_id LEFT JOIN donation_types t ON t.id = h.type_id
 WHERE h.congregation_id IN (SELECT id FROM v_my_congregations);

CREATE VIEW v_donations_and_types AS
SELECT d.*, t.name AS type_name FROM v_my_donations d LEFT JOIN donation_types t ON t.id = d.type_id;

-- Last year's donations of each person, summed, for the tax report.
CREATE VIEW v_inf4_donations AS
SELECT congregation_id, person_id, person_firstname, person_lastname, person_code, donation_from, is_tax_returned,
       sum(amount) AS amount
  FROM v_my_donations
 WHERE person_id IS NOT NULL AND date_part('year', donation_date) = date_part('year', current_date) - 1
 GROUP BY congregation_id, person_id, person_firstname, person_lastname, person_code, donation_from, is_tax_returned;

CREATE FUNCTION get_next_donation_doc_nr(p_congregation_id integer) RETURNS text LANGUAGE sql AS $$
    SELECT (coalesce(max(doc_nr::integer), 0) + 1)::text
      FROM donations WHERE congregation_id IS NOT DISTINCT FROM p_congregation_id AND doc_nr ~ '^[0-9]+$';
$$;

-- Takes the congregation, document number (the next free one when null), type, intended use, donor kind,
-- person, group id and name, date, object, amount, approximate amount, tax returned, payment method,
-- comment, book and page. Modify takes the id instead of the document number and the modified comment last.
CREATE FUNCTION create_donation(integer, text, integer, integer, integer, integer, integer, text, date, text,
        double precision, boolean, boolean, integer, text, text, text) RETURNS integer LANGUAGE sql AS $$
    INSERT INTO donations (congregation_id, doc_nr, type_id, intended_use_id, donation_from, person_id, group_id,
           group_name, donation_date, donation_object, amount, is_approx_amount, is_tax_returned, payment_method,
           comment, book, page)
    VALUES ($1, coalesce($2, get_next_donation_doc_nr($1)), $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14,
           $15, $16, $17)
    RETURNING id;
$$;

CREATE FUNCTION modify_donation(integer, integer, integer, integer, integer, integer, integer, text, date, text,
        double precision, boolean, boolean, integer, text, text, text, text) RETURNS integer LANGUAGE sql AS $$
    SELECT keep_history('donations', $1);
    UPDATE donations SET congregation_id = $2, type_id = $3, intended_use_id = $4, donation_from = $5,
           person_id = $6, group_id = $7, group_name = $8, donation_date = $9, donation_object = $10, amount = $11,
           is_approx_amount = $12, is_tax_returned = $13, payment_method = $14, comment = $15, book = $16,
           page = $17, modified_comment = $18
     WHERE id = $1;
    SELECT $1;
$$;

CREATE FUNCTION delete_donation(p_id integer) RETURNS void LANGUAGE sql AS $$
    SELECT keep_history('donations', p_id);
    DELETE FROM donations WHERE id = p_id;
$$;

-- The criteria of the donation searches; a null one filters nothing.
CREATE FUNCTION donation_matches(d anyelement, p_donation_from integer, p_lastname text, p_firstname text,
        p_group_id integer, p_date_from date, p_date_to date, p_congregation_id integer,
        p_amount_from real, p_amount_to real) RETURNS boolean LANGUAGE plpgsql AS $$
BEGIN
    RETURN (p_donation_from IS NULL OR d.donation_from = p_donation_from)
       AND name_matches(d.person_lastname, d.person_firstname, NULL, p_lastname, p_firstname, NULL)
       AND (p_group_id IS NULL OR d.group_id = p_group_id)
       AND (p_date_from IS NULL OR d.donation_date >= p_date_from)
       AND (p_date_to IS NULL OR d.donation_date <= p_date_to)
       AND (p_congregation_id IS NULL OR d.congregation_id = p_congregation_id)
       AND (p_amount_from IS NULL OR d.amount::real >= p_amount_from)
       AND (p_amount_to IS NULL OR d.amount::real <= p_amount_to);
END $$;

CREATE FUNCTION f_search_donation(integer, text, text, integer, date, date, integer, real, real)
        RETURNS SETOF v_my_donations LANGUAGE sql AS $$
    SELECT * FROM v_my_donations d WHERE donation_matches(d, $1, $2, $3, $4, $5, $6, $7, $8, $9)
     ORDER BY d.donation_date, d.id;
$$;

-- Also by the date a version was stored.
CREATE FUNCTION f_search_donation_history(integer, text, text, integer, date, date, integer, real, real, date,
        date) RETURNS SETOF v_my_donations_history LANGUAGE sql AS $$
    SELECT * FROM v_my_donations_history d
     WHERE donation_matches(d, $1, $2, $3, $4, $5, $6, $7, $8, $9)
       AND ($10 IS NULL OR d.modified_on >= $10) AND ($11 IS NULL OR d.modified_on < $11 + 1)
     ORDER BY d.modified_on, d.history_id;
$$;

-- Relations, all of them following from what is written: the father and mother participants of a
-- person's baptism, the partners of a wedding and the godparents.

CREATE VIEW v_relations AS
WITH links (person_id, relative_id, relation_type, reverse_type) AS (
    SELECT e.person_id, pa.person_id, r.name, 'child'
      FROM events e JOIN participants pa ON pa.event_id = e.id JOIN roles r ON r.id = pa.role_id AND r.id IN (1, 2)
     WHERE e.type = 0 AND NOT e.deleted AND e.person_id IS NOT NULL
    UNION ALL
    SELECT bride_id, groom_id, 'partner', 'partner'
      FROM events WHERE type = 5 AND NOT deleted AND bride_id IS NOT NULL AND groom_id IS NOT NULL
    UNION ALL
    SELECT e.person_id, g.person_id, 'godparent', 'godchild'
      FROM godparents g JOIN events e ON e.id = g.baptism_id
     WHERE NOT e.deleted AND e.person_id IS NOT NULL
)
SELECT person_id, relative_id, relation_type FROM links
UNION ALL
SELECT relative_id, person_id, reverse_type FROM links;

CREATE FUNCTION get_relative_id(p_person_id integer, p_relation_type text) RETURNS integer LANGUAGE sql AS $$
    SELECT relative_id FROM v_relations WHERE person_id = p_person_id AND relation_type = p_relation_type LIMIT 1;
$$;

CREATE FUNCTION get_father_id(p_person_id integer) RETURNS integer LANGUAGE sql AS $$
    SELECT get_relative_id(p_person_id, 'father');
$$;

CREATE FUNCTION get_mother_id(p_person_id integer) RETURNS integer LANGUAGE sql AS $$
    SELECT get_relative_id(p_person_id, 'mother');
$$;

-- The partner of the latest wedding.
CREATE FUNCTION get_partner_id(p_person_id integer) RETURNS integer LANGUAGE sql AS $$
    SELECT CASE WHEN bride_id = p_person_id THEN groom_id ELSE bride_id END
      FROM events
     WHERE type = 5 AND NOT deleted AND p_person_id IN (bride_id, groom_id)
     ORDER BY event_date DESC NULLS LAST, id DESC
     LIMIT 1;
$$;

CREATE FUNCTION get_children_persons(p_person_id integer) RETURNS SETOF persons LANGUAGE sql AS $$
    SELECT * FROM persons
     WHERE id IN (SELECT relative_id FROM v_relations WHERE person_id = p_person_id AND relation_type = 'child');
$$;

CREATE VIEW v_other_relatives AS
SELECT r.person_id AS main_person_id, r.relation_type, p.*
  FROM v_relations r JOIN persons p ON p.id = r.relative_id
 WHERE r.relation_type IN ('godparent', 'godchild');

-- The relatives up to the given number of steps away.
CREATE FUNCTION f_search_person_relatives(p_person_id integer, p_level integer) RETURNS SETOF persons LANGUAGE sql AS $$
    WITH RECURSIVE relatives (id, level) AS (
        SELECT p_person_id, 0
        UNION
        SELECT r.relative_id, relatives.level + 1
          FROM relatives JOIN v_relations r ON r.person_id = relatives.id
         WHERE relatives.level < p_level
    )
    SELECT * FROM persons WHERE id IN (SELECT id FROM relatives) AND id <> p_person_id AND NOT deleted;
$$;

-- The active addresses of a person's relatives.
CREATE VIEW v_relatives_addresses AS
SELECT r.person_id, a.*
  FROM v_relations r CROSS JOIN LATERAL get_person_address(r.relative_id) a
 WHERE a.id IS NOT NULL;

-- A person's events: church events as the person, the bride or the groom, and donations (type 2).
CREATE VIEW v_all_events AS
SELECT e.id, e.state, e.type, e.event_date, e.event_date_fuzzy_end, x.person_id, e.congregation_id
  FROM events e CROSS JOIN LATERAL (VALUES (e.person_id), (e.bride_id), (e.groom_id)) x (person_id)
 WHERE NOT e.deleted AND x.person_id IS NOT NULL
UNION ALL
SELECT id, NULL, 2, donation_date, NULL, person_id, congregation_id FROM donations WHERE person_id IS NOT NULL;

-- The same with the congregation's name; time_type 1 where the date is fuzzy, 0 where it is exact.
CREATE VIEW v_all_person_history AS
SELECT e.person_id, e.type AS event_type, CASE WHEN e.event_date_fuzzy_end IS NULL THEN 0 ELSE 1 END AS time_type,
       e.event_date, c.name AS target_name
  FROM v_all_events e LEFT JOIN congregations c ON c.id = e.congregation_id
 ORDER BY e.event_date;

-- Person search

-- A full member in a year has a donation of a member fee type dated in that year.
CREATE FUNCTION is_full_member(p_person_id integer, p_year integer) RETURNS boolean LANGUAGE sql AS $$
    SELECT EXISTS (SELECT 1 FROM donations d JOIN donation_types t ON t.id = d.type_id AND t.is_mbs_donation
                    WHERE d.person_id = p_person_id AND date_part('year', d.donation_date) = p_year);
$$;

-- Keeps the ids of the persons the criteria match in the temporary table person_search, which
-- f_search_person_test then reads. The criteria: last and first name, code, congregation, full member
-- last year and this year, age range, birthday from (day, month) to (day, month), city and postcode of
-- the active address, comment, sex, attribute ids the person has and has not (lists separated by
-- commas), donation group, amount range, date range and type, death date range, event type and date
-- range. A null criterion filters nothing.
CREATE FUNCTION prepare_person_search(text, text, text, integer, boolean, boolean, integer, integer, integer,
        integer, integer, integer, text, text, text, integer, text, text, integer, real, real, date, date,
        integer, date, date, integer, date, date) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    CREATE TEMP TABLE IF NOT EXISTS person_search (id integer);
    DELETE FROM person_search;
    INSERT INTO person_search
    SELECT p.id
      FROM v_my_persons p
     WHERE name_matches(p.lastname, p.firstname, NULL, $1, $2, NULL)
       AND ($3 IS NULL OR p.code LIKE $3)
       AND ($4 IS NULL OR p.congregation_id = $4)
       AND ($5 IS NULL OR is_full_member(p.id, date_part('year', current_date)::integer - 1))
       AND ($6 IS NULL OR is_full_member(p.id, date_part('year', current_date)::integer))
       AND ($7 IS NULL OR date_part('year', age(p.birthdate)) >= $7)
       AND ($8 IS NULL OR date_part('year', age(p.birthdate)) <= $8)
       AND ($10 IS NULL OR (date_part('month', p.birthdate), date_part('day', p.birthdate)) >= ($10, coalesce($9, 1)))
       AND ($12 IS NULL OR (date_part('month', p.birthdate), date_part('day', p.birthdate)) <= ($12, coalesce($11, 31)))
       AND (ROW($13, $14) IS NULL
            OR EXISTS (SELECT 1 FROM get_person_address(p.id) a
                        WHERE ($13 IS NULL OR a.city ILIKE $13) AND ($14 IS NULL OR a.postcode = $14)))
       AND ($15 IS NULL OR p.comment ILIKE '%' || $15 || '%')
       AND ($16 IS NULL OR p.sex = $16)
       AND ($17 IS NULL
            OR NOT EXISTS (SELECT 1 FROM unnest(string_to_array($17, ',')::integer[]) a (id)
                            WHERE a.id NOT IN (SELECT attribute_id FROM person_attributes WHERE person_id = p.id)))
       AND ($18 IS NULL
            OR NOT EXISTS (SELECT 1 FROM person_attributes pa
                            WHERE pa.person_id = p.id AND pa.attribute_id = ANY (string_to_array($18, ',')::integer[])))
       AND (ROW($19, $20, $21, $22, $23, $24) IS NULL
            OR EXISTS (SELECT 1 FROM donations d
                        WHERE d.person_id = p.id AND ($19 IS NULL OR d.group_id = $19)
                          AND ($20 IS NULL OR d.amount::real >= $20) AND ($21 IS NULL OR d.amount::real <= $21)
                          AND ($22 IS NULL OR d.donation_date >= $22) AND ($23 IS NULL OR d.donation_date <= $23)
                          AND ($24 IS NULL OR d.type_id = $24)))
       AND ($25 IS NULL OR p.deathdate >= $25)
       AND ($26 IS NULL OR p.deathdate <= $26)
       AND (ROW($27, $28, $29) IS NULL
            OR EXISTS (SELECT 1 FROM v_all_events e
                        WHERE e.person_id = p.id AND ($27 IS NULL OR e.type = $27)
                          AND ($28 IS NULL OR e.event_date >= $28) AND ($29 IS NULL OR e.event_date <= $29)));
END $$;

-- The persons prepare_person_search found for the same criteria.
CREATE FUNCTION f_search_person_test(text, text, text, integer, boolean, boolean, integer, integer, integer,
        integer, integer, integer, text, text, text, integer, text, text, integer, real, real, date, date,
        integer, date, date, integer, date, date) RETURNS SETOF persons
        LANGUAGE plpgsql AS $$
BEGIN
    RETURN QUERY SELECT p.* FROM persons p WHERE p.id IN (SELECT id FROM person_search);
END $$;

-- Users log in as roles of their own and read and write through the views and functions above.
GRANT ALL ON ALL TABLES IN SCHEMA public TO PUBLIC;
GRANT ALL ON ALL SEQUENCES IN SCHEMA public TO PUBLIC;
