package dev.ralnomex.gpu.dfc;

/**
 * Exposes a jigsaw piece's beard (per-box source cells, bounds and weight terms) as flat data, so the beard
 * contribution can be evaluated from tables instead of per cell.
 */
public interface ScBeardBoxAccess {
    /** Fills {@code box} with one beard box's data; returns whether it was written. */
    boolean ralnomex$beardBox(int[] box);

    /**
     * Weight terms of the beard box at the given index, in flat integer form.
     */
    int[] ralnomex$beardTerms(int index);

    /**
     * Flat tables the beard contribution is read from instead of being evaluated per cell.
     */
    double[] ralnomex$beardTables();

    int BEARD_TABLES_LEN = 31070;
}
