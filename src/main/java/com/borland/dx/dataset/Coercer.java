/*
 * Swaps per-column override variants in for row values and converts values between them. Overrides
 * are indexed by column ordinal, and a null entry means that column is not coerced. Coercion into
 * overrides (init, coerceToColumn) only covers ordinals in [startIndex, endIndex).
 */
package com.borland.dx.dataset;

public class Coercer {

    private transient Variant[] overrides;
    private transient Variant[] coerced;
    private transient int startIndex;
    private transient int endIndex;
    private transient StorageDataSet dataSet;

    public Variant coerceFromColumn(Column column, Variant sourceValue) {
        int colNum = column.ordinal;
        // Converts into the override's own variant, so the returned object is reused and
        // overwritten by the next call for this column.
        if (overrides[colNum] != null) {
            if (column.fromColumnCoercer != null)
                column.fromColumnCoercer.coerceFromColumn(dataSet, column, sourceValue, overrides[colNum]);
            else
                overrides[colNum].setAsVariant(sourceValue);
            return overrides[colNum];
        }

        return sourceValue;
    }

    /**
     * Writes each override in range back into the matching src variant, through the column's
     * coercer when it has one.
     */
    public void coerceToColumn(Column[] columns, Variant[] src) {
        for (int cnt = startIndex; cnt < endIndex; cnt++) {
            if (overrides[cnt] != null) {
                Column column = columns[cnt];
                if (column.toColumnCoercer != null)
                    column.toColumnCoercer.coerceToColumn(dataSet, column, overrides[cnt], src[cnt]);
                else
                    src[cnt].setAsVariant(overrides[cnt]);
            }
        }
    }

    /**
     * Returns a shallow copy of src in which override variants replace the entries for in-range
     * columns.
     */
    public Variant[] init(Variant[] src) {
        coerced = new Variant[src.length];
        System.arraycopy(src, 0, coerced, 0, coerced.length);
        for (int i = startIndex; i < endIndex; i++) {
            if (overrides[i] != null) coerced[i] = overrides[i];
        }

        return coerced;
    }

    public Coercer(StorageDataSet ds, Variant[] overrides, int start, int end) {
        dataSet = ds;
        this.overrides = overrides;
        startIndex = start;
        endIndex = end;
    }


}
