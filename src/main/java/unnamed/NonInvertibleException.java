package unnamed;

/**
 * Thrown by CoordinateOffsetter.updateTransform when the view's screen matrix has no inverse.
 */
class NonInvertibleException extends Exception {
    NonInvertibleException() {
        super("screen matrix is not invertible");
    }
}
