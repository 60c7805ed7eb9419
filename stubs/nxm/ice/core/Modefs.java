// Stand-in for the host framework's Modefs (the framework cannot be had): an empty marker.
package nxm.ice.core;

public interface Modefs { }
