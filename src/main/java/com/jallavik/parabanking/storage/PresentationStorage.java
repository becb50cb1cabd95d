/*
 * Persists which NPC, by UUID, opens which bank menu, in the bank_npcs table. bindings loads the
 * whole mapping, while bind and unbind each change one row and write an audit entry in the same
 * bank.sql callback.
 */
package com.jallavik.parabanking.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class PresentationStorage {
    private final SQLiteStorage store;

    public PresentationStorage(SQLiteStorage store) {
        this.store = store;
    }

    /**
     * Reads every row into a new HashMap keyed by UUID; a stored uuid that is not a valid UUID
     * string makes UUID.fromString throw and fails the whole future.
     */
    public CompletableFuture<Map<UUID, String>> bindings() {
        return store.sql(c -> {
            Map<UUID, String> result = new HashMap<>();
            try (Statement s = c.createStatement();
                 ResultSet r = s.executeQuery("SELECT uuid,menu FROM bank_npcs")) {
                while (r.next()) result.put(UUID.fromString(r.getString(1)), r.getString(2));
            }
            return result;
        });
    }

    public CompletableFuture<Void> bind(UUID uuid, int id, String menu, String actor) {
        return store.sql(c -> {
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO bank_npcs VALUES(?,?,?,?,?)")) {
                p.setString(1, uuid.toString());
                p.setInt(2, id);
                p.setString(3, menu);
                p.setString(4, actor);
                p.setLong(5, System.currentTimeMillis());
                p.executeUpdate();
            }
            // The audit runs after the insert, so a failed insert writes no audit entry.
            store.audit(c, actor, "Bind NPC " + uuid + " menu=" + menu);
            return null;
        });
    }

    public CompletableFuture<Void> unbind(UUID uuid, String actor) {
        return store.sql(c -> {
            try (PreparedStatement p = c.prepareStatement("DELETE FROM bank_npcs WHERE uuid=?")) {
                p.setString(1, uuid.toString());
                p.executeUpdate();
            }
            // The audit is written even when no row matched the uuid.
            store.audit(c, actor, "Unbind NPC " + uuid);
            return null;
        });
    }
}
