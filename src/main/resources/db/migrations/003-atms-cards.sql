-- ATMs, cards and the stored transaction policy. Runs once, when the stored version is below 3.

ALTER TABLE accounts ADD COLUMN display_name TEXT NOT NULL DEFAULT '';

CREATE TABLE IF NOT EXISTS transaction_contexts(
    tx TEXT PRIMARY KEY,
    fingerprint TEXT NOT NULL,
    mode TEXT NOT NULL,
    fee TEXT NOT NULL,
    atm TEXT,
    card TEXT,
    admin TEXT NOT NULL DEFAULT '',
    note TEXT NOT NULL DEFAULT '',
    usage_day TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS atms(
    id TEXT PRIMARY KEY,
    name TEXT NOT NULL UNIQUE COLLATE NOCASE,
    world TEXT NOT NULL,
    x INTEGER NOT NULL,
    y INTEGER NOT NULL,
    z INTEGER NOT NULL,
    material TEXT NOT NULL,
    owner TEXT,
    enabled INTEGER NOT NULL,
    require_card INTEGER NOT NULL,
    fee TEXT NOT NULL,
    maximum TEXT NOT NULL,
    uses INTEGER NOT NULL DEFAULT 0,
    fees TEXT NOT NULL DEFAULT '0.00',
    retired INTEGER NOT NULL DEFAULT 0
);

-- Positional insert: id, account, owner, status, spending_limit, created_at.
CREATE TABLE IF NOT EXISTS cards(
    id TEXT PRIMARY KEY,
    account TEXT NOT NULL,
    owner TEXT NOT NULL,
    status TEXT NOT NULL,
    spending_limit TEXT NOT NULL,
    created_at INTEGER NOT NULL
);

-- spent is the day's total. ON CONFLICT(card,day) needs the primary key.
CREATE TABLE IF NOT EXISTS card_usage(
    card TEXT NOT NULL,
    day TEXT NOT NULL,
    spent TEXT NOT NULL,
    PRIMARY KEY(card, day)
);
