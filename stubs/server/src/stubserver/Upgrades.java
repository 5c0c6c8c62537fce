// Stand-in for the upgrade host (https://updates.example/upgrade/{file}, AgsApi.getUpgradeInfo), which cannot be had here.
package stubserver;

import java.util.HashMap;
import java.util.Map;

/**
 * The upgrade host's files, by name: GET upgrade/{file} answers what was registered for that name, an upgrade
 * description or firmware table as its JSON fields, or a package's bytes; an unknown file answers 404.
 */
final class Upgrades {
    private final Map<String, Object> files = new HashMap<>();

    Upgrades(StubServer server) {
        server.route("GET", "upgrade/{}", false, r -> StubServer.found(files.get(r.arg(0)), "upgrade file " + r.arg(0)));
    }

    void add(String file, Object content) { files.put(file, content); }
}
