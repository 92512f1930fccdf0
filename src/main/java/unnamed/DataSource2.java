/*
 * Keyed source that takes a callback and fetches one data item asynchronously.
 */
package unnamed;

public interface DataSource2 {
    String getKey();
    
    void setCallback(DataCallback callback);
    
    AsyncResult<DataItem> fetch(boolean refresh);
}
