// Stand-in for ExcellentEconomy's API service (stubs/): the asynchronous calls ExcellentEconomyProvider
// makes by reflection; operation results carry success().
package su.nightexpress.excellenteconomy.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface ExcellentEconomyAPI {
    boolean canPerformOperations();
    boolean hasCurrency(String currency);
    CompletableFuture<Double> getBalanceAsync(UUID player, String currency);
    CompletableFuture<Result> withdrawAsync(UUID player, String currency, double amount);
    CompletableFuture<Result> depositAsync(UUID player, String currency, double amount);

    record Result(boolean success) {}
}
