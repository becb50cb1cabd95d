-- Scheduled payments and player notices. Runs once, when the stored version is below 6.

-- Positional insert with 14 columns in this order.
CREATE TABLE IF NOT EXISTS schedules(
    id TEXT PRIMARY KEY,
    owner TEXT NOT NULL,
    source TEXT NOT NULL,
    destination TEXT NOT NULL,
    kind TEXT NOT NULL,
    amount TEXT NOT NULL,
    interval_ms INTEGER NOT NULL,
    next_at INTEGER NOT NULL,
    remaining INTEGER NOT NULL,
    state TEXT NOT NULL,
    failures INTEGER NOT NULL,
    last_error TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    initial_count INTEGER NOT NULL
);

-- INSERT OR IGNORE on the derived id keeps notices idempotent.
CREATE TABLE IF NOT EXISTS notices(
    id TEXT PRIMARY KEY,
    owner TEXT NOT NULL,
    message TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    acknowledged INTEGER NOT NULL DEFAULT 0
);
