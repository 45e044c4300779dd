package com.f5.rest.common;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TMParsedStats represents a set of stats processed from their raw nested form into tables of simple values and list values. Rows
 * whose key starts with {@link #TABLE_MARKER} are flattened into lists of leaf values.
 */
public class TMParsedStats {

  /** A list of the tables that are actually in the stat */
  public List<TMStatTable> tables = new ArrayList<TMStatTable>();

  /** String constants for JSON */
  public static final String DESCRIPTION = "description";
  public static final String ENTRIES = "entries";
  public static final String NESTED_STATS = "nestedStats";

  /**
   * This is the identifier for a row in a stats table.
   * TODO: Make this private and force an import/export interface!
   */
  public static final String TABLE_MARKER = "https://localhost";

  /**
   * Build a stats object from some parsed JSON. Entries under the table marker are collected into lists of their leaf values.
   */
  public static TMParsedStats fromJson(JsonObject raw) {
    // Maps the raw JSON onto RestWorkerStats through RestOperation's typed-body conversion.
    RestWorkerStats parsed = RestOperation.create().setParsedBody(raw).getTypedBody(RestWorkerStats.class);
    TMParsedStats out = new TMParsedStats();
    out.tables = new ArrayList<TMStatTable>();

    // A body without entries yields an object with no tables.
    if (parsed.entries == null) {
      return out;
    }

    for (Map.Entry<String, Stat> entry : parsed.entries.entrySet()) {
      String key = entry.getKey();
      Stat stat = entry.getValue();

      // Top-level entries without nested entries produce no table.
      if (stat.nestedStats == null || stat.nestedStats.entries == null) {
        continue;
      }

      TMStatTable table = new TMStatTable();
      table.name = key;
      // listValues is not assigned here; putAll below needs TMStatTable to provide a non-null map.
      table.simpleValues = new HashMap<String, String>();

      for (Map.Entry<String, Stat> nestedEntry : stat.nestedStats.entries.entrySet()) {
        String leftCell = nestedEntry.getKey();

        if (leftCell.startsWith(TABLE_MARKER)) {
          // Go out until you get a list of strings
          Map<String, List<String>> list = new HashMap<String, List<String>>();
          collectAllLeafs(nestedEntry.getValue(), list);
          // Each marker row starts with a fresh map, whose lists are appended to the table's
          // lists for the same leaf key.
          for (Map.Entry<String, List<String>> leaf : list.entrySet()) {
            if (!table.listValues.containsKey(leaf.getKey())) {
              table.listValues.put(leaf.getKey(), new ArrayList<String>());
            }
            table.listValues.get(leaf.getKey()).addAll(leaf.getValue());
          }
        } else {
          // The description may be null when the entry carries none.
          table.simpleValues.put(leftCell, nestedEntry.getValue().description);
        }
      }

      out.tables.add(table);
    }

    return out;
  }

  /**
   * Descends through marker keys and appends the description of every other key to the list of
   * that key. Example: rows /0 {x: "a"} and /1 {x: "b"} give x -> ["a", "b"], ordered by the map's
   * iteration order.
   */
  public static void collectAllLeafs(Stat stat, Map<String, List<String>> list) {
    if (stat.nestedStats == null || stat.nestedStats.entries == null) {
      return;
    }

    for (Map.Entry<String, Stat> entry : stat.nestedStats.entries.entrySet()) {
      String leftCell = entry.getKey();
      if (leftCell.startsWith(TABLE_MARKER)) {
        collectAllLeafs(entry.getValue(), list);
      } else {
        if (!list.containsKey(leftCell)) {
          list.put(leftCell, new ArrayList<String>());
        }

        list.get(leftCell).add(entry.getValue().description);
      }
    }
  }

  /**
   * Output a JSON view of the expanded result.
   */
  public JsonObject toJson() {
    JsonObject out = new JsonObject();
    JsonObject entries = new JsonObject();
    out.add(ENTRIES, entries);

    for (TMStatTable table : tables) {
      JsonObject jsonTable = new JsonObject();
      JsonObject nestedStats = new JsonObject();
      JsonObject nestedStatEntries = new JsonObject();

      entries.add(table.name, jsonTable);
      jsonTable.add(NESTED_STATS, nestedStats);
      nestedStats.add(ENTRIES, nestedStatEntries);

      // Each simple value becomes {key: {description: value}}.
      for (Map.Entry<String, String> simpleValue : table.simpleValues.entrySet()) {
        JsonObject description = new JsonObject();
        nestedStatEntries.add(simpleValue.getKey(), description);
        description.addProperty(DESCRIPTION, simpleValue.getValue());
      }

      for (Map.Entry<String, List<String>> listValue : table.listValues.entrySet()) {
        JsonObject innerTable = new JsonObject();
        JsonObject innerStats = new JsonObject();
        JsonObject innerStatEntries = new JsonObject();

        // TODO: Load from some table iterator variable under a more scoped and sane conditions.
        nestedStatEntries.add(TABLE_MARKER + "/foo/" + listValue.getKey(), innerTable);
        innerTable.add(NESTED_STATS, innerStats);
        innerStats.add(ENTRIES, innerStatEntries);

        int counter = 0;

        for (String listElement : listValue.getValue()) {
          JsonObject doubleInnerTable = new JsonObject();
          JsonObject doubleInnerStats = new JsonObject();
          JsonObject doubleInnerStatEntries = new JsonObject();

          innerStatEntries.add(TABLE_MARKER + "/foo" + "/" + counter++, doubleInnerTable);
          doubleInnerTable.add(NESTED_STATS, doubleInnerStats);
          doubleInnerStats.add(ENTRIES, doubleInnerStatEntries);

          JsonObject listValueJson = new JsonObject();
          listValueJson.addProperty(DESCRIPTION, listElement);

          doubleInnerStatEntries.add(listValue.getKey(), listValueJson);
        }
      }
    }

    return out;
  }
}
