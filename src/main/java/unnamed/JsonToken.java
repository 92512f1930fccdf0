/*
 * Token kinds for JSON structure, names, scalar values and end of input.
 */
package unnamed;

public enum JsonToken {
   BEGIN_ARRAY,
   END_ARRAY,
   BEGIN_OBJECT,
   END_OBJECT,
   NAME,
   STRING,
   NUMBER,
   BOOLEAN,
   NULL,
   END_DOCUMENT;

   JsonToken() {
   }
}
