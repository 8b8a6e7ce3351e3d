/*
 * Records the x arrays of the inherited horizontal compaction passes in four slots. When
 * coordinates are balanced, it places every node at the x of the recorded array whose drawing is
 * narrowest, keeping its y. All four slots must be filled before balanceCoordinates runs, and that
 * method then empties them for the next layout.
 */
package layout.hierarchic;

import app.layout.Graph;
import app.graph.NodeCursor;
import app.graph.Path;

/**
 * Keeps the narrowest of CoordinateAssigner's four alignments instead of balancing them.
 */
public class CompactPositioner extends CoordinateAssigner
{
  private double[][] alignments=new double[4][];
  private int count;
  protected void compactHorizontally(Graph g,double[] xCoord,Path[] nodeSequence)
  {
    super.compactHorizontally(g,xCoord,nodeSequence);
    // The arrays are read in balanceCoordinates, after the mirrored passes were negated back.
    alignments[count++%4]=xCoord;
  }
  protected void balanceCoordinates(Graph g)
  {
    double[] best=null;
    double bestWidth=Double.MAX_VALUE;
    for(int k=0;k<4;k++)
    {
      double min=Double.MAX_VALUE;
      double max=-Double.MAX_VALUE;
      for(NodeCursor nc=g.nodes();nc.ok();nc.next())
      {
        double x=alignments[k][nc.node().index()];
        min=Math.min(min,x-g.getWidth(nc.node())/2);
        max=Math.max(max,x+g.getWidth(nc.node())/2);
      }
      // The strict comparison keeps the earlier alignment on a tie. For example, widths 90, 80,
      // 80, 100 select slot 1.
      if(max-min<bestWidth)
      {
        bestWidth=max-min;
        best=alignments[k];
      }
    }
    for(NodeCursor nc=g.nodes();nc.ok();nc.next())
      g.setCenter(nc.node(),best[nc.node().index()],g.getCenterY(nc.node()));
    java.util.Arrays.fill(alignments,null);
    count=0;
  }
}
