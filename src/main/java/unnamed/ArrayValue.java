/*
 * Holds a fixed-size, possibly nested array of Value items. A d-dimensional array is an ArrayValue
 * whose elements are (d-1)-dimensional ArrayValue objects, down to one-dimensional leaves that
 * start as IntValue(0). getAt and setAt walk one nesting level per index and use dimensionCount to
 * find the leaf level.
 */
package unnamed;

public final class ArrayValue extends Value {
    private Value[] elements;
    public byte dimensionCount = 0;

    /**
     * With fewer indices than dimensions an inner ArrayValue comes back: for dimensions {2,3},
     * getAt({1,2}) returns leaf item 2 of row 1, while getAt({1}) returns row 1 itself.
     */
    public final Object getAt(int[] indices) {
        ArrayValue x = this;
        for (int i = 0; i < indices.length; i++) {
            if (x.dimensionCount == 1) {
                return x.elements[indices[i]];
            }
            x = (ArrayValue) x.elements[indices[i]];
        }
        return x;
    }

    public final void setAt(int[] indices, Object value) {
        ArrayValue x = this;
        for (int i = 0; i < indices.length; i++) {
            if (x.dimensionCount == 1) {
                x.elements[indices[i]] = (Value) value;
            } else {
                x = (ArrayValue) x.elements[indices[i]];
            }
        }
    }

    public final Object getElement(int index) {
        return this.elements[index];
    }

    public final int size() {
        return this.elements.length;
    }

    public ArrayValue(int[] dimensions) {
        initArray(dimensions);
    }

    private void initArray(int[] dimensions) {
        // Each level records how many dimensions lie at and below it, so leaves hold 1; dimensions
        // needs at least one entry because its first size is read before this check.
        this.dimensionCount = (byte) dimensions.length;
        int size = dimensions[0];
        if (this.dimensionCount <= 1) {
            this.elements = new Value[size];
            for (int i = 0; i < size; i++) {
                this.elements[i] = new IntValue(0);
            }
            return;
        }
        // Each child receives the remaining sizes; e.g. {2,3} makes two ArrayValue rows of three
        // IntValue(0) each.
        int[] dims2 = new int[this.dimensionCount - 1];
        System.arraycopy(dimensions, 1, dims2, 0, this.dimensionCount - 1);
        this.elements = new ArrayValue[size];
        for (int i2 = 0; i2 < this.elements.length; i2++) {
            this.elements[i2] = new ArrayValue(dims2);
        }
    }

    public final String describe() {
        Value[] items = this.elements;
        return new StringBuffer("Array[").append(items).toString() == null ? "" : new StringBuffer(String.valueOf(this.elements.length)).append("]").toString();
    }
}
