-- NPC bindings. Runs once, when the stored version is below 7.

-- Positional insert: uuid, npc_id, menu, actor, created_at.
CREATE TABLE IF NOT EXISTS bank_npcs(
    uuid TEXT PRIMARY KEY,
    npc_id INTEGER NOT NULL,
    menu TEXT NOT NULL,
    actor TEXT,
    created_at INTEGER NOT NULL
);
