package layout.hierarchic;

import app.layout.Graph;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/**
 * Puts every node one layer below its lowest predecessor, so each node sits at the end of the
 * longest path that reaches it. Cycles are broken first by reversing the edges a depth-first
 * search finds pointing back onto its stack. Self-loops are ignored.
 */
public class LongestPathLayerer implements Layerer
{
  public int assignLayers(Graph graph,NodeMap layers,EdgeList backEdges)
  {
    int n=graph.nodeCount();
    // 0 unvisited, 1 on the search stack, 2 finished
    byte[] state=new byte[n];
    // An explicit stack replaces recursion. nextEdge[top] is the cursor of the node in stack slot
    // top.
    Node[] stack=new Node[n];
    Edge[] nextEdge=new Edge[n];
    EdgeList cycleEdges=new EdgeList();
    for(NodeCursor nc=graph.nodes();nc.ok();nc.next())
    {
      if(state[nc.node().index()]!=0) continue;
      int top=0;
      stack[0]=nc.node();
      nextEdge[0]=nc.node().firstOutEdge();
      state[nc.node().index()]=1;
      while(top>=0)
      {
        Edge edge=nextEdge[top];
        if(edge==null)
        {
          state[stack[top--].index()]=2;
          continue;
        }
        // The cursor is advanced first so the loop resumes at the next edge.
        nextEdge[top]=edge.nextOutEdge();
        Node target=edge.target();
        // Only edges onto the current stack close a cycle. Edges to finished nodes are kept, and a
        // self-loop's own node is always on the stack.
        if(state[target.index()]==1)
        {
          if(!edge.isSelfLoop()) cycleEdges.add(edge);
        }
        else if(state[target.index()]==0)
        {
          stack[++top]=target;
          nextEdge[top]=target.firstOutEdge();
          state[target.index()]=1;
        }
      }
    }
    // Edges are reversed only after the search, so the search sees the graph as it was.
    for(EdgeCursor ec=cycleEdges.edges();ec.ok();ec.next())
    {
      graph.reverseEdge(ec.edge());
      backEdges.add(ec.edge());
    }
    // The graph is acyclic now. Nodes are taken once all their predecessors have a layer.
    int[] open=new int[n];
    int[] layer=new int[n];
    int count=0;
    Node[] queue=new Node[n];
    int tail=0;
    for(NodeCursor nc=graph.nodes();nc.ok();nc.next())
    {
      Node node=nc.node();
      for(EdgeCursor ec=node.inEdges();ec.ok();ec.next())
        if(!ec.edge().isSelfLoop()) open[node.index()]++;
      if(open[node.index()]==0) queue[tail++]=node;
    }
    for(int head=0;head<tail;head++)
    {
      Node node=queue[head];
      // All predecessors are done by now, so this layer is final.
      layers.setInt(node,layer[node.index()]);
      count=Math.max(count,layer[node.index()]+1);
      for(EdgeCursor ec=node.edges();ec.ok();ec.next())
      {
        Node target=ec.edge().target();
        // For in-edges of node the target is node itself, so this skips them as well as
        // self-loops.
        if(target==node) continue;
        // One below the lowest predecessor. Predecessors in layers 0 and 2 give layer 3.
        layer[target.index()]=Math.max(layer[target.index()],layer[node.index()]+1);
        // Parallel edges are counted and decremented once each.
        if(--open[target.index()]==0) queue[tail++]=target;
      }
    }
    // Returns 0 for an empty graph.
    return count;
  }
}
