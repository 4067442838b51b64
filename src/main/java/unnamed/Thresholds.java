/*
 * Mutable pair of float limits, 0.001 low and 0.099 high by default, created only within the
 * package.
 */
package unnamed;

public class Thresholds {
    public float highLimit = 0.099f;
    public float lowLimit = 0.001f;

    Thresholds() {
    }
}
