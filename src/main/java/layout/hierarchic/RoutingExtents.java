package layout.hierarchic;

/**
 * Room a layer needs above and below its nodes for edges routed around them.
 */
class RoutingExtents
{
  /**
   * Both extents start at 0. applySpacing adds a layer's topExtent to the bottomExtent of the
   * layer above.
   */
  double topExtent;
  double bottomExtent;
}
