/*
 * Loads a settings file of key/value lines into memory, skipping lines that start with "#". Keys
 * ending in "_default" go into a static defaults map, with the suffix removed and "ip" renamed
 * "IP"; all other keys go into the per-instance map. getOrDefault reads the same two maps. The
 * static cols and transform tables pair column names with Validation checks and normalisers.
 */
package com.obvivia.util;

import com.util.Validation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Settings {
    /**
     * Plain keys from this file; a repeated key keeps its last value.
     */
    private final Map<String, String> map = new HashMap<>();
    public static final Map<String, Function<String, Boolean>> cols = Map.of(
            "IP", Validation::isIP,
            "port", Validation::isPort,
            "description", Validation::isString,
            "password", Validation::isPassword,
            "delivery", Validation::isBoolean,
            "callback", Validation::isBoolean,
            "phone1", Validation::isPhone,
            "phone2", Validation::isPhone
    );
    public static final Map<String, Function<String, String>> transform = Map.of(
            "phone1", Validation::transformPhone,
            "phone2", Validation::transformPhone,
            "description", Validation::transformDescription,
            "delivery", Validation::transformBoolean,
            "callback", Validation::transformBoolean
    );
    public static final List<String> historyCols = new ArrayList<>(List.of("phone1", "phone2"));
    /**
     * Shared by every instance and seeded with phone1 and phone2, so each file loaded adds to or
     * overwrites the defaults seen by all instances.
     */
    private static final Map<String, String> defaults = new HashMap<>(Map.of(
            "phone1", "",
            "phone2", ""
    ));

    public Settings(File file) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue; // Пропускаем комментарии
                }

                // Splits at the first run of characters other than word characters, dots and "[",
                // keeping the rest whole: "port = 80 81" gives "port" and "80 81". Lines with no
                // separator are ignored.
                String[] kv = line.split("[^\\w\\.\\[]+", 2);
                if (kv.length >= 2) {
                    if (kv[0].endsWith("_default")) {
                        defaults.put(kv[0].substring(0, kv[0].length() - 8).replaceAll("^ip$", "IP").
                                replaceAll("^port$", "port"), kv[1]);
                    } else {
                        map.put(kv[0], kv[1]);
                    }
                }
            }
            System.out.println("Map: " + map);
            System.out.println(defaults);
        } catch (IOException e) {
            System.out.println("Файл " + file.getName() + " недоступен: " + e.getMessage());
        }
    }

    public String getOrDefault(String key, String _default) {
        // Removes the same suffix but does not rename "ip", so callers must ask for "IP_default".
        if (key.endsWith("_default")) {
            return defaults.getOrDefault(key.substring(0, key.length() - 8), _default);
        }
        return map.getOrDefault(key, _default);
    }

    /**
     * True for keys that have a default, which always includes phone1 and phone2.
     */
    public boolean isMustParameter(String key) {
        return defaults.containsKey(key);
    }
}
