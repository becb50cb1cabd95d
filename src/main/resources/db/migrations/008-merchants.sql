-- Merchant card orders. Runs once, when the stored version is below 8.
-- The merchant pool accounts are rows in accounts.

-- Positional insert with 12 columns in this order.
CREATE TABLE IF NOT EXISTS merchant_orders(
    id TEXT PRIMARY KEY,
    merchant TEXT NOT NULL,
    actor TEXT NOT NULL,
    card TEXT NOT NULL,
    account TEXT NOT NULL,
    amount TEXT NOT NULL,
    direction TEXT NOT NULL,
    description TEXT NOT NULL,
    usage_day TEXT NOT NULL,
    state TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    updated_at INTEGER NOT NULL
);
