/*
 * Plain mutable holder for request info, server response, response info and a timestamp.
 */
package unnamed;

public final class RequestState {
    public RequestInfo requestInfo;
    public ServerResponse serverResponse;
    public ResponseInfo responseInfo;
    public long timestamp;
}
