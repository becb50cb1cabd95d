-- Core banking tables. This file runs on every start, so it holds only CREATE ... IF NOT EXISTS.
-- The accounts table and idx_personal_type are created inline by SQLiteStorage.initialize.
-- Money is TEXT, times are INTEGER milliseconds.

CREATE TABLE IF NOT EXISTS players(
    uuid TEXT PRIMARY KEY,
    name TEXT NOT NULL,
    selected TEXT NOT NULL DEFAULT 'CHECKING'
);

CREATE TABLE IF NOT EXISTS transactions(
    id TEXT PRIMARY KEY,
    actor TEXT NOT NULL,
    type TEXT NOT NULL,
    source TEXT NOT NULL,
    destination TEXT,
    amount TEXT NOT NULL,
    state TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    provider TEXT NOT NULL,
    phase TEXT NOT NULL,
    source_before TEXT NOT NULL,
    destination_before TEXT,
    wallet_before TEXT,
    detail TEXT NOT NULL DEFAULT ''
);

CREATE INDEX IF NOT EXISTS idx_transactions_state ON transactions(state);

CREATE INDEX IF NOT EXISTS idx_transactions_source ON transactions(source);

CREATE INDEX IF NOT EXISTS idx_transactions_destination ON transactions(destination);

CREATE TABLE IF NOT EXISTS admin_audit(
    id INTEGER PRIMARY KEY,
    admin TEXT,
    action TEXT NOT NULL,
    created_at INTEGER NOT NULL
);

-- Filled positionally with SELECT id,status FROM accounts: exactly two columns.
CREATE TABLE IF NOT EXISTS recovery_locks(
    account TEXT PRIMARY KEY,
    prior_status TEXT NOT NULL
);
