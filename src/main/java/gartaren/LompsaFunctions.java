package gartaren;

/**
 * Math helpers that CLDC 1.1 lacks: it has no Math.pow, String.format or java.text.
 */
public class LompsaFunctions {

    /**
     * Returns x to the power of the whole number n (n >= 0), by repeated squaring.
     */
    public static double pow(double x, int n) {
    	double result = 1;
    	while (n > 0) {
    		if ((n & 1) == 1) result *= x;
    		x *= x;
    		n >>= 1;
    	}
    	return result;
    }

    /**
     * Returns x in plain decimal notation with two decimals, e.g. 1200.0 gives "1200.00" where
     * Double.toString would give "1200.0", and 1.0E7 gives "10000000.00".
     */
    public static String formatDouble(double x) {
    	long cents = (long) (x * 100 + 0.5);
    	long fraction = cents % 100;
    	return (cents / 100) + (fraction < 10 ? ".0" : ".") + fraction;
    }
}
