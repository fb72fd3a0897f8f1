// Stand-in for the compgeom library's RLineSegment2D: a closed segment between two rational points.
package compgeom;

import java.util.ArrayList;
import java.util.List;

public final class RLineSegment2D {

    final RPoint2D p1;
    final RPoint2D p2;

    public RLineSegment2D(RPoint2D p1, RPoint2D p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    /**
     * Whether this segment and the other share a point. With ignoreEndPoints, meeting at a single
     * point that is an end point of both does not count.
     */
    public boolean intersects(RLineSegment2D other, boolean ignoreEndPoints) {
        int d1 = side(other.p1);
        int d2 = side(other.p2);
        int d3 = other.side(p1);
        int d4 = other.side(p2);
        if (d1 * d2 > 0 || d3 * d4 > 0) {
            return false;
        }

        RPoint2D touch;
        if (d1 == 0 && d2 == 0 && d3 == 0 && d4 == 0) {
            // Collinear: the common part is bounded by the end points lying on the other segment.
            List<RPoint2D> common = new ArrayList<>();
            for (RPoint2D p : new RPoint2D[] {other.p1, other.p2}) {
                if (spans(p) && !common.contains(p)) {
                    common.add(p);
                }
            }
            for (RPoint2D p : new RPoint2D[] {p1, p2}) {
                if (other.spans(p) && !common.contains(p)) {
                    common.add(p);
                }
            }
            if (common.isEmpty()) {
                return false;
            }
            if (common.size() > 1) {
                return true;
            }
            touch = common.get(0);
        } else if (d1 == 0) {
            touch = other.p1;
        } else if (d2 == 0) {
            touch = other.p2;
        } else if (d3 == 0) {
            touch = p1;
        } else if (d4 == 0) {
            touch = p2;
        } else {
            // A proper crossing, inside both segments.
            return true;
        }
        return !(ignoreEndPoints && hasEndPoint(touch) && other.hasEndPoint(touch));
    }

    /** Twice the signed area of (p1, p2, p): positive when p is left of p1->p2, 0 when collinear. */
    private int side(RPoint2D p) {
        return p2.x.subtract(p1.x).multiply(p.y.subtract(p1.y))
                .subtract(p2.y.subtract(p1.y).multiply(p.x.subtract(p1.x))).signum();
    }

    /** Whether p, known to be on this segment's line, lies within the segment's bounding box. */
    private boolean spans(RPoint2D p) {
        return between(p.x, p1.x, p2.x) && between(p.y, p1.y, p2.y);
    }

    private boolean hasEndPoint(RPoint2D p) {
        return p.equals(p1) || p.equals(p2);
    }

    private static boolean between(Rational v, Rational a, Rational b) {
        return a.compareTo(b) <= 0 ? a.compareTo(v) <= 0 && v.compareTo(b) <= 0
                : b.compareTo(v) <= 0 && v.compareTo(a) <= 0;
    }

    @Override
    public String toString() {
        return p1 + "-" + p2;
    }
}
