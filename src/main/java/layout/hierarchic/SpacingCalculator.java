package layout.hierarchic;

import app.layout.Graph;
import app.graph.EdgeVisitor;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;

/**
 * Makes room for the self-loops of a hierarchic layout. prepare hides the loops so the other
 * stages never see them; an EdgeRouter routes them around their nodes. The loops claim space beside
 * their node while the layers are positioned and between the layers afterwards.
 */
class SpacingCalculator
{
  private Graph graph;
  private NodeMap layers;
  private EdgeRouter router;
  private boolean compacting;
  private double spacing;
  private Path[] paths;
  /**
   * dummyEdges and reversed are not needed for loops, which never get dummies or get reversed.
   */
  SpacingCalculator(Graph graph,NodeMap layers,NodeMap dummyEdges,EdgeVisitor reversed)
  {
    // dummyEdges and reversed are not kept.
    this.graph=graph;
    this.layers=layers;
  }
  /**
   * With compacting, a layer gap grows only by what the loops need beyond the free gap there;
   * without it, by the whole loop extents.
   */
  void setCompacting(boolean compacting)
  {
    this.compacting=compacting;
  }
  // distance between loop rings and between loop ends on a side
  void setSpacing(double spacing)
  {
    this.spacing=spacing;
  }
  void prepare()
  {
    // The router is created here, so prepare must run before every other method. setSpacing must
    // come first, as the offset is taken only now.
    router=new EdgeRouter(graph,this);
    router.setOffset(spacing);
    router.hideEdges();
  }
  // Ring loads are known once the loops are sorted onto the node sides.
  void finish()
  {
    if(router.hasEdges()) router.classifyEdges();
  }
  /**
   * One more than the highest layer of any node, at least layerCount and at least 1: the
   * sequencer puts a temporary root into layer 0 even when the graph is empty.
   */
  int layerSpan(int layerCount)
  {
    layerCount=Math.max(layerCount,1);
    for(NodeCursor nc=graph.nodes();nc.ok();nc.next())
      layerCount=Math.max(layerCount,layers.getInt(nc.node())+1);
    return layerCount;
  }
  /**
   * Publishes the side margins of loop nodes for the positioner. Dummies exist now, so the
   * providers cover every node.
   */
  Path[] spacePaths(Path[] paths)
  {
    if(router.hasEdges()) router.addLayoutProviders();
    return paths;
  }
  /**
   * Drops empty layers and renumbers the layer map to match the returned array.
   */
  Path[] collectPaths(Path[] paths)
  {
    int count=0;
    for(int i=0;i<paths.length;i++)
      if(paths[i].size()>0) count++;
    // With no empty layer, the array and the layer map are left as they are.
    if(count==paths.length) return paths;
    Path[] result=new Path[count];
    count=0;
    for(int i=0;i<paths.length;i++)
    {
      if(paths[i].size()==0) continue;
      for(NodeCursor nc=paths[i].nodes();nc.ok();nc.next())
        layers.setInt(nc.node(),count);
      result[count++]=paths[i];
    }
    return result;
  }
  RoutingExtents[] computeSpacing(Path[] paths)
  {
    // Kept for applySpacing, which must therefore come after this call.
    this.paths=paths;
    RoutingExtents[] extents=new RoutingExtents[paths.length];
    for(int i=0;i<extents.length;i++) extents[i]=new RoutingExtents();
    router.computeMinSizes(paths,extents);
    return extents;
  }
  /**
   * Moves the layers down so the loops below one layer and above the next fit between them, then
   * shows and routes the loops at the final node positions.
   */
  void applySpacing(RoutingExtents[] extents)
  {
    // Shifts accumulate: extras of 10 and then 5 move layer 1 by 10 and layer 2 by 15.
    double shift=0;
    for(int i=1;i<paths.length;i++)
    {
      double need=extents[i-1].bottomExtent+extents[i].topExtent;
      double extra=need;
      if(compacting && need>0)
        extra=Math.max(0,need+spacing-(top(paths[i])-bottom(paths[i-1])));
      shift+=extra;
      for(NodeCursor nc=paths[i].nodes();nc.ok();nc.next())
        graph.setCenter(nc.node(),graph.getCenterX(nc.node()),graph.getCenterY(nc.node())+shift);
    }
    // Loops are shown only after the moves, so they are routed at the final positions.
    router.showEdges();
    router.routeEdges();
  }
  private double top(Path path)
  {
    double y=Double.MAX_VALUE;
    for(NodeCursor nc=path.nodes();nc.ok();nc.next()) y=Math.min(y,graph.getY(nc.node()));
    return y;
  }
  private double bottom(Path path)
  {
    double y=-Double.MAX_VALUE;
    for(NodeCursor nc=path.nodes();nc.ok();nc.next())
      y=Math.max(y,graph.getY(nc.node())+graph.getHeight(nc.node()));
    return y;
  }
  double getSpacingInfo()
  {
    return spacing;
  }
  void release()
  {
    // Providers exist only when spacePaths added them, under the same test.
    if(router.hasEdges()) router.removeLayoutProviders();
    router.dispose();
  }
  /**
   * Distance between the loop ends on a side of the given length: the spacing, or less if that
   * many ends would not fit.
   */
  double computeSpacing(double sideLength,int slotCount)
  {
    // For example, side 40, 3 ends and spacing 20 give min(20, 10) = 10. No ends give 0.
    return slotCount<1 ? 0 : Math.min(spacing,sideLength/(slotCount+1));
  }
  // distance from the side's corner to the first loop end, so the ends are centred on the side
  double computeOffset(double sideLength,int slotCount,double slotSpacing)
  {
    // For example, side 40, 3 ends and spacing 10 give 10, placing the ends at 10, 20 and 30. No
    // ends give the midpoint.
    return slotCount<1 ? sideLength/2 : (sideLength-(slotCount-1)*slotSpacing)/2;
  }
}
