/*
 * Returns random ints in [0, bound) by retrying java.util.Random values whose remainder is
 * negative.
 */
import java.util.Random;

public final class BoundedRandom {
  public Random random;

  public BoundedRandom() {
    random = new Random();
  }

  public final int nextBounded(int bound) {
    int result = random.nextInt() % bound;
    while(result < 0 || result >= bound)
      result = random.nextInt() % bound;
    return result;
  }
}
