package layout.hierarchic;

import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.Path;

/**
 * Spreads every layer over the width of the widest one: the free room of a layer is shared
 * evenly between its gaps and both of its ends.
 */
public class SpreadPositioner extends LayoutBase
{
  protected void assignCoordinates(Path[] layers,DataProvider layerOf)
  {
    // Two passes, because the widest layer must be known before any layer can be spread.
    double[] widths=new double[layers.length];
    double maxWidth=0;
    for(int i=0;i<layers.length;i++)
    {
      Node left=null;
      for(NodeCursor nc=layers[i].nodes();nc.ok();nc.next())
      {
        widths[i]+=graph.getWidth(nc.node());
        // Gaps count only between neighbours, so a layer with one node is just that node's width.
        if(left!=null) widths[i]+=distance(left,nc.node());
        left=nc.node();
      }
      maxWidth=Math.max(maxWidth,widths[i]);
    }
    for(int i=0;i<layers.length;i++)
    {
      // Example: widest 100, this layer 40 with 2 nodes gives 20 more at each end and between.
      double extra=(maxWidth-widths[i])/(layers[i].size()+1);
      double x=extra;
      Node left=null;
      for(NodeCursor nc=layers[i].nodes();nc.ok();nc.next())
      {
        Node node=nc.node();
        if(left!=null) x+=distance(left,node)+extra;
        // x is the node's left edge, so the centre is half a width further on. Only x changes; y
        // is kept.
        graph.setCenter(node,x+graph.getWidth(node)/2,graph.getCenterY(node));
        x+=graph.getWidth(node);
        left=node;
      }
    }
  }
}
