package unnamed;

public interface ArtistRequestHandler {
    void consume(PacketData data);

    void init(TimestampSource timestampSource, TrackOutputFactory outputFactory, TrackIds.Generator idGenerator);
}
