package calrarel.util;

/**
 * The lines that a StatsCanvas draws, for the tests outside its package.
 */
public final class TrafficLines {

    private TrafficLines() {
    }

    /**
     * A public way in, so tests in other packages can read the lines the canvas draws.
     */
    public static String[] of(StatsCanvas canvas) {
        return canvas.getLines();
    }
}
