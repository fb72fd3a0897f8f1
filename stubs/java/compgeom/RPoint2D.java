// Stand-in for the compgeom library's RPoint2D: a point with exact rational coordinates.
package compgeom;

public final class RPoint2D {

    final Rational x;
    final Rational y;

    public RPoint2D(Rational x, Rational y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RPoint2D)) {
            return false;
        }
        RPoint2D other = (RPoint2D) o;
        return x.equals(other.x) && y.equals(other.y);
    }

    @Override
    public int hashCode() {
        return 31 * x.hashCode() + y.hashCode();
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
