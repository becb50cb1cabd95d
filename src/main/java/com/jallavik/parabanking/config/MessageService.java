package com.jallavik.parabanking.config;

import com.jallavik.parabanking.compat.NativeCompatibility;
import com.jallavik.parabanking.compat.RichText;
import com.jallavik.parabanking.util.Data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {
  private final JavaPlugin plugin;
  private YamlConfiguration yaml;
  private Object mini;
  private Object emptyResolvers;
  private Class<?> componentType;
  private Method deserialize;
  private Method escape;
  private static final Map<String, String> CODES = Data.map(
      "black", "0", "dark_blue", "1", "dark_green", "2", "dark_aqua", "3",
      "dark_red", "4", "dark_purple", "5", "gold", "6", "gray", "7",
      "dark_gray", "8", "blue", "9", "green", "a", "aqua", "b", "red", "c",
      "light_purple", "d", "yellow", "e", "white", "f", "bold", "l",
      "italic", "o", "underlined", "n", "strikethrough", "m", "obfuscated",
      "k", "reset", "r");

  public MessageService(JavaPlugin plugin) {
    this.plugin = plugin;
    try {
      Class<?> miniClass = Class.forName("net.kyori.adventure.text.minimessage.MiniMessage");
      mini = miniClass.getMethod("miniMessage").invoke(null);
      emptyResolvers = Array.newInstance(Class.forName("net.kyori.adventure.text.minimessage.tag.resolver.TagResolver"), 0);
      deserialize = miniClass.getMethod("deserialize", String.class, emptyResolvers.getClass());
      escape = miniClass.getMethod("escapeTags", String.class);
      componentType = Class.forName("net.kyori.adventure.text.Component");
    } catch (ReflectiveOperationException | LinkageError absent) {
      mini = null;
      plugin.getLogger().info("Using legacy Bukkit text renderer (native Adventure is unavailable)");
    }
    reload();
  }

  public void reload() {
    File file = new File(plugin.getDataFolder(), "messages.yml");
    if (!file.exists())
      plugin.saveResource("messages.yml", false);
    yaml = YamlConfiguration.loadConfiguration(file);
    try (InputStream input = plugin.getResource("messages.yml")) {
      if (input != null)
        yaml.setDefaults(YamlConfiguration.loadConfiguration(
            new InputStreamReader(input, StandardCharsets.UTF_8)));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public RichText component(String key, Map<String, String> vars) {
    return render(yaml.getString(key, "<red>Missing message: " + key + "</red>"), vars);
  }

  public RichText render(String raw, Map<String, String> vars) {
    String nativeRaw = raw;
    String legacyRaw = raw;
    for (Map.Entry<String, String> entry : vars.entrySet()) {
      String value = entry.getValue();
      // Keep the legacy fallback aligned with MiniMessage's non-interpretive parsing:
      // input containing section signs or ampersands must never become a color/style chain.
      String safe = value.replace("<", "\u0001").replace(">", "\u0002").replace("&", "\u0003").replace("§", "");
      legacyRaw = legacyRaw.replace("{" + entry.getKey() + "}", safe);
      if (mini != null) {
        try {
          nativeRaw = nativeRaw.replace("{" + entry.getKey() + "}", (String) escape.invoke(mini, value));
        } catch (ReflectiveOperationException e) {
          nativeRaw = nativeRaw.replace("{" + entry.getKey() + "}", safe);
        }
      }
    }
    Object nativeComponent = null;
    if (mini != null) {
      try {
        nativeComponent = deserialize.invoke(mini, nativeRaw, emptyResolvers);
      } catch (ReflectiveOperationException e) {
        plugin.getLogger().warning("Invalid MiniMessage presentation; using legacy fallback");
      }
    }
    return new RichText(legacy(legacyRaw), nativeComponent, componentType);
  }

  private String legacy(String raw) {
    raw = raw.replace("<newline>", "\n").replace("<br>", "\n");
    Matcher matcher = Pattern.compile("<(/?)([a-z_]+)>").matcher(raw);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String code = CODES.get(matcher.group(2));
      matcher.appendReplacement(result, Matcher.quoteReplacement(code == null
          ? matcher.group()
          : "§" + (matcher.group(1).isEmpty() ? code : "r")));
    }
    matcher.appendTail(result);
    return ChatColor.translateAlternateColorCodes('&', result.toString())
        .replace('\u0001', '<').replace('\u0002', '>').replace('\u0003', '&');
  }

  public void send(CommandSender sender, String key) {
    send(sender, key, Data.map());
  }

  public void send(CommandSender sender, String key, Map<String, String> vars) {
    NativeCompatibility.send(sender, render(
        yaml.getString("prefix", "") + yaml.getString(key, "<red>Missing message: " + key + "</red>"),
        vars));
  }

  public void error(CommandSender sender, Throwable error) {
    Throwable root = error;
    while (root.getCause() != null)
      root = root.getCause();
    String key = root.getMessage();
    if (key == null || !yaml.contains(key)) {
      key = "storage-error";
      plugin.getLogger().warning("Bank operation failed: " + root);
    }
    send(sender, key, Data.map("type", "selected"));
  }
}
