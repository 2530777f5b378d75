/*
 * Supplies empty hooks for update and probe events; every method returns without any effect.
 */
package rice.pastry.AML;

public class RaterModule 
{
  public void onUpdate()
  {
    return;
  }
  
  public void onProbe()
  {
    return;
  }

  public void onProbeForLocalAggregate(VirtualNodeID virtNH)
  {
    return;
  }

  public void onProbeForAncestorAggregate(VirtualNodeID virtNH, int level)
  {
    return;
  }
  
}
