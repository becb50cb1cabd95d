-- Business accounts and their members. Runs once, when the stored version is below 4.

-- Positional insert: account, slug.
CREATE TABLE IF NOT EXISTS businesses(
    account TEXT PRIMARY KEY,
    slug TEXT NOT NULL
);

-- Positional insert: account, member, role, daily_limit. ON CONFLICT(account,member) needs the primary key.
CREATE TABLE IF NOT EXISTS business_members(
    account TEXT NOT NULL,
    member TEXT NOT NULL,
    role TEXT NOT NULL,
    daily_limit TEXT NOT NULL,
    PRIMARY KEY(account, member)
);
