/**
 * Goods of each shop, indexed by the shop id of script opcode 0x0E, which copies one row of each
 * table into GameCore.shopEquipIds, shopItemIds and shopOtherIds. InventoryMenu shows them under its
 * three tabs: equips index GameCore.equipData (tab 0), items GameCore.itemData (tab 1) and others
 * GameCore.otherData (tab 2). -1 is an empty slot; the item rows are drawn without that check,
 * so they hold ids only.
 */
public class ShopData {

    static final byte[][] equips = {
            {15, 33, -1},
            {15, 20, 33, 30, 40, -1},
            {15, 20, 33, 30, 40, 50}};

    static final byte[][] items = {
            {0, 1, 2, 3},
            {0, 1, 2, 3, 4, 5},
            {0, 1, 2, 3, 4, 5, 6}};

    static final byte[][] others = {
            {-1},
            {-1},
            {-1}};
}
