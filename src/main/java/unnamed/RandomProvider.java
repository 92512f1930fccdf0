/*
 * Kotlin Random backed by ThreadLocalRandom, fetched on each getImpl call so each calling thread
 * uses its own generator.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

public final class RandomProvider extends AbstractPlatformRandom {
   @Override
   public Random getImpl() {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      Intrinsics.checkNotNullExpressionValue(random, "current()");
      return random;
   }
}
