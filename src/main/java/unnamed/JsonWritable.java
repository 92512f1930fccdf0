/*
 * Objects that write themselves into a streaming JsonWriter, passing on I/O failures.
 */
package unnamed;

import android.util.JsonWriter;

import java.io.IOException;

public interface JsonWritable
{
  void writeTo(JsonWriter writer) throws IOException;
}
