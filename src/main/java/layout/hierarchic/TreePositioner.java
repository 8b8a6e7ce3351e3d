package layout.hierarchic;

import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.Path;

/**
 * Places each node centred over its successors, like a tree drawn bottom-up. The lowest layer is
 * packed from x 0; a node whose centre would come too close to its left neighbour is pushed right.
 */
public class TreePositioner extends LayoutBase
{
  protected void assignCoordinates(Path[] layers,DataProvider layerOf)
  {
    // Bottom-up, so every successor layer is placed before the nodes above it are centred on it.
    for(int i=layers.length-1;i>=0;i--)
    {
      Node left=null;
      for(NodeCursor nc=layers[i].nodes();nc.ok();nc.next())
      {
        Node node=nc.node();
        double x=0;
        int count=0;
        // successors are in layer i + 1, which is already placed
        for(NodeCursor sc=node.successors();sc.ok();sc.next())
        {
          x+=graph.getCenterX(sc.node());
          count++;
        }
        // A node without successors stays at x 0 unless its left neighbour pushes it right.
        if(count>0) x/=count;
        // The push limit is the left neighbour's right edge, plus the gap, plus half this node's
        // width, because x is a centre.
        if(left!=null)
          x=Math.max(x,graph.getX(left)+graph.getWidth(left)+distance(left,node)+graph.getWidth(node)/2);
        graph.setCenter(node,x,graph.getCenterY(node));
        left=node;
      }
    }
  }
}
