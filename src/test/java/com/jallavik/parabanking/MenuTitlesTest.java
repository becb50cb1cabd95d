/*
 * Checks that each /bank menu route opens under the title its bundled yml file sets. Each routes
 * row names the route, the yml file under src/main/resources and the title key. The expected title
 * becomes a regex: the literal pieces between placeholders are quoted, and each remaining
 * placeholder becomes .+. That regex must match the first line the stub server reports for alice's
 * menu.
 */
package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

/** Issue 4: every /bank menu route opens its menu under the title its bundled yml file configures. */
class MenuTitlesTest extends BankingTestBase {
    @Test void everyMenuRouteOpensWithItsConfiguredTitle() {
        StubPlayer alice = join("alice");
        String[][] routes = {{"dashboard", "gui", "home"}, {"cards", "build3-gui", "cards"}, {"business", "business-gui", "player-list"},
            {"payments", "payments-gui", "player-list"}, {"loans", "loans-gui", "player-list"}, {"credit", "credit-gui", "player-list"},
            {"admin-accounts", "build3-gui", "admin"}, {"admin-business", "business-gui", "admin-list"}, {"admin-payments", "payments-gui", "staff-list"},
            {"admin-loans", "loans-gui", "admin-list"}, {"admin-credit", "credit-gui", "admin-list"}};
        for (String[] r : routes) {
            String title = YamlConfiguration.loadConfiguration(new File("src/main/resources/" + r[1] + ".yml")).getString("titles." + r[2]);
            // colour tags dropped, {page} is the first page, other placeholders take any value
            String plain = title.replaceAll("<[^>]+>", "").replace("{page}", "1");
            // split with a limit of -1 keeps empty end pieces, so a placeholder at either end of
            // the title still becomes a wildcard.
            Pattern expected = Pattern.compile("Menu \"" + Arrays.stream(plain.split("\\{[^}]+\\}", -1)).map(Pattern::quote).collect(Collectors.joining(".+")) + "\" \\(54 slots\\)");
            // Closes the previous route's menu first, so the await below sees only this route's
            // menu.
            server.call(() -> { alice.closeInventory(); return null; });
            server.dispatch(alice, "/bank menu " + r[0]);
            await(() -> alice.openTop() != null);
            String shown = server.menu("alice").get(0);
            assertTrue(expected.matcher(shown).matches(), r[0] + ": " + shown + " is not " + title);
        }
    }
}
