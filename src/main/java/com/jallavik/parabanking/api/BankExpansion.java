/*
 * Serves ParaBanking placeholders to PlaceholderAPI under the parabanking identifier. Each request
 * is answered from ApiService's cached snapshots, not by loading accounts.
 */
package com.jallavik.parabanking.api;

import com.jallavik.parabanking.ParaBankingPlugin;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class BankExpansion extends PlaceholderExpansion {
    private final ParaBankingPlugin plugin; private final ApiService service;
    public BankExpansion(ParaBankingPlugin plugin, ApiService service){this.plugin=plugin;this.service=service;}
    public String getIdentifier(){return "parabanking";}
    public String getAuthor(){return "Example Studio";}
    public String getVersion(){return plugin.getDescription().getVersion();}
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    public boolean persist(){return true;}
    /**
     * Params are lower-cased so keys match regardless of case. A null player still resolves
     * version.
     */
    public String onRequest(OfflinePlayer player,String params){return service.placeholder(player==null?null:player.getUniqueId(),params.toLowerCase(Locale.ROOT));}
}
