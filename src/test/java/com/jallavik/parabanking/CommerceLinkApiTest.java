/*
 * Exercises the commerce link API end to end. The first test creates a business account through
 * storage, then a plugin added under the commerce name targets it, prepares a migration with an
 * opening balance and a member list, activates it and reads the business view back. The second
 * test walks the refusals: a plugin under another name, a player without the admin permission,
 * malformed member lists, a retry with different arguments, a wrong fingerprint at activation, and
 * an account changed between prepare and activate. Successful calls return string maps read by
 * key, and failures come back as error strings.
 */
package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallavik.parabanking.api.CommerceLinkApi;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class CommerceLinkApiTest extends ApiTestBase {
    @Test void freshBusinessIsTargetedPreparedActivatedAndViewed() {
        Plugin shop = server.addPlugin("ParagonCommerce");
        CommerceLinkApi api = plugin.commerceLinkApi();
        join("alice");
        // The business starts with 1000.00 in storage, but after prepare the balance check reads
        // the 250.00 opening amount passed to it.
        UUID owner = id("alice"), account = get(plugin.storage().createBusiness(owner, "smithy", 5, new BigDecimal("1000.00"))).account.id();
        UUID business = UUID.randomUUID(), migration = UUID.randomUUID();
        assertEquals(account.toString(), get(api.target(shop, owner, account, owner)).get("account"));
        // Members are comma-separated uuid=ROLE:amount entries: the owner with 0, and bob as
        // MANAGER with 100.00.
        String members = owner + "=OWNER:0," + id("bob") + "=MANAGER:100.00";
        Map<String, String> link = get(api.prepare(shop, owner, migration, business, account, owner, new BigDecimal("250.00"), members, FP, "cutover"));
        assertEquals("PREPARED", link.get("state"));
        assertEquals("250.00", balance(account));
        // Prepare leaves the underlying account LOCKED; after activation, the business view
        // reports the status as ACTIVE.
        assertEquals("LOCKED", sql("SELECT status FROM accounts WHERE id=?", account));
        assertEquals("MANAGER", sql("SELECT role FROM business_members WHERE account=? AND member=?", account, id("bob")));
        assertEquals("ACTIVE", get(api.activate(shop, owner, business, migration, FP)).get("state"));
        Map<String, String> view = get(api.view(shop, business));
        assertEquals("250.00", view.get("balance"));
        assertEquals("ACTIVE", view.get("status"));
        assertEquals(owner.toString(), view.get("owner"));
    }

    @Test void linksNeedCommerceAnAdminAValidSnapshotAndAMatchingRetry() {
        Plugin shop = server.addPlugin("ParagonCommerce"), market = server.addPlugin("StockMarketLite");
        CommerceLinkApi api = plugin.commerceLinkApi();
        join("alice"); join("bob");
        UUID owner = id("alice"), account = get(plugin.storage().createBusiness(owner, "smithy", 5, BigDecimal.TEN)).account.id();
        UUID business = UUID.randomUUID(), migration = UUID.randomUUID();
        BigDecimal opening = new BigDecimal("80.00");
        String members = owner + "=OWNER:0";
        // The plugin added under the other name gets no-permission, even though the account and
        // owner are valid.
        assertEquals("no-permission", error(() -> api.target(market, null, account, owner)));
        server.player("bob").deny("parabanking.admin.business");
        // With bob as the acting player and the admin business permission denied, prepare is
        // refused; the later calls pass a null actor and go through.
        assertEquals("no-permission", error(() -> api.prepare(shop, id("bob"), migration, business, account, owner, opening, members, FP, "x")));
        // Naming bob, who did not create the account, as the target's owner is refused.
        assertTrue(error(() -> api.target(shop, null, account, id("bob"))).startsWith("Target must be"));
        // A member list with no OWNER entry fails the owner/member count check.
        assertEquals("Invalid owner/member count", error(() -> api.prepare(shop, null, migration, business, account, owner, opening, id("bob") + "=MANAGER:1", FP, "x")));
        // A VIEWER entry with a nonzero amount is refused as an invalid limit, although
        // MANAGER:100.00 was accepted in the first test.
        assertEquals("Invalid limit", error(() -> api.prepare(shop, null, migration, business, account, owner, opening, members + "," + id("bob") + "=VIEWER:1", FP, "x")));
        Map<String, String> link = get(api.prepare(shop, null, migration, business, account, owner, opening, members, FP, "cutover"));
        // Repeating prepare with the same arguments and only a different last string returns the
        // same map, so that string is not part of the retry match.
        assertEquals(link, get(api.prepare(shop, null, migration, business, account, owner, opening, members, FP, "retry")));
        // The same migration id with a different opening amount, one instead of 80.00, is a
        // conflict rather than a retry.
        assertEquals("idempotency-conflict", error(() -> api.prepare(shop, null, migration, business, account, owner, BigDecimal.ONE, members, FP, "x")));
        // Once the account is prepared, it can no longer be targeted.
        assertTrue(error(() -> api.target(shop, null, account, owner)).startsWith("Target must be"));
        // Activation with a fingerprint other than the one given at prepare is refused as a
        // conflict.
        assertEquals("idempotency-conflict", error(() -> api.activate(shop, null, business, migration, "cd".repeat(32))));
        // Changes the prepared account's balance from 80.00 to 81.00 directly in the database.
        sql("UPDATE accounts SET balance='81.00' WHERE id=? RETURNING id", account);
        // That one-unit change makes activation refuse and ask for investigation.
        assertEquals("Cutover account changed; hold for investigation", error(() -> api.activate(shop, null, business, migration, FP)));
        // The refused activation leaves the link in PREPARED.
        assertEquals("PREPARED", get(api.view(shop, business)).get("state"));
    }
}
