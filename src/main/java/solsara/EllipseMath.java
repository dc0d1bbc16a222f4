package solsara;

public final class EllipseMath {
    private EllipseMath() {
    }

    /**
     * Perimeter of an ellipse with semi-axes a and b (Ramanujan's second approximation).
     */
    public static double perimeter(double a, double b) {
        if (a + b == 0) return 0;
        double h = (a - b) * (a - b) / ((a + b) * (a + b));
        return Math.PI * (a + b) * (1 + 3 * h / (10 + Math.sqrt(4 - 3 * h)));
    }
}
