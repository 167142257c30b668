package unnamed;

/** A stack of soul stones in the bag. */
public final class ConsumableStack {
    public ConsumableType type;
    public int count;

    public ConsumableStack(ConsumableType type, int count) {
        this.type = type;
        this.count = count;
    }

    /**
     * Only the type's name is shown; the text around it is passed to the text drawer as it stands.
     */
    public final String describe() {
        return new StringBuffer("{fc=s0,bc=0}").append(type.name).append("{default}").toString();
    }
}
