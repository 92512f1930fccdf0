/*
 * Holds one growable list of Element values and a shared default instance that the static
 * initializer creates once. newBuilder gets its builder from that instance, and D returns a fixed
 * object for each integer code it knows.
 */
package unnamed;

public final class EntryListMessage extends mra implements eta {
    private static final EntryListMessage DEFAULT_INSTANCE;
    private ElementList elements = mra.v();

    public static ElementBuilder newBuilder() {
        return (ElementBuilder)DEFAULT_INSTANCE.B();
    }

    public static EntryListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * A null value throws NullPointerException through getClass before the list is touched. A list
     * that is not mutable is first replaced by the result of mra.w, and only then is the value
     * appended.
     */
    public static void addElement(EntryListMessage m, Element value) {
        value.getClass();
        if (!m.elements.isMutable()) {
            m.elements = mra.w(m.elements);
        }
        m.elements.add(value);
    }

    @Override
    public final Object D(int method, Object p, Object q) {
        switch (method) {
            case 1:
                return (byte)1;
            case 3:
                return mra.y(DEFAULT_INSTANCE, "", new Object[]{"", Element.class});
            case 4:
                return new EntryListMessage();
            case 5:
                return new ElementBuilder(null);
            case 6:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        // DEFAULT_INSTANCE is assigned during class initialization, so newBuilder and
        // getDefaultInstance never see it as null.
        EntryListMessage m = new EntryListMessage();
        DEFAULT_INSTANCE = m;
        mra.z(EntryListMessage.class, m);
    }
}
