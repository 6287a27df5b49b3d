/**
 * Tracks four formations, each with a level from 1 to 10 and a progress counter, and turns the
 * selected one into percentage bonuses. levels and progress are static, so every Formation
 * instance shares them and constructing a new one resets them for all. learned and selected belong
 * to each instance. A bonus is the formation's per-level rate times its level, and gainProgress
 * advances the selected formation toward the threshold for its current level.
 */
public class Formation {
   public static final String[] formationNames = new String[]{"清风阵法", "三才阵法", "七星阵法", "奇门遁甲阵法"};
   public static final String[] formationDescs = new String[]{"使用后战斗中提升人物速度,每级提升3%。", "使用后战斗中提升人物攻击力,每级提升3%。", "使用后战斗中提升人物防御力,每级提升3%。", "使用后战斗中提升速度、攻击力、防御力,每级提升各项3%。"};
   /**
    * Progress needed to leave each level, indexed by the current level: level 1 needs 6, level 9
    * needs 509.
    */
   public static final short[] expThresholds = new short[]{0, 6, 15, 28, 46, 82, 130, 215, 341, 509};
   /**
    * Per-level percentages by formation index; the fourth formation at level 4 gives 3 * 4 = 12 to
    * attack, defense and speed alike.
    */
   public static final byte[] attackBonus = new byte[]{0, 3, 0, 3};
   public static final byte[] defenseBonus = new byte[]{0, 0, 3, 3};
   public static final byte[] speedBonus = new byte[]{3, 0, 0, 3};
   static byte[] levels;
   static short[] progress;
   boolean[] learned;
   /**
    * -1 means no formation is active, which makes every bonus 0 and gainProgress do nothing.
    */
   byte selected;

   Formation() {
      levels = new byte[4];
      progress = new short[4];
      this.learned = new boolean[4];
      this.reset();
   }

   void reset() {
      for(int i = 0; i < 4; ++i) {
         levels[i] = 1;
         progress[i] = 0;
         this.learned[i] = false;
      }

      this.selected = -1;
   }

   byte attackValue() {
      // The product is cast to byte; at level 10 it is at most 30.
      return this.selected >= 0 ? (byte)(attackBonus[this.selected] * levels[this.selected]) : 0;
   }

   byte defenseValue() {
      return this.selected >= 0 ? (byte)(defenseBonus[this.selected] * levels[this.selected]) : 0;
   }

   byte speedValue() {
      return this.selected >= 0 ? (byte)(speedBonus[this.selected] * levels[this.selected]) : 0;
   }

   /**
    * Example: formation 0 at level 1 with progress 5 steps to 6, meets expThresholds[1] = 6, and
    * moves to level 2 with progress 0, returning true.
    */
   boolean gainProgress() {
      boolean gained = false;
      if (this.selected >= 0) {
         ++progress[this.selected];
         // at the top level there is no further threshold; progress is held back
         if (levels[this.selected] >= expThresholds.length || progress[this.selected] >= expThresholds[levels[this.selected]]) {
            // The length test short-circuits first, so expThresholds[10] is never read at level
            // 10.
            if (levels[this.selected] < 10) {
               ++levels[this.selected];
               progress[this.selected] = 0;
               gained = true;
            } else {
               --progress[this.selected];
            }
         }
      }

      return gained;
   }

   /**
    * No bounds check: index must be 0 to 3.
    */
   void markLearned(byte index) {
      this.learned[index] = true;
   }
}
