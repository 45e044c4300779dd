/*
 * Command-line tool that reads JSON from standard input and prints it pretty-printed by Gson. The
 * parseWholeInput flag, set from the arguments by CommandArgumentParser, chooses between parsing
 * all input as one stream of JSON values and parsing each line on its own. formatJson does the
 * parsing and printing for both modes.
 */
package com.f5.rest.common;

import com.f5.rest.workers.CommandArgumentParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonStreamParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class JsonFormatter {
    Gson gson;
    @CommandArgumentParser.CommandArgument
    public static boolean parseWholeInput = false;

    public static void main(String[] args) throws Throwable {
        CommandArgumentParser.parse(JsonFormatter.class, args);
        JsonFormatter formatter = new JsonFormatter();
        // format either the whole input at once or each line on its own
        if (parseWholeInput) {
            formatter.formatAllStdin();
        } else {
            formatter.formatLineByLineStdin();
        }
    }

    public JsonFormatter() {
        gson = new GsonBuilder().setPrettyPrinting().create();
    }

    private void formatAllStdin() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        JsonStreamParser parser = new JsonStreamParser(reader);

        String json = formatJson(parser);
        // In whole-input mode a single parse error discards all output, including values that
        // parsed before the error.
        if (json == null) {
            System.out.println("Error: invalid JSON, cannot parse\n");
        } else {
            System.out.print(json);
        }
    }

    private void formatLineByLineStdin() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        String line;
        while ((line = reader.readLine()) != null) {
            JsonStreamParser parser = new JsonStreamParser(line);
            String json = formatJson(parser);
            // A line that fails to parse is echoed unchanged, so plain text lines pass through
            // while JSON lines are reformatted.
            if (json == null) {
                System.out.println(line);
                continue;
            }
            System.out.print(json);            
        }
    }

    /**
     * Each top-level value in the stream is printed and followed by a newline, so input like
     * {"a":1} [2] gives two pretty-printed blocks. Any exception returns null instead of partial
     * text.
     */
    public String formatJson(JsonStreamParser parser) {
        StringBuffer jsonOutput = new StringBuffer();
        try {
            while (parser.hasNext()) {
                JsonElement element = parser.next();

                String json = gson.toJson(element);
                jsonOutput.append(json);
                jsonOutput.append('\n');
            }
        } catch (Exception ex) {
            // ignore parsing errors and return null to indicate error state
            return null;
        }
        return jsonOutput.toString();
    }
}
