// Stand-in for Ogury's SDK (no registry serves it): which TCF version the choice manager is set up for.
package com.ogury.cm;

public class OguryCmConfig {
    final int tcfVersion;

    public OguryCmConfig() {
        this(2);
    }

    public OguryCmConfig(int tcfVersion) {
        this.tcfVersion = tcfVersion;
    }
}
