/*
 * Stand-in for the production test bench: the devices on it, keyed by MAC, read from every JSON
 * file in the folder named by system property "bench.dir" (default stubs/data/bench). Each file
 * holds a JSON array of devices whose members are BenchDevice's fields, e.g.
 * {"mac": "C0:00:00:00:01:01", "name": "PL-01", "kind": "carport", "key": "...", "type": "70", ...}.
 */
package standin.bench;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Bench {
    private static Map<String, BenchDevice> devices;

    private Bench() {
    }

    /** The device with this MAC (any case), or null when none is on the bench. */
    public static synchronized BenchDevice find(String mac) {
        return mac == null ? null : load().get(mac.trim().toUpperCase(Locale.ROOT));
    }

    public static synchronized Collection<BenchDevice> all() {
        return new ArrayList<>(load().values());
    }

    /** Reads the files again: every device gets back the state its file gives it. */
    public static synchronized void reload() {
        devices = null;
        load();
    }

    private static Map<String, BenchDevice> load() {
        if (devices != null) return devices;
        Map<String, BenchDevice> found = new LinkedHashMap<>();
        File dir = new File(System.getProperty("bench.dir", "stubs/data/bench"));
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return devices = found;
        Arrays.sort(files);
        Gson gson = new Gson();
        for (File f : files) {
            try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
                for (BenchDevice d : gson.fromJson(r, BenchDevice[].class)) {
                    d.mac = d.mac.toUpperCase(Locale.ROOT);
                    if (found.put(d.mac, d) != null) throw new IllegalStateException("MAC twice on the bench: " + d.mac);
                }
            } catch (IOException e) {
                throw new IllegalStateException("bench file " + f, e);
            }
        }
        return devices = found;
    }
}
