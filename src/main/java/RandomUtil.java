/*
 * Shared random integers: masking the sign bit keeps randomBelow within 0..below-1, and
 * randomBetween includes both ends.
 */
import java.util.Random;

public class RandomUtil{
  private static Random random=new Random();
  public RandomUtil(){
  }
  public static int randomBelow(int below){
    return (random.nextInt()&0x7FFFFFFF)%below;
  }
  public static int randomBetween(int min,int max){
    return randomBelow(max-min+1)+min;
  }
}
