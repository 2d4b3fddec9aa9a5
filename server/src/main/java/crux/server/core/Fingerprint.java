package crux.server.core;

import crux.server.CruxServerCore;

import java.util.LinkedHashSet;
import java.util.Set;

/** "kind:name" codes of what changes world generation on this server, for the client to check. */
public final class Fingerprint {
    private final Set<String> codes = new LinkedHashSet<>();

    public Fingerprint code(String code) { codes.add(code); return this; }

    /** the codes as a JSON array */
    public String json() {
        StringBuilder sb = new StringBuilder("[");
        for (String c : codes) {
            if (sb.length() > 1) sb.append(',');
            sb.append(CruxServerCore.quote(c));
        }
        return sb.append(']').toString();
    }

    public String codeIds() { return String.join(",", codes); }
}
