/*
 * Computes horizontal x coordinates for nodes that are already layered and ordered in
 * nodeSequence, and writes them into each node's center. assignCoordinates builds per-node
 * position and neighbor tables and marks edges that cross inner dummy segments. It then runs four
 * passes of block alignment and compaction, each in an orientation reached by mirroring layers
 * and/or reversing edges, and keeps one coordinate array per pass. All working arrays are indexed
 * by node or edge index: initialize allocates them, initializeAlignment resets them before each
 * pass, and releaseArrays drops them.
 */
package layout.hierarchic;

import app.layout.EdgeLayout;
import app.layout.Graph;
import app.util.IntArrayWrapper;
import app.geom.Point;
import app.graph.CellList;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeVisitor;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;

import java.util.Arrays;

public class CoordinateAssigner extends LayoutBase
{
  /**
   * Position of each node inside its layer, counted from 0 at the left of the current orientation;
   * rebuilt whenever layers are mirrored.
   */
  private int[] layerPosition;
  private Node[] leftNeighbor;
  private Node[] rightNeighbor;
  private boolean[] conflictEdge;
  /**
   * blockRoot and blockNext describe blocks of vertically aligned nodes: blockNext links each
   * member to the next lower one and the last member back to the root, so every block is a cycle.
   */
  private Node[] blockRoot;
  private Node[] blockNext;
  /**
   * One coordinate array per orientation pass, indexed by node; balanceCoordinates combines all
   * four.
   */
  private double[][] xCoordinates;
  /**
   * Shift for a whole class of blocks, stored at the index of the class's sink; Double.MAX_VALUE
   * means no shift has been found.
   */
  private double[] classShift;
  /**
   * Read at a block root's index, this gives the sink of the class the block belongs to; blocks
   * sharing a sink are compacted together.
   */
  private Node[] blockSink;
  private boolean[] visited;
  /**
   * innerOffset and separation are horizontal offsets between consecutive block members, taken
   * from edge layouts in alignBlocks and applied in placeBlock.
   */
  private double[] innerOffset;
  private double[] separation;
  private DataProvider nodeLabeler;
  private DataProvider leftDataProvider;
  private DataProvider rightDataProvider;
  protected void assignCoordinates(Path[] nodeSequence,DataProvider nodeLabeler)
  {
    Graph g=graph;
    leftDataProvider=g.getDataProvider(LayoutKeys.LEFT_KEY);
    rightDataProvider=g.getDataProvider(LayoutKeys.RIGHT_KEY);
    this.nodeLabeler=nodeLabeler;
    // Every step below reads layerPosition, the neighbor arrays and the sorted edge order that
    // initialize sets up.
    initialize(g,nodeSequence);
    initialize(g,nodeSequence);
    // Conflicts are computed once, in the starting orientation, and stored per edge, so all four
    // alignBlocks passes skip the same edges.
    markTypeOneConflicts(nodeSequence,IntArrayWrapper.wrap(conflictEdge),dummyNodes,layerPosition);
    // four alignments (mirrored and/or flipped), balanced at the end
    initializeAlignment(g,xCoordinates[0]);
    alignBlocks(g,nodeSequence);
    compactHorizontally(g,xCoordinates[0],nodeSequence);
    // Mirroring reverses every layer, so the same left-to-right code below produces a
    // right-aligned result in a mirrored frame.
    mirrorLayers(nodeSequence);
    initializeAlignment(g,xCoordinates[1]);
    alignBlocks(g,nodeSequence);
    compactHorizontally(g,xCoordinates[1],nodeSequence);
    // Mirroring back restores the layer order; negating then maps the mirrored x values onto the
    // original axis, e.g. 30 in the mirrored frame becomes -30.
    mirrorLayers(nodeSequence);
    negateValues(xCoordinates[1]);
    // Reversing edges and the layer array makes alignBlocks align each node with nodes in the
    // layer below instead of above.
    flipEdges(nodeSequence);
    initializeAlignment(g,xCoordinates[2]);
    alignBlocks(g,nodeSequence);
    compactHorizontally(g,xCoordinates[2],nodeSequence);
    mirrorLayers(nodeSequence);
    initializeAlignment(g,xCoordinates[3]);
    alignBlocks(g,nodeSequence);
    compactHorizontally(g,xCoordinates[3],nodeSequence);
    mirrorLayers(nodeSequence);
    negateValues(xCoordinates[3]);
    // A second flip restores edge directions, port points and layer order before balancing.
    flipEdges(nodeSequence);
    balanceCoordinates(g);
    releaseArrays();
  }
  void negateValues(double[] array)
  {
    for(int i=0;i<array.length;i++) array[i]=-array[i];
  }
    void mirrorLayers(Path[] nodeSequence)
    {
      for(int layer=0;layer<nodeSequence.length;layer++)
      {
	nodeSequence[layer].reverse();
      }
      // Positions and neighbors are recomputed after reversal because placeBlock and
      // separationWidth read them as left-to-right order.
      for(int layer=0;layer<nodeSequence.length;layer++)
      {
	int counter=0;
	Node last=null;
	NodeCursor nc=nodeSequence[layer].nodes();
		while(nc.ok())
	{
	  Node node=nc.node();
	  int i=node.index();
	  layerPosition[i]=counter++;
	  leftNeighbor[i]=last;
	  rightNeighbor[i]=null;
	  if(last!=null) rightNeighbor[last.index()]=node;
	  last=node;
		  nc.next();
	}
      }
      // Swapping the providers keeps each node's extra left and right margin on the same physical
      // side once left and right trade places.
      DataProvider tmp=leftDataProvider; leftDataProvider=rightDataProvider; rightDataProvider=tmp;
      EdgeCursor ec=graph.edges();
      while(ec.ok())
      {
	Edge edge=ec.edge();
	// Port offsets are mirrored too, so an edge attached right of center ends up left of center in
	// the mirrored frame.
	Point p=graph.getSourcePointRel(edge);
	graph.setSourcePointRel(edge,new Point(-p.getX(),p.getY()));
	p=graph.getTargetPointRel(edge);
	graph.setTargetPointRel(edge,new Point(-p.getX(),p.getY()));
	ec.next();
      }
      // Edges are re-sorted by the new positions, since alignBlocks picks median in-edges by
      // counting in this order.
      OrderComparator upOrderComp=new OrderComparator(layerPosition,(byte)1);
      OrderComparator downOrderComp=new OrderComparator(layerPosition,(byte)0);
      graph.sortEdges(upOrderComp,downOrderComp);
    }
  /**
   * Reverses every edge, its port offsets and the layer order, so sources and targets trade roles.
   */
  void flipEdges(Path[] paths)
  {
    EdgeCursor ec=graph.edges();
    while(ec.ok())
    {
      Edge edge=ec.edge();
      graph.reverseEdge(edge);
      Point sp=graph.getSourcePointRel(edge);
      Point tp=graph.getTargetPointRel(edge);
      // After reverseEdge the port points are swapped so each end point stays at the same node.
      graph.setTargetPointRel(edge,sp);
      graph.setSourcePointRel(edge,tp);
      ec.next();
    }
    // Popping the list built from the array fills the array back to front, e.g. layers [L0,L1,L2]
    // become [L2,L1,L0].
    CellList ls=new CellList(paths);
    for(int i=0;i<paths.length;i++)
    {
      paths[paths.length-1-i]=(Path)ls.popFirst();
    }
    // Re-sorting is needed because in-edges and out-edges have traded roles.
    OrderComparator upOrderComp=new OrderComparator(layerPosition,(byte)1);
    OrderComparator downOrderComp=new OrderComparator(layerPosition,(byte)0);
    graph.sortEdges(upOrderComp,downOrderComp);
  }
    /**
     * layerPosition holds a node's position in its layer, with 0 at the left.
     */
    protected void initialize(app.graph.Graph g,Path[] nodeSequence)
    {
      int nc=g.nodeCount();
      int ec=g.edgeCount();
      layerPosition=new int[nc];
      leftNeighbor=new Node[nc];
      rightNeighbor=new Node[nc];
      blockRoot=new Node[nc];
      blockNext=new Node[nc];
      blockSink=new Node[nc];
      // Four arrays, one per orientation pass.
      xCoordinates=new double[4][nc];
      classShift=new double[nc];
      innerOffset=new double[nc];
      separation=new double[nc];
      visited=new boolean[nc];
      // conflictEdge is indexed by edge index, so it is sized by edge count.
      conflictEdge=new boolean[ec];
      for(int n=0;n<nodeSequence.length;n++)
      {
	int counter=0;
	// last trails the cursor to link each node with its left neighbor; the first node of a layer
	// gets a null left neighbor.
	Node last=null;
	NodeCursor nodes=nodeSequence[n].nodes();
		while(nodes.ok())
	{
	  Node node=nodes.node();
	  int i=node.index();
	  layerPosition[i]=counter++;
	  leftNeighbor[i]=last;
	  rightNeighbor[i]=null;
	  if(last!=null) rightNeighbor[last.index()]=node;
	  last=node;
		nodes.next();
	}
      }
      // Edges are sorted with comparators built on layerPosition; the median search in alignBlocks
      // counts in-edges in this order.
      g.sortEdges(new OrderComparator(layerPosition,(byte)1),new OrderComparator(layerPosition,(byte)0));
    }
  protected void initializeAlignment(app.graph.Graph g,double[] xCoord)
  {
    NodeCursor nodes=g.nodes();
    while(nodes.ok())
    {
      Node node=nodes.node();
      int i=node.index();
      // Each node starts as a one-member block that is its own root, successor and class sink.
      blockRoot[i]=node;
      blockNext[i]=node;
      // Double.MAX_VALUE marks x as unplaced, which placeBlock tests, and classShift as unset,
      // which compactHorizontally and computeClasses test.
      xCoord[i]=Double.MAX_VALUE;
      blockSink[i]=node;
      classShift[i]=Double.MAX_VALUE;
      visited[i]=false;
      separation[i]=innerOffset[i]=0.0d;
      nodes.next();
    }
  }
  // marks edges that cross an inner segment between two dummy nodes
  public static void markTypeOneConflicts(Path[] nodeSequence,EdgeVisitor conflict,NodeMap dummyNodes,int[] nodeIndices)
  {
    int sl=nodeSequence.length;
    for(int layer=2;layer<sl-1;layer++)
    {
      // k0 and k2 bound the upper-layer positions between two consecutive inner segments; l is the
      // next lower-layer node whose in-edges are unchecked, and k1 the position under ncr1.
      int k0=-1;
      int l=0;
      int k1=0;
      NodeCursor ncr0=nodeSequence[layer].nodes();
      NodeCursor ncr1=nodeSequence[layer].nodes();
      while(ncr1.ok())
      {
	Node v1=ncr1.node();
	boolean type1=false;
	Node v0=null;
	// A node is the lower end of an inner segment when its only in-edge comes from a node and both
	// are in dummyNodes.
	if(v1.inDegree()==1)
	{
	  v0=v1.firstInEdge().source();
	  if(dummyNodes.get(v0)!=null && dummyNodes.get(v1)!=null)
	    type1=true;
	}
	// At each inner segment, or at the layer's last node, every pending node up to k1 is checked.
	if(k1==nodeSequence[layer].size()-1 || type1)
	{
	  // Without an inner segment k2 is the upper layer's size, so only the left bound k0 can be
	  // violated.
	  int k2=type1 ? nodeIndices[v0.index()] : nodeSequence[layer-1].size();
	  while(l<=k1)
	  {
	    EdgeCursor ecr=ncr0.node().inEdges();
	    while(ecr.ok())
	    {
	      int indx=nodeIndices[ecr.edge().source().index()];
	      // A source outside [k0,k2] means the edge crosses a bounding inner segment. Example:
	      // with k0=2 and k2=5, a source at position 6 is marked.
	      if(indx<k0 || indx>k2)
		conflict.setBool(ecr.edge(),true);
	      ecr.next();
	    }
	    ncr0.next();
	    l++;
	  }
	  // The current segment's upper end becomes the left bound for the next group.
	  k0=k2;
	}
	k1++;
	ncr1.next();
      }
    }
  }
      public void alignBlocks(Graph g,Path[] nodeSequence)
      {
	// Layer 0 has no layer above it to align with.
	for(int n=1;n<nodeSequence.length;n++)
	{
	  NodeCursor nc=nodeSequence[n].nodes();
	  // r is the rightmost upper-layer position used by an alignment in this layer; requiring r to
	  // grow keeps alignments from crossing.
	  int r=-1;
	  for(ListCell lc=nodeSequence[n].firstCell();lc!=null;lc=lc.succ())
	  {
	    Node v=(Node)lc.getInfo();
	    int i=v.index();
	    int degree=v.inDegree();
	    if(degree==0) continue;
	    // only the median edges are candidates for the alignment
	    int lowerMedian=(int)Math.floor((degree+1.0d)/2.0d);
	    int upperMedian=(int)Math.ceil((degree+1.0d)/2.0d);
	    int edgePosition=1;
	    Edge edge=v.firstInEdge();
	    while(edgePosition<lowerMedian)
	    {
	      edgePosition++;
	      edge=edge.nextInEdge();
	    }
	    boolean blockFound=false;
	    while(!blockFound && edgePosition<=upperMedian)
	    {
	      edgePosition++;
	      EdgeLayout layout=graph.getLayout(edge);
	      Node u=edge.source();
	      int i2=u.index();
	      // blockNext[i]==v means v has not joined a block in this pass, since alignment points it
	      // back to its root.
	      if(blockNext[i]==v && !conflictEdge[edge.index()] && r<layerPosition[i2])
	      {
		r=layerPosition[i2];
		// u's block now continues to v, v adopts u's root, and v's successor becomes the root,
		// closing the cycle.
		blockNext[i2]=v;
		blockRoot[i]=blockRoot[i2];
		blockNext[i]=blockRoot[i];
		blockFound=true;
		// The edge layout's x spacings become the offsets placeBlock applies between u and v
		// within the block.
		separation[i2]=layout.leftSpacing().getX();
		innerOffset[i]=layout.rightSpacing().getX();
	      }
	      edge=edge.nextInEdge(); 
	    }
	  }
	}
      }
  protected void compactHorizontally(Graph g,double[] xCoord,Path[] nodeSequence)
  {
    NodeCursor nodes=g.nodes();
    while(nodes.ok())
    {
      Node node=nodes.node();
      int i=node.index();
      // Only roots are placed; placeBlock sets every member of the root's block.
      if(blockRoot[i]==node) placeBlock(g,node,xCoord);
      nodes.next();
    }
    for(int n=0;n<nodeSequence.length;n++)
    {
      // Empty layers are skipped; only the first node of each layer is tested as the sink of its
      // block's class.
      if(nodeSequence[n].nodes().ok())
      {
      Node v=nodeSequence[n].nodes().node();
      int i=v.index();
      if(blockSink[blockRoot[i].index()]==v) computeClasses(g,v,xCoord);
      }
    }
    NodeCursor nc=g.nodes();
    while(nc.ok())
    {
      Node v=nc.node();
      int i=v.index();
      // Every node takes the shift of its class, found through its root's sink; an unset shift
      // leaves x unchanged.
      double val=classShift[blockSink[blockRoot[i].index()].index()];
      if(val<Double.MAX_VALUE) xCoord[i]+=val;
      nc.next();
    }
  }
  protected void placeBlock(Graph g,Node v,double[] xCoord)
  {
    int i=v.index();
    // Each block is placed once per pass, even when recursion reaches it again.
    if(xCoord[i]==Double.MAX_VALUE)
    {
      xCoord[i]=0.0d;
      Node w=v;
      // acc is the current member's offset from the root: each member's innerOffset is subtracted
      // and the previous member's separation added, the same rule the second loop uses to set x.
      double acc=0.0d;
      do
      {
	int i2=w.index();
	if(i2!=i) acc-=innerOffset[i2];
	// A member at position 0 has no left neighbor and adds no constraint.
	if(layerPosition[i2]>0)
	{
	  Node u=leftNeighbor[i2];
	  Node root=blockRoot[leftNeighbor[i2].index()];
	  int i3=root.index();
	  // The left neighbor's block is placed first, so placement recurses leftward.
	  placeBlock(g,root,xCoord);
	  // A block that is still its own sink joins the class of the first left neighbor met while
	  // walking it.
	  if(blockSink[i]==v) blockSink[i]=blockSink[i3];
	  if(blockSink[i]==blockSink[i3])
	  {
	    // Within one class the root moves right until this member clears its left neighbor;
	    // subtracting acc converts from member to root. Example: neighbor at 100, width 50 and acc
	    // 10 put the root at 140 or more.
	    xCoord[i]=Math.max(xCoord[i],xCoord[u.index()]+separationWidth(g,u,w)-acc);
	  }
	}
	acc+=separation[i2];
	w=blockNext[i2];
      }while(w!=v);
      acc=0.0d;
      w=v;
      // With zero offsets every member gets the root's x.
      do
      {
	int i2=w.index();
	if(i2!=i) acc-=innerOffset[i2];
	xCoord[i2]=xCoord[i]+acc;
	acc+=separation[i2];
	w=blockNext[i2];
      }while(w!=v);
    }
  }
  protected void computeClasses(Graph g,Node v,double[] xCoord)
  {
    int i=v.index();
    if(!visited[i])
    {
      // visited stops a block from being scanned twice when several paths reach it.
      visited[i]=true;
      Node w=v;
      do
      {
	int i2=w.index();
	Node u=rightNeighbor[i2];
	if(u!=null)
	{
	  int i3=u.index();
	  // A right neighbor in the same class is followed by recursing into its root.
	  Node uSink=blockSink[blockRoot[i3].index()];
	  // A right neighbor in another class limits this class's shift: val is the free gap plus that
	  // class's shift if set. Example: x values 100 and 40 with width 30 give 30; a neighbor shift
	  // of -10 makes 20.
	  if(uSink!=blockSink[i])
	  {
	    double val=xCoord[i3]-xCoord[i2]-separationWidth(g,w,u);
	    if(classShift[uSink.index()]!=Double.MAX_VALUE) val+=classShift[uSink.index()];
	    // The smallest gap over all such neighbors wins.
	    classShift[blockSink[i].index()]=Math.min(classShift[blockSink[i].index()],val);
	  }else computeClasses(g,blockRoot[i3],xCoord);
	}
	w=blockNext[i2];
      }while(w!=v);
    }
  }
  protected double separationWidth(Graph g,Node v,Node u)
  {
    double wv=g.getWidth(v);
    double wu=g.getWidth(u);
    double ns;
    // Two nodes wider than 1 are spaced by nodeSpacing, any pair with a narrower node by
    // dummySpacing, plus half of each width. Example: widths 40 and 20 with nodeSpacing 20 give
    // 50.
    if(wv>1.0d && wu>1.0d) ns=nodeSpacing+(wv+wu)/2.0d;
    else ns=dummySpacing+(wv+wu)/2.0d;
    // The left node of the pair adds its right margin and the right node its left margin, decided
    // by layer position.
    if(layerPosition[v.index()]<layerPosition[u.index()])
    {
      if(leftDataProvider!=null) ns+=leftDataProvider.getDouble(u);
      if(rightDataProvider!=null) ns+=rightDataProvider.getDouble(v);
    }else{
      if(leftDataProvider!=null) ns+=leftDataProvider.getDouble(v);
      if(rightDataProvider!=null) ns+=rightDataProvider.getDouble(u);
    }
    return ns;
  }
  // centers every node at the mean of the two median alignment results
  protected void balanceCoordinates(Graph g)
  {
    double[] centred=new double[4];
    double[] means=new double[4];
    NodeCursor nc=g.nodes();
        while(nc.ok())
    {
      int i=nc.node().index();
      // Each pass is centered on its mean so the four results are comparable before the middle
      // ones are taken.
      means[0]+=xCoordinates[0][i];
      means[1]+=xCoordinates[1][i];
      means[2]+=xCoordinates[2][i];
      means[3]+=xCoordinates[3][i];
      nc.next();
    }
    means[0]/=g.nodeCount();
    means[1]/=g.nodeCount();
    means[2]/=g.nodeCount();
    means[3]/=g.nodeCount();
    NodeCursor nc2=g.nodes();
    while(nc2.ok())
    {
      Node v=nc2.node();
      int i=v.index();
      Point center=g.getCenter(v);
      centred[0]=xCoordinates[0][i]-means[0];
      centred[1]=xCoordinates[1][i]-means[1];
      centred[2]=xCoordinates[2][i]-means[2];
      centred[3]=xCoordinates[3][i]-means[3];
      // After sorting four values, the average of entries 1 and 2 is their median; y is kept.
      Arrays.sort(centred);
      g.setCenter(v,new Point((centred[1]+centred[2])/2.0d,center.getY()));
      nc2.next();
    }
  }
  private boolean isInnerSegment(Edge edge)
  {
    return dummyNodes.get(edge.source())!=null && dummyNodes.get(edge.target())!=null;
  }
  private String nodeLabel(Node v)
  {
    // Needs nodeLabeler and layerPosition, which are set only between the start of
    // assignCoordinates and releaseArrays.
    return ""+nodeLabeler.get(v)+","+layerPosition[v.index()];
  }
  private String edgeLabel(Edge edge)
  {
    return ""+nodeLabel(edge.source())+" --> "+nodeLabel(edge.target());
  }
  protected void releaseArrays()
  {
    // The next assignCoordinates call reallocates everything dropped here.
    layerPosition=null;
    leftNeighbor=null;
    rightNeighbor=null;
    conflictEdge=null;
    blockRoot=null;
    blockNext=null;
    xCoordinates=null;
    classShift=null;
    blockSink=null;
    nodeLabeler=null;
    visited=null;
    separation=null;
    innerOffset=null;
  }
}
