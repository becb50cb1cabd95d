-- Business settlement orders. Runs once, when the stored version is below 10.

-- Positional insert with 19 columns in this order. escrow may name a merchant pool that
-- does not exist yet, so there is no foreign key.
CREATE TABLE IF NOT EXISTS business_settlements(
    id TEXT PRIMARY KEY,
    actor TEXT NOT NULL,
    business TEXT NOT NULL,
    source_business TEXT,
    source_account TEXT,
    recipient TEXT NOT NULL,
    escrow TEXT NOT NULL,
    card TEXT,
    mode TEXT NOT NULL,
    amount TEXT NOT NULL,
    tax TEXT NOT NULL,
    tax_account TEXT NOT NULL,
    description TEXT NOT NULL,
    fingerprint TEXT NOT NULL,
    capture_tx TEXT NOT NULL,
    refund_tx TEXT NOT NULL,
    state TEXT NOT NULL,
    currency TEXT NOT NULL,
    created_at INTEGER NOT NULL
);
