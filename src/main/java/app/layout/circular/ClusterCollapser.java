/*
 * Collapses an input graph into itself: each node of this graph stands for a cluster, a Path of
 * input nodes, and each edge stands for an EdgeList of input edges. applyMode must come first; it
 * labels the input's edge components and reachable flags, stores the mode, and builds the clusters
 * and collapsed edges, using groupCycles in edge-group mode or groupBiconnected in node-group
 * mode. createGroupEdges then adds temporary edges to the input graph, and removeGroupEdges later
 * takes them out; both act only in edge-group mode. buildClusters needs every collapsed node to
 * have a cluster, and it fills the per-cluster inner edge lists that getNodeEdges returns.
 */
package app.layout.circular;

import app.util.Log;
import app.util.IntArrayWrapper;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeVisitor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import graph.shortest.Reachability;

import java.util.Hashtable;

class ClusterCollapser extends app.layout.Graph {
		/**
		 * CircularLayouter passes its style byte straight to applyMode, so its style 0 gives node
		 * grouping and its style 1 gives edge grouping.
		 */
		public final static byte MODE_NODE_GROUP = 0;
		public final static byte MODE_EDGE_GROUP = 1;
		/**
		 * Collapsed node to the Path of input nodes it stands for; getCluster returns null for a
		 * node that was never given one.
		 */
		NodeMap clusterNodes;
		/**
		 * Collapsed node to the EdgeList of input edges with both ends in its cluster; created
		 * lazily by buildClusters.
		 */
		NodeMap nodeEdgeGroups;
		/**
		 * Collapsed edge to the input edges it stands for; CircularLayouter reads these to derive
		 * edge angles.
		 */
		EdgeVisitor edgeGroups;
		/**
		 * The input graph; the clusters and edge groups hold its nodes and edges.
		 */
		Graph graph;
		/**
		 * Temporary edges that createGroupEdges added to the input graph, kept so that
		 * removeGroupEdges deletes only those.
		 */
		Hashtable groupEdges;
		byte mode;
		
		/**
		 * The maps are created on this collapsed graph, before any collapsed node or edge exists.
		 */
		public ClusterCollapser(Graph g) {
			graph = g;
			clusterNodes = createNodeMap();
			edgeGroups = createEdgeMap();
		}
		
		Path getCluster(Node n) {
			return (Path)clusterNodes.get(n);
		}
		
		void setCluster(Node n, Path p) {
			clusterNodes.set(n, p);
		}
		
		public void buildClusters() {
			if (nodeEdgeGroups == null)
				nodeEdgeGroups = createNodeMap();
				
			//MARK THE SUBNODES OF EACH CLUSTER, THEN COLLECT THE EDGES INSIDE IT
			int clusterMarks[] = new int[graph.nodeCount()+1];
			// Marks start at 1 because the array starts as zeros, so a node with no mark yet never
			// matches the current cluster.
			int markIndex = 1;
			NodeCursor cursor = nodes();
			while(cursor.ok()) {
				Node n = cursor.node();
				Path p = getCluster(n);
				NodeCursor subnodes = p.nodes();
				while(subnodes.ok()) {
					clusterMarks[subnodes.node().index()] = markIndex;
					subnodes.next();
				}
				EdgeList innerEdges = new EdgeList();
				subnodes = p.nodes();
				while(subnodes.ok()) {
					Node subnode = subnodes.node();
					int currentMark = clusterMarks[subnode.index()];
					for(EdgeCursor inner = subnode.edges();inner.ok();inner.next()) {
						Edge e = inner.edge();
						Node target = e.target();
						// Each cluster gets a fresh mark, so an edge counts as inner only if its
						// target carries this cluster's mark; for cluster {a,b} with mark 1, edge
						// a->b is kept, while a->c with c still at 0 or an earlier mark is
						// dropped.
						if (clusterMarks[target.index()] == currentMark) 
							innerEdges.add(e);
					}
					subnodes.next();
				}
				nodeEdgeGroups.set(cursor.node(), innerEdges);		
				cursor.next();
				markIndex++;
			}
		}
		
