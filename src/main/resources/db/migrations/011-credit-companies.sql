-- Credit lines and company shares. Runs once, when the stored version is below 11.

-- Positional insert with 17 columns in this order.
CREATE TABLE IF NOT EXISTS credit_lines(
    card TEXT PRIMARY KEY,
    owner TEXT NOT NULL,
    account TEXT NOT NULL,
    repay_account TEXT NOT NULL,
    credit_limit TEXT NOT NULL,
    principal TEXT NOT NULL,
    interest TEXT NOT NULL,
    rate TEXT NOT NULL,
    minimum_percent TEXT NOT NULL,
    minimum_amount TEXT NOT NULL,
    period_ms INTEGER NOT NULL,
    grace_ms INTEGER NOT NULL,
    next_bill INTEGER NOT NULL,
    due_at INTEGER NOT NULL,
    minimum_due TEXT NOT NULL,
    status TEXT NOT NULL,
    auto_pay INTEGER NOT NULL
);

-- Positional insert: id, card, action, amount, principal and interest after the change, ts, detail.
CREATE TABLE IF NOT EXISTS credit_history(
    id TEXT PRIMARY KEY,
    card TEXT NOT NULL,
    action TEXT NOT NULL,
    amount TEXT NOT NULL,
    principal TEXT NOT NULL,
    interest TEXT NOT NULL,
    ts INTEGER NOT NULL,
    detail TEXT NOT NULL
);

-- Positional insert: card, attempted. ON CONFLICT(card) needs the primary key.
CREATE TABLE IF NOT EXISTS credit_auto_attempts(
    card TEXT PRIMARY KEY,
    attempted INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS companies(
    ticker TEXT PRIMARY KEY,
    business TEXT NOT NULL,
    account TEXT NOT NULL,
    owner TEXT NOT NULL,
    name TEXT NOT NULL,
    currency TEXT NOT NULL,
    approval_id TEXT NOT NULL,
    supply INTEGER NOT NULL,
    state TEXT NOT NULL,
    ipo_price TEXT NOT NULL,
    unsold INTEGER NOT NULL,
    created INTEGER NOT NULL
);

-- Positional insert: owner, account, currency. INSERT OR IGNORE keeps the first currency.
CREATE TABLE IF NOT EXISTS company_cash(
    owner TEXT PRIMARY KEY,
    account TEXT NOT NULL,
    currency TEXT NOT NULL
);

-- Positional insert: ticker, owner, quantity. ON CONFLICT(ticker,owner) needs the primary key.
CREATE TABLE IF NOT EXISTS company_positions(
    ticker TEXT NOT NULL,
    owner TEXT NOT NULL,
    quantity INTEGER NOT NULL,
    PRIMARY KEY(ticker, owner)
);

-- Positional insert with 10 columns in this order.
CREATE TABLE IF NOT EXISTS company_orders(
    id TEXT PRIMARY KEY,
    ticker TEXT NOT NULL,
    actor TEXT NOT NULL,
    side TEXT NOT NULL,
    quantity INTEGER NOT NULL,
    remaining INTEGER NOT NULL,
    price TEXT NOT NULL,
    state TEXT NOT NULL,
    created INTEGER NOT NULL,
    expires INTEGER NOT NULL
);

-- Positional insert with 10 columns in this order.
CREATE TABLE IF NOT EXISTS company_fills(
    id TEXT PRIMARY KEY,
    buy_order TEXT NOT NULL,
    sell_order TEXT NOT NULL,
    ticker TEXT NOT NULL,
    buyer TEXT NOT NULL,
    seller TEXT NOT NULL,
    quantity INTEGER NOT NULL,
    price TEXT NOT NULL,
    total TEXT NOT NULL,
    ts INTEGER NOT NULL
);

-- Positional insert: id, ticker, actor, total, ts.
CREATE TABLE IF NOT EXISTS company_dividends(
    id TEXT PRIMARY KEY,
    ticker TEXT NOT NULL,
    actor TEXT NOT NULL,
    total TEXT NOT NULL,
    ts INTEGER NOT NULL
);

-- Positional insert: id, ticker, actor, quantity, ts.
CREATE TABLE IF NOT EXISTS company_retirements(
    id TEXT PRIMARY KEY,
    ticker TEXT NOT NULL,
    actor TEXT NOT NULL,
    quantity INTEGER NOT NULL,
    ts INTEGER NOT NULL
);

-- Positional insert: id, attempted, error. ON CONFLICT(id) needs the primary key.
CREATE TABLE IF NOT EXISTS company_order_recovery(
    id TEXT PRIMARY KEY,
    attempted INTEGER NOT NULL,
    error TEXT NOT NULL
);

-- Positional insert: id, actor, card, amount, currency. Listed by rowid, so it keeps its rowid.
CREATE TABLE IF NOT EXISTS company_fundings(
    id TEXT PRIMARY KEY,
    actor TEXT NOT NULL,
    card TEXT NOT NULL,
    amount TEXT NOT NULL,
    currency TEXT NOT NULL
);
