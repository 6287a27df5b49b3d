/**
 * Shared static arrays of five slot ids and five matching counts.
 */
class SlotState{
   static int slotIds[]=new int[5];
   static int slotCounts[]=new int[5];
}