		EdgeList getNodeEdges(Node n) {
			return (EdgeList)nodeEdgeGroups.get(n);
		}
		
		EdgeList getEdgeGroup(Edge e) {
			return (EdgeList)edgeGroups.get(e);
		}	
		void setEdgeGroup(Edge e, EdgeList l) {
			edgeGroups.set(e, l);
		}
		
		/**
		 * Only the two mode constants build anything; any other value stores the mode but leaves
		 * the collapsed graph empty.
		 */
		public void applyMode(byte mode) {
			NodeMap reachable = graph.createNodeMap();
			// The array is sized by edge capacity because components are labelled per edge; the
			// NodeMap reachable receives the per-node reachable flag used by the grouping methods.
			EdgeVisitor edgeToComponent = IntArrayWrapper.wrap(new int[graph.edgeCount()]);
			// Each input edge gets a component label, and the reachable flags are written into the
			// node map; the label count sizes the groups array.
			int componentCount = Reachability.labelComponents(graph, edgeToComponent, reachable);
			EdgeList[] groups = Reachability.collectComponents(graph, edgeToComponent, componentCount);
			this.mode = mode;
			
			switch(mode) {
				case MODE_EDGE_GROUP:
					groupCycles(reachable, groups);
					break;
				case MODE_NODE_GROUP:
					groupBiconnected(reachable,groups);
					break;
			}
			graph.disposeNodeMap(reachable);
		}
		
