package unnamed;

/**
 * Base for types that expose a Schema; serialize encodes any object through one shared
 * binary-protocol codec.
 */
public abstract class ObjectSerializer {

    public static final SerializerBuilder CODEC = SerializerBuilder.builder().withProtocol(ProtocolType.BINARY).build();

    public static byte[] serialize(Object object) {
        return CODEC.serialize(object);
    }

    public abstract Schema getSchema();
}
