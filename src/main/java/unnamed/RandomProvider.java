package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class RandomProvider extends RandomSource {
   @Override
   public Random getRandom() {
      // This is the calling thread's generator, so don't hand it to other threads.
      ThreadLocalRandom random = ThreadLocalRandom.current();
      Intrinsics.e(random, "current()");
      return random;
   }
}
