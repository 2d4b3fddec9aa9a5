// Stand-in for the server's API (Folia): not the real server; only the class a plug-in looks for to know it runs on Folia. See README "The stand-in host".
package io.papermc.paper.threadedregions;

/** Folia's region-threaded server; on the class path, the stand-in plays Folia. */
public final class RegionizedServer {
    private RegionizedServer() {}
}
