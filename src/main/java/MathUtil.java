/**
 * Fixed-point helpers: speeds and positions in 1/32 px, angles in 1/32 degree.
 */
public final class MathUtil {
    /** A speed of whole + thousandths / 1000 px per tick in 1/32 px. */
    public static int between(int whole, int thousandths) {
        // between(1, 500) is 32 + 16000 / 1000 = 48, that is 1.5 px; the division truncates.
        return (whole << 5) + (thousandths << 5) / 1000;
    }

    /** The sine of angle (1/32 degree), in 1/32. */
    public static int sin(int angle) {
        // Angle 2880 is 90 degrees and gives 32; the cast truncates toward zero.
        return (int) (Math.sin(Math.toRadians(angle / 32.0)) * 32);
    }

    public static int[] vector(int ax, int ay, int bx, int by) {
        return new int[]{ax - bx, ay - by};
    }

    public static int cross(int[] u, int[] v) {
        return u[0] * v[1] - u[1] * v[0];
    }
}