		/**
		 * Every reachable input node becomes its own single-node cluster. A component that is one
		 * edge between two reachable nodes becomes a direct collapsed edge. Any other component
		 * becomes one cluster of its non-reachable endpoints. That cluster is joined to each
		 * reachable endpoint's cluster by one collapsed edge that carries the matching input
		 * edges.
		 */
		void groupCycles(NodeMap reachable,EdgeList[] components) {
			Hashtable map = new Hashtable();
			
			//START THE REBUILD OF THE GRAPH
			//MARK THE REACHABLE
			for(NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
			{
				Node n = cursor.node();
				if (reachable.getBool(n) == true)
				{
					Node clusterNode = createNode();
					Path p = new Path();
					p.add(n);
					clusterNodes.set(clusterNode,p);
					map.put(n,clusterNode);
				}
			}
				
			//FOR EACH ONE NODE / ONE EDGE GROUP, RETICULATE IT IN 
			boolean marks[] = new boolean[graph.nodeCount()];
			for(int i=0;i<components.length;i++) {
				EdgeList group = components[i];
				// Two reachable endpoints on one edge need no cluster node, and such a group is
				// also never put in the map, so it is skipped later.
				if (group.size()==1) 
				{
					Edge e = group.first();
					if (reachable.getBool(e.source()) && reachable.getBool(e.target()))
					{
						Edge newEdge = createEdge((Node)map.get(e.source()),(Node)map.get(e.target()));
						EdgeList eg = new EdgeList();
						eg.add(e);
						setEdgeGroup(newEdge,eg);
						continue;
					}
				}

				Node newNode = createNode();
				Path p = new Path();
				EdgeCursor cursor = group.edges();
				while(cursor.ok()) {
					Edge e = cursor.edge();
					Node n = e.source();
					// The marks keep a non-reachable node in the first component that lists it, so
					// no node lands in two clusters.
					if ((marks[n.index()] == false) && (reachable.getBool(n) == false)) {
						p.add(n);
						marks[n.index()] = true;
					}
					n = e.target();
					if ((marks[n.index()] == false) && (reachable.getBool(n) == false)) {
						p.add(n);
						marks[n.index()] = true;
					}
					cursor.next();
				}
				clusterNodes.set(newNode, p);
				map.put(group, newNode);
			}

			// NOW FOR EACH EDGE GROUP THAT IS A UNIQUE INTERFACE BETWEEN
			// EDGE GROUPS AND REACHABLE SETS, WE MUST RE-BUILD THE EDGE CONNECTIONS
			EdgeList groupOfEdge[] = new EdgeList[graph.edgeCount()];
			Node ep[] = new Node[2];
			// groupOfEdge is filled for the current group just before it is compared, so stale
			// entries from other groups never match it.
			for(int i=0;i<components.length;i++) {
				EdgeList group = components[i];
				Node n = (Node)map.get(group);
				
				if (n == null) continue; //GROUP WAS TURNED INTO A DIRECT EDGE
				// FILL IN EDGE ARRAY
				for(EdgeCursor cursor = group.edges();cursor.ok();cursor.next())
					groupOfEdge[cursor.edge().index()] = group;

				for(EdgeCursor cursor = group.edges();cursor.ok();cursor.next())
				{
					ep[0] = cursor.edge().source();
					ep[1] = cursor.edge().target();
					for(int j=0;j<2;j++)
					{
						Node p = ep[j];
						Node np = (Node)map.get(p);
						if (reachable.getBool(p) == false) continue;
						// One collapsed edge per cluster pair: if np already links to n, its group
						// was collected the first time.
						if (np.findEdge(n) != null) continue;
						EdgeList newEdgeGroup = new EdgeList();
						for(EdgeCursor gc = p.incidentEdges();gc.ok();gc.next()) {
							Edge edge = gc.edge();
							if (reachable.getBool(edge.opposite(p))) continue;
							// Only edges from p into this component's non-reachable side are kept,
							// so the group lists the input edges that this collapsed edge stands
							// for.
							if (groupOfEdge[edge.index()] == group) newEdgeGroup.add(edge);
						}
						Edge es = createEdge(n,np);
						setEdgeGroup(es,newEdgeGroup);
					}
				}
			}
		}
		
		/**
		 * Like groupCycles, but every component first gets a node. Each edge with exactly one
		 * reachable end is added to the collapsed edge between that end's cluster and the
		 * component node, and getEdgeTo reuses an existing edge. Component nodes left with no
		 * non-reachable subnodes are removed afterwards.
		 */
		void groupPaths(NodeMap reachable, EdgeList[] components) {
			Hashtable map = new Hashtable();
			
			//START THE REBUILD OF THE GRAPH
			//MARK THE REACHABLE
			for(NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
			{
				Node n = cursor.node();
				if (reachable.getBool(n) == true)
				{
					Node clusterNode = createNode();
					Path p = new Path();
					p.add(n);
					clusterNodes.set(clusterNode,p);
					map.put(n,clusterNode);
				}
			}
				
			for(int i=0;i<components.length;i++)
				map.put(components[i], createNode());
		
			//FOR EACH SINGLE EDGE GROUP BETWEEN REACHABLE NODES, BUILD THE EDGES
			for(int i=0;i<components.length;i++) {
				EdgeList group = components[i];
				if (group.size()==1) 
				{
					Edge e = group.first();
					if (!reachable.getBool(e.source()) || !reachable.getBool(e.target()))
						continue;
					Edge newEdge = createEdge((Node)map.get(e.source()),(Node)map.get(e.target()));
					EdgeList eg = new EdgeList();
					eg.add(e);
					edgeGroups.set(newEdge,eg);
				}
			}
			
			//FOR EACH EDGE GROUP CONNECT ONE NODE TO THE CLUSTER
			for(int i=0;i<components.length;i++) 
			{
				EdgeList group = components[i];
				for(EdgeCursor cursor = group.edges();cursor.ok();cursor.next())
				{
					Edge e = cursor.edge();
					Node n = null;
					if (reachable.getBool(e.source()) == true && reachable.getBool(e.target()) == false)
						n = e.source();
					else
					if (reachable.getBool(e.target()) == true && reachable.getBool(e.source()) == false)
						n = e.target();
					if (n != null) {
						Node np = (Node)map.get(n);
						Node cluster = (Node)map.get(group);
						Edge ep = np.getEdgeTo(cluster);
						EdgeList eg = null;
						if (ep == null) {
							eg = new EdgeList();
							ep = createEdge(np, cluster);
						} else {
							eg = (EdgeList)edgeGroups.get(ep);
						}
						eg.add(e);
						edgeGroups.set(ep,eg);
					}
				}
			}
			
			//DETERMINE THE SUBNODE GROUPS
			boolean marks[] = new boolean[graph.nodeCount()];
			for(int i=0;i<components.length;i++) {
				Path sub = new Path();
				EdgeList group = components[i];
				for(EdgeCursor cursor = group.edges();cursor.ok();cursor.next()) {
					Edge edge = cursor.edge();
					if ((reachable.getBool(edge.source()) == false)
						&&(marks[edge.source().index()] == false)) {
						sub.add(edge.source());
						marks[edge.source().index()] = true;
					}
					if ((reachable.getBool(edge.target()) == false)
						&& (marks[edge.target().index()] == false)) {
						sub.add(edge.target());
						marks[edge.target().index()] = true;
					}
				}
				Node n = (Node)map.get(group);
				// A component whose endpoints are all reachable, or were all claimed by earlier
				// components, has nothing to hold; its node is removed.
				if (sub.size() == 0)
					removeNode(n);
				else
					clusterNodes.set(n,sub);
			}		
		}
		
		/**
		 * Uses a strict comparison, so on equal edge counts the earliest component wins; returns
		 * null when there are no components.
		 */
		EdgeList findLargestGroup(NodeMap reachable, EdgeList[] components) {
			EdgeList largest = null;
			int largestSize = -1;
			for(int i=0;i<components.length;i++) 
			{	
				EdgeList group = components[i];
				if (group.size() > largestSize)
				{
					largest = group;
					largestSize = group.size();
				}
			}
			return largest;
		}
		
		/**
		 * Components with more than one edge become cluster nodes, and they claim the reachable
		 * nodes first reached from them in a traversal that starts at the largest component. Other
		 * reachable nodes, and degree-one ends of single-edge components, get single-node
		 * clusters. Collapsed edges then join owning clusters to neighbouring ones, and each
		 * component's cluster is filled with its unclaimed non-reachable nodes plus the nodes it
		 * owns.
		 */
		void groupBiconnected(NodeMap reachable, EdgeList[] components) {
			EdgeVisitor edgeToComponent = graph.createEdgeMap();
			NodeMap nodeToComponent = graph.createNodeMap();

			for(int i=0;i<components.length;i++) {	
				EdgeList group = components[i];
				for(EdgeCursor cursor = group.edges();cursor.ok();cursor.next())
					edgeToComponent.set(cursor.edge(),group);
			}
			// The traversal order decides ownership: a reachable node touching several multi-edge
			// components belongs to whichever one the traversal reaches first.
			markReachable(findLargestGroup(reachable,components), reachable, edgeToComponent, new Hashtable(), nodeToComponent);

			for(NodeCursor cursor = graph.nodes();cursor.ok();cursor.next()) {
				EdgeList el = (EdgeList)nodeToComponent.get(cursor.node());
			}

			Hashtable map = new Hashtable();
			
			//MARK THE BICONNECTED COMPONENTS, TO BECOME NODES
			for(int i=0;i<components.length;i++) {	
				EdgeList group = components[i];
				if (group.size()>1)
					map.put(group,createNode());
			}
			
			//MARK THE REACHABLE FOR NODES OUTSIDE THE BICONNECTED COMPONENTS
			for(NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
			{
				Node n = cursor.node();
				// Nodes already owned by a multi-edge component are represented by that
				// component's node and get no cluster of their own.
				if (reachable.getBool(n) && (nodeToComponent.get(n) == null))
				{
					Node clusterNode = createNode();
					map.put(n,clusterNode);
					Path p = new Path();
					p.add(n);
					setCluster(clusterNode,p);
				}
			}
			
			//MARK THE ONE NODE COMPONENTS FOR NODES OUTSIDE THE BICONNECTED COMPONENTS
			Node ep[] = new Node[2];
			for(int i=0;i<components.length;i++) {	
				EdgeList group = components[i];
				// A degree-one end of a single-edge component gets a fresh single-node cluster
				// even if it already has one, and the map then points to the newer cluster.
				if (group.size() == 1)
				{
					Edge e = group.first();
					ep[0] = e.source();
					ep[1] = e.target();
					for(int j=0;j<2;j++) {
						Node n = ep[j];
						if (n.degree() == 1) {
							Node clusterNode = createNode();
							map.put(n,clusterNode);
							Path p = new Path();
							p.add(n);
							setCluster(clusterNode,p);
						}
					}
				}
			}
			
			for(NodeCursor cursor = graph.nodes();cursor.ok();cursor.next()) {
				Node n = cursor.node();
				// Owned nodes connect outward: each incident edge outside the owning component is
				// routed to the collapsed node of that edge's own component, or else to the far
				// node's component or single-node cluster.
				if (nodeToComponent.get(n) != null) {
					EdgeList el = (EdgeList)nodeToComponent.get(n);
					Node clusterNode = (Node)map.get(el);
					for(EdgeCursor inner = n.incidentEdges();inner.ok();inner.next()) {
						Edge adjacentEdge = inner.edge();
						if (edgeToComponent.get(adjacentEdge) == el) continue;
						Node adjacentNode = (Node)map.get(edgeToComponent.get(adjacentEdge));
						if (adjacentNode == null) {
							Node o = adjacentEdge.opposite(n);
							EdgeList oppositeComponent = (EdgeList)nodeToComponent.get(o);
							if (oppositeComponent != null) {
								adjacentNode = (Node)map.get(oppositeComponent);
							} else {
								adjacentNode = (Node)map.get(o);
							}
						}
						// Several input edges between the same two clusters share one collapsed
						// edge, and the input edges build up in its group.
						Edge newEdge = clusterNode.findEdge(adjacentNode);
						EdgeList ledge = null;
						if (newEdge == null) {
							newEdge = createEdge(clusterNode,adjacentNode);
							ledge = new EdgeList();
						} else
							ledge = getEdgeGroup(newEdge);
						ledge.add(adjacentEdge);
						setEdgeGroup(newEdge,ledge);
					}
				}
				else
				if (reachable.getBool(n)==true) 
				{
					Node clusterNode = (Node)map.get(n);
					for(EdgeCursor inner = n.incidentEdges();inner.ok();inner.next()) {
						Edge adjacentEdge = inner.edge();
						Node adjacentNode = (Node)map.get(adjacentEdge.opposite(n));
						if (adjacentNode != null) {
							if (clusterNode.findEdge(adjacentNode) == null) {
								Edge newEdge = createEdge(clusterNode,adjacentNode);
								EdgeList ledge = new EdgeList();
								ledge.add(adjacentEdge);
								setEdgeGroup(newEdge,ledge);
							}
						}
					}
				}		
			}
			
			// A two-node, one-edge input may still have no collapsed edge between its two endpoint
			// clusters here; this adds it.
			if ((graph.nodeCount() == 2) && (graph.edgeCount() == 1)) 	{
				Edge e = graph.edges().edge();
				Node s = (Node)map.get(e.source());
				Node t = (Node)map.get(e.target());
				if ((t!=null)&&(s!=null)&&(t.findEdge(s)==null))
				{
					Edge newEdge = createEdge(s,t);
					EdgeList ledge = new EdgeList();
					ledge.add(e);
					setEdgeGroup(newEdge,ledge);
				}
			}	
				
			//DETERMINE THE SUBNODE GROUPS
			int marks[] = new int[graph.nodeCount()];
			// k never changes, so a node claimed by one component's cluster is never added to a
			// later one.
			int k = 1;
			
			for(int i=0;i<components.length;i++) {
				EdgeList group = components[i];
				Node n = (Node)map.get(group);
				if (n!=null)
				{
					Path sub = getCluster(n);
					if (sub == null) {
						sub = new Path();
						setCluster(n,sub);
					}

					for(EdgeCursor cursor = group.edges();cursor.ok();cursor.next()) {
						Edge edge = cursor.edge();
						if ((marks[edge.source().index()] != k)
							&& ((reachable.getBool(edge.source()) == false)
							|| (nodeToComponent.get(edge.source()) == group))) {
							marks[edge.source().index()] = k;
							sub.add(edge.source());
						}
						if ((marks[edge.target().index()] != k)
							&& ((reachable.getBool(edge.target()) == false)
							|| (nodeToComponent.get(edge.target()) == group))) {
							marks[edge.target().index()] = k;
							sub.add(edge.target());
						}
					}
				}
			}
			graph.disposeEdgeMap(edgeToComponent);
			graph.disposeNodeMap(nodeToComponent);
		}
		
		/**
		 * Depth-first walk over components: every reachable, still unowned endpoint is claimed,
		 * but only by a component of more than one edge, and then the walk recurses into the
		 * component of each edge at that node.
		 */
		void markReachable(EdgeList group,NodeMap reachable, EdgeVisitor edgeToComponent, Hashtable visited, NodeMap nodeToComponent) {
				// The visited set stops the recursion from visiting a group twice; recursion depth can
				// grow with the number of groups.
				if (group == null || visited.containsKey(group) == true) 
					return;
				visited.put(group,Boolean.TRUE);
				Node ep[] = new Node[2];
				for(EdgeCursor ec = group.edges();ec.ok();ec.next()) {
						Edge e = ec.edge();
						ep[0] = e.source();
						ep[1] = e.target();
						for(int i=0;i<2;i++) {
							Node s = ep[i];
							if (reachable.getBool(s) == false)
								continue;
							if (nodeToComponent.get(s) != null)
								continue;
							// A single-edge component claims nothing, so its endpoints stay free
							// for the next multi-edge component the walk reaches through them.
							if (group.size()>1)
								nodeToComponent.set(s, group);
							for(EdgeCursor cursor = s.incidentEdges();cursor.ok();cursor.next()) 
								markReachable((EdgeList)edgeToComponent.get(cursor.edge()),reachable,edgeToComponent,visited,nodeToComponent);
						}
				}
		}
		
		/**
		 * For each collapsed edge that stands for several input edges, the far ends of those edges
		 * are chained with temporary input edges, in group order, unless the ends are already
		 * adjacent. For a group a-x, a-y, a-z anchored at a, it adds x-y and y-z.
		 */
		void createGroupEdges() {
			groupEdges = new Hashtable();
			if (mode == MODE_EDGE_GROUP) {
				for(EdgeCursor cursor = edges();cursor.ok();cursor.next()) {
					Edge e = cursor.edge();
					EdgeList el  = getEdgeGroup(e);
					if (el.size()<=1) continue;
					EdgeCursor ec = el.edges();
					// For collapsed edges made by groupCycles, the target is the reachable node's
					// single-node cluster, so its first subnode is the shared endpoint.
					Node anch = getCluster(e.target()).first();
					Node last = ec.edge().opposite(anch);
					for(ec.next();ec.ok();ec.next())
					{
						Node n = ec.edge().opposite(anch);
						if (last.findEdge(n) == null) {
							Edge tep = graph.createEdge(last,n);
							groupEdges.put(tep,Boolean.TRUE);
						}
						last = n;
					}				
				}
			}
		}
		
		/**
		 * Deletes only edges recorded in groupEdges, so input edges are kept; it must follow
		 * createGroupEdges, which creates the table.
		 */
		void removeGroupEdges() {
			if (mode == MODE_EDGE_GROUP) {
				for(EdgeCursor cursor = graph.edges();cursor.ok();cursor.next()) 
					if (groupEdges.containsKey(cursor.edge()))
						graph.removeEdge(cursor.edge());
			}		
		}
		
		/**
		 * Logs each cluster's subnodes and each collapsed edge's input edges; it needs every node
		 * to have a cluster and every edge a group.
		 */
		void printClusters() {
			for(NodeCursor cursor = nodes();cursor.ok();cursor.next()) {
				Node n = cursor.node();
				Log.print("node "+n+" subnodes-> ");
				for(NodeCursor inner = getCluster(n).nodes();inner.ok();inner.next())
					Log.print(" "+inner.node());
				Log.println("");
			}
			for(EdgeCursor cursor = edges();cursor.ok();cursor.next()) {
				Edge e = cursor.edge();
				Log.print("edge "+e+" subedges-> ");
				for(EdgeCursor inner = getEdgeGroup(e).edges();inner.ok();
					inner.next())
					Log.print(" "+inner.edge());
				Log.println("");
			}
		}
	}
