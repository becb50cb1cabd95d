-- Loans, savings interest and the journal fingerprints. Runs once, when the stored version is below 5.

CREATE TABLE IF NOT EXISTS loans(
    id TEXT PRIMARY KEY,
    borrower TEXT NOT NULL,
    account TEXT NOT NULL,
    principal TEXT NOT NULL,
    rate TEXT NOT NULL,
    total TEXT NOT NULL,
    remaining TEXT NOT NULL,
    installment TEXT NOT NULL,
    status TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    approved_at INTEGER NOT NULL DEFAULT 0,
    interval_ms INTEGER NOT NULL,
    grace_ms INTEGER NOT NULL,
    next_payment INTEGER NOT NULL DEFAULT 0,
    default_at INTEGER NOT NULL DEFAULT 0,
    next_retry INTEGER NOT NULL DEFAULT 0,
    installments INTEGER NOT NULL,
    auto_pay INTEGER NOT NULL DEFAULT 0
);

-- Positional insert: account, next_at. A next_at of 0 means not yet scheduled.
CREATE TABLE IF NOT EXISTS interest_schedule(
    account TEXT PRIMARY KEY,
    next_at INTEGER NOT NULL
);

-- Positional insert: tx, fingerprint, reference. One row per internal journal entry.
CREATE TABLE IF NOT EXISTS financial_operations(
    tx TEXT PRIMARY KEY,
    fingerprint TEXT NOT NULL,
    reference TEXT NOT NULL
);
