// Stand-in for the host framework's CoreNative (the framework cannot be had): the base of the
// CPU, ICE and VHS flavours, whose code is a native library or a hardware card that does not
// exist here. Only the JVM flavours run.
package nxm.ice.lib;

public class CoreNative
{
  public void setFlow(int flow) { }
}
