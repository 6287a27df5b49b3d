/**
 * Goods of each shop, indexed by the shop id of script opcode 0x0E, which copies one row of each
 * table into GameCore.shopItems, shopWeapons and shopArmor. Items index GameCore.itemData, weapons
 * and armour index GameCore.equipData. -1 is an empty slot; the weapon rows are drawn without
 * that check, so they hold ids only.
 */
public class ShopData {

    static final byte[][] items = {
            {0, 1, 2, 3, -1, -1, -1},
            {0, 1, 2, 3, 4, 5, -1},
            {0, 1, 2, 3, 4, 5, 6}};

    static final byte[][] weapons = {
            {15},
            {15, 20},
            {15, 20}};

    static final byte[][] armour = {
            {33, -1},
            {33, 30, 40, -1},
            {33, 30, 40, 50}};
}
