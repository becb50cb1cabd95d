-- Links from a commerce business to its bank account. Runs once, when the stored version is below 9.

-- Positional insert with 10 columns in this order. One link per business and per account.
CREATE TABLE IF NOT EXISTS commerce_business_links(
    migration TEXT PRIMARY KEY,
    commerce_business TEXT NOT NULL UNIQUE,
    account TEXT NOT NULL UNIQUE,
    fingerprint TEXT NOT NULL,
    opening_balance TEXT NOT NULL,
    members TEXT NOT NULL,
    state TEXT NOT NULL,
    administrator TEXT,
    reason TEXT,
    created_at INTEGER NOT NULL
);
