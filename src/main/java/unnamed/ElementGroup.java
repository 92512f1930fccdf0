/*
 * Holds an array of Format values as a group. It finds an element's position by reference and
 * compares groups by array contents, with a lazily cached hash.
 */
package unnamed;

import com.google.android.exoplayer2.Format;
import java.util.Arrays;

public final class ElementGroup {
  public int hashCache;
  public final Format[] elements;
  public final int size;

  public ElementGroup(final Format... elements) {
    this.elements = elements;
    size = elements.length;
  }

  public final int indexOf(Format channel) {
    // Every element is searched.
    for (int n = 0; n < size; n++) {
      // Compares references, not equals, so an equal but distinct Format gives -1; the first
      // matching position wins.
      if (channel == elements[n]) {
        return n;
      }
    }
    return -1;
  }

  public final Format getElement(int index) {
    return elements[index];
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj != null && ElementGroup.class == obj.getClass()) {
      ElementGroup other = (ElementGroup) obj;
      if (Arrays.equals(elements, other.elements)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    int hash = hashCache;
    // Zero means no hash is cached yet, so 527 plus the array hash is computed and stored.
    if (hash == 0) {
      hash = (527 + Arrays.hashCode(elements));
      hashCache = hash;
    }
    return hash;
  }
}
