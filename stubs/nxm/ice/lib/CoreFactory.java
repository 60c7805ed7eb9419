// Stand-in for the host framework's CoreFactory (the framework cannot be had): the base of every
// core factory, holding the empty TypeDef that a core's state records extend.
package nxm.ice.lib;

public class CoreFactory
{
  public static class TypeDef { }
}
