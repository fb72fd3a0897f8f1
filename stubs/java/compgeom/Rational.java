// Stand-in for the compgeom library's Rational: an exact fraction of BigIntegers (NaN when undefined).
package compgeom;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Kept in lowest terms with a positive denominator; a zero denominator is NaN.
 */
public final class Rational implements Comparable<Rational> {

    private static final Rational NAN = new Rational(BigInteger.ZERO, BigInteger.ZERO);

    private final BigInteger numerator;
    private final BigInteger denominator;

    /** Parses decimal text such as "-122.084" or "1.0E-4"; anything else gives NaN. */
    public Rational(String text) {
        BigInteger num = BigInteger.ZERO;
        BigInteger den = BigInteger.ZERO;
        try {
            BigDecimal value = new BigDecimal(text.trim());
            if (value.scale() > 0) {
                num = value.unscaledValue();
                den = BigInteger.TEN.pow(value.scale());
            } else {
                num = value.toBigIntegerExact();
                den = BigInteger.ONE;
            }
        } catch (NumberFormatException | ArithmeticException e) {
            // not a finite decimal: NaN
        }
        BigInteger[] reduced = reduce(num, den);
        this.numerator = reduced[0];
        this.denominator = reduced[1];
    }

    private Rational(BigInteger numerator, BigInteger denominator) {
        BigInteger[] reduced = reduce(numerator, denominator);
        this.numerator = reduced[0];
        this.denominator = reduced[1];
    }

    private static BigInteger[] reduce(BigInteger num, BigInteger den) {
        if (den.signum() == 0) {
            return new BigInteger[] {BigInteger.ZERO, BigInteger.ZERO};
        }
        if (den.signum() < 0) {
            num = num.negate();
            den = den.negate();
        }
        BigInteger gcd = num.gcd(den);
        return new BigInteger[] {num.divide(gcd), den.divide(gcd)};
    }

    public boolean isNaN() {
        return denominator.signum() == 0;
    }

    Rational add(Rational other) {
        if (isNaN() || other.isNaN()) {
            return NAN;
        }
        return new Rational(numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
                denominator.multiply(other.denominator));
    }

    Rational subtract(Rational other) {
        return add(new Rational(other.numerator.negate(), other.denominator));
    }

    Rational multiply(Rational other) {
        if (isNaN() || other.isNaN()) {
            return NAN;
        }
        return new Rational(numerator.multiply(other.numerator), denominator.multiply(other.denominator));
    }

    /** Sign of this value; NaN has none and counts as 0. */
    int signum() {
        return numerator.signum();
    }

    /** Orders by value; NaN sorts after every number. */
    @Override
    public int compareTo(Rational other) {
        if (isNaN() || other.isNaN()) {
            return Boolean.compare(isNaN(), other.isNaN());
        }
        return numerator.multiply(other.denominator).compareTo(other.numerator.multiply(denominator));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rational)) {
            return false;
        }
        Rational other = (Rational) o;
        return numerator.equals(other.numerator) && denominator.equals(other.denominator);
    }

    @Override
    public int hashCode() {
        return 31 * numerator.hashCode() + denominator.hashCode();
    }

    @Override
    public String toString() {
        if (isNaN()) {
            return "NaN";
        }
        return denominator.equals(BigInteger.ONE) ? numerator.toString() : numerator + "/" + denominator;
    }
}
