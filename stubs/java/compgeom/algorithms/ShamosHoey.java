// Stand-in for the compgeom library's Shamos-Hoey test: decides exactly whether any two segments intersect.
package compgeom.algorithms;

import compgeom.RLineSegment2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Each pair of segments is tested with exact rational arithmetic, which for the few edges of a
 * drawn shape answers the same question as the sweep line, degenerate cases included.
 */
public final class ShamosHoey {

    private ShamosHoey() {
    }

    /**
     * @param ignoreEndPoints when true, two segments meeting only at a point that is an end point of
     *                        both (as adjacent polygon edges do) do not count as intersecting; a
     *                        crossing, an end point touching another segment's inside, or a
     *                        collinear overlap always counts
     */
    public static boolean intersectionExists(Collection<RLineSegment2D> segments, boolean ignoreEndPoints) {
        List<RLineSegment2D> list = new ArrayList<>(segments);
        for (int i = 0; i < list.size(); i++) {
            for (int j = i + 1; j < list.size(); j++) {
                if (list.get(i).intersects(list.get(j), ignoreEndPoints)) {
                    return true;
                }
            }
        }
        return false;
    }
}
