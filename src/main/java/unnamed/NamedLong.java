/*
 * Name and value pair whose value is boxed as a Long, with booleans stored as 1 or 0. equals and
 * hashCode both use name and value, so equal pairs hash alike in sets and maps.
 */
package unnamed;

public class NamedLong {
   public String name;
   public Long value;

   public NamedLong(String name, long value) {
      this.name = name;
      this.value = Long.valueOf(value);
   }

   /**
    * true becomes 1L and false 0L, so ("x", true) equals ("x", 1L).
    */
   public NamedLong(String name, boolean value) {
      this(name, value ? 1L : 0L);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof NamedLong)) {
         return false;
      } else {
         NamedLong k = (NamedLong) o;
         return !this.name.equals(k.name) ? false : (this.value != null ? this.value.equals(k.value) : k.value == null);
      }
   }

   @Override
   public int hashCode() {
      int result = this.name.hashCode();
      result = 31 * result + (this.value != null ? this.value.hashCode() : 0);
      return result;
   }
}
