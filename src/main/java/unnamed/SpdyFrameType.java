package unnamed;

/**
 * Frame type.
 */
public enum SpdyFrameType {
    /**
     * SYN_STREAM frame.
     */
    SPDY_SYN_STREAM,
    /**
     * SYN_REPLY frame.
     */
    SPDY_REPLY,
    /**
     * HEADERS frame.
     */
    SPDY_HEADERS,
    /**
     * An HTTP HEADERS frame.
     */
    HTTP_20_HEADERS

}
