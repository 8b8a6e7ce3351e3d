package layout.hierarchic;

import app.graph.Edge;

import java.util.Comparator;

/**
 * Compares edges by the positions of their end nodes. The positions array is read live, so the
 * comparator follows later changes to it. Modes: 0 by target position (out-lists), 1 by source
 * position (in-lists), 2 by edge index, 3 by target then source position, 4 by source then target
 * position.
 */
public class OrderComparator implements Comparator
{
  private int[] positions;
  private byte mode;
  public OrderComparator(int[] positions,byte mode)
  {
    this.positions=positions;
    this.mode=mode;
  }
  public int compare(Object a,Object b)
  {
    Edge e1=(Edge)a;
    Edge e2=(Edge)b;
    // positions is indexed by node index, not by edge.
    int source=compare(e1.source().index(),e2.source().index());
    int target=compare(e1.target().index(),e2.target().index());
    switch(mode)
    {
    case 0:return target;
    case 1:return source;
    case 2:return e1.index()-e2.index();
    case 3:return target!=0 ? target : source;
    // Any mode other than 0 to 3 orders as mode 4.
    default:return source!=0 ? source : target;
    }
  }
  private int compare(int n1,int n2)
  {
    return positions[n1]<positions[n2] ? -1 : (positions[n1]>positions[n2] ? 1 : 0);
  }
}
