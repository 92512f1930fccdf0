/*
 * Holds four ByteString values in a protobuf lite message, with one bit per value recording which
 * ones have been set. A single default instance is created and registered when the class loads,
 * and newBuilder and parseFrom both start from it. The values change only through the static
 * setters, which take the target message as their first argument.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzglc;

public final class ArtistInfoProto extends GeneratedMessageLite
        implements ArtistInfoProtoOrBuilder {
    /**
     * Presence bits are 1, 2, 4 and 8 for the first to fourth value, so setting the second and
     * fourth gives 10. The getters do not consult these bits.
     */
    private int bitField;
    private ByteString firstValue;
    private ByteString secondValue;
    private ByteString thirdValue;
    private ByteString fourthValue;

    private static final ArtistInfoProto defaultInstance;

    static {
        // Registering the default instance here lets GeneratedMessageLite find it by class before
        // any builder or parse call.
        defaultInstance = new ArtistInfoProto();
        GeneratedMessageLite.registerDefaultInstance(ArtistInfoProto.class,
                defaultInstance);
    }

    public ArtistInfoProto() {
        // All four values start as ByteString.EMPTY, so a fresh message returns EMPTY from every
        // getter.
        ByteString empty = ByteString.EMPTY;
        this.firstValue = empty;
        this.secondValue = empty;
        this.thirdValue = empty;
        this.fourthValue = empty;
    }

    public static ArtistInfoBuilder newBuilder() {
        return (ArtistInfoBuilder) defaultInstance.createBuilder();
    }

    public static
    ArtistInfoProto getDefaultInstance() {
        return defaultInstance;
    }

    public static
    ArtistInfoProto parseFrom(final byte[] data,
                                        final ExtensionRegistryLite er) throws zzglc {
        return (ArtistInfoProto) GeneratedMessageLite.parseFrom(defaultInstance,
                data,
                er);
    }

    public static
    void setFirstValue(final ArtistInfoProto self,
                                 final ByteString value) {
        // The bit is set before the value is stored, and setting the value again leaves the bit
        // set.
        self.bitField |= 1;
        self.firstValue = value;
    }

    public static
    void setSecondValue(final ArtistInfoProto self,
                                  final ByteString value) {
        self.bitField |= 2;
        self.secondValue = value;
    }

    public static
    void setThirdValue(final ArtistInfoProto self,
                                 final ByteString value) {
        self.bitField |= 4;
        self.thirdValue = value;
    }

    public static
    void setFourthValue(final ArtistInfoProto self,
                                  final ByteString value) {
        self.bitField |= 8;
        self.fourthValue = value;
    }

    @Override
    public final
    Object dynamicMethod(final int method,
                         final Object arg0,
                         final Object arg1) {
        // Dispatches on method minus one: 0 returns byte 1, 3 returns a new empty message, 4 a new
        // builder and 5 the shared default. Case 1 and any unlisted value return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objArr = {"",
                        "",
                        "",
                        "",
                        ""};
                return GeneratedMessageLite.newMessageInfo(defaultInstance,
                        "",
                        objArr);
            case 3:
                return new ArtistInfoProto();
            case 4:
                return new ArtistInfoBuilder(null);
            case 5:
                return defaultInstance;
            default:
                return null;
        }
    }

    public final
    ByteString getFirstValue() {
        return this.firstValue;
    }

    public final
    ByteString getSecondValue() {
        return this.secondValue;
    }

    public final
    ByteString getFourthValue() {
        return this.fourthValue;
    }

    public final
    ByteString getThirdValue() {
        return this.thirdValue;
    }
}
