/**
 * Counts items by code in two parallel arrays: slotIds holds the code, or -1 when a slot is empty,
 * and slotCounts holds its stack size. When typed is false, entries are packed from index 0 and
 * count is their number. When typed is true, each entry of codes owns a block of 7*slotsPerType
 * slots that fills from its start, perTypeCount tracks how full each block is, and count is one
 * past the highest slot ever filled. add and remove follow whichever layout typed selects; both
 * find an existing stack through indexOf, and typed placement goes through findCodeIndex.
 */
public class Inventory {
    byte count;
    byte[] slotIds;
    byte[] slotCounts;
    public byte[] codes = {1, 2, 3, 10, 20, 30, 40};
    public byte[] perTypeCount = new byte[7];
    public boolean typed = false;
    public byte slotsPerType = 2;

    Inventory(int capacity) {
        this.slotIds = new byte[capacity];
        this.slotCounts = new byte[capacity];
        this.count = 0;
        for (int idx = 0; idx < this.slotIds.length; ++idx) {
            this.slotIds[idx] = -1;
            this.slotCounts[idx] = 0;
        }
    }

    void clear() {
        this.count = 0;
        for (int i = 0; i < this.slotIds.length; ++i) {
            this.slotIds[i] = -1;
            this.slotCounts[i] = 0;
        }
        this.perTypeCount = new byte[7];
    }

    /**
     * Returns the first codes entry the item fits. Category 0 items match roleCode against
     * codes[k] % 10, so roleCode 2 gives index 1, and roleCode 0 first matches code 10 at index 3.
     * Other items match category against codes[k] / 10, so category 2 gives index 4. Returns -1
     * when nothing fits.
     */
    public int findCodeIndex(int slot) {
        for (int k = 0; k < this.codes.length; ++k) {
            // The argument indexes GameCore.equipData, so add and remove pass the item code as
            // that slot.
            if (GameCore.equipData.category[slot] == 0) {
                if (GameCore.equipData.roleCode[slot] == this.codes[k] % 10) return k;
            } else if (GameCore.equipData.category[slot] == this.codes[k] / 10) return k;
        }
        return -1;
    }

    void add(byte code) {
        int typeIndex;
        byte slot = this.indexOf(code);
        if (slot < 0) {
            if (this.typed) {
                typeIndex = this.findCodeIndex(code);
                if (typeIndex >= 0) {
                    // With slotsPerType 2 each block is 14 slots wide, so the third item of type
                    // index 2 lands at 2*14+2 = 30 and raises count to 31 if it was lower.
                    int pos = typeIndex * 7 * slotsPerType + this.perTypeCount[typeIndex];
                    this.slotIds[pos] = code;
                    this.slotCounts[pos] = (byte) 1;
                    this.perTypeCount[typeIndex]++;
                    if (pos >= this.count) {
                        this.count = (byte) (pos+1);
                    }
                } else {
                    TileMap.log("不属于武器");
                }
            } else {
                this.slotIds[this.count] = code;
                this.slotCounts[this.count] = (byte) 1;
                ++this.count;
            }
        } else {
            // An existing stack only grows by one; rewriting the id leaves it unchanged.
            this.slotIds[slot] = code;
            this.slotCounts[slot]++;
        }
    }

    void remove(byte code) {
        int typeIndex;
        byte slot = this.indexOf(code);
        if (slot < 0) {
            // slot is -1 on this path, so the log reads error:-1.
            TileMap.log(new StringBuffer().append("error:").append(slot).toString());
        } else {
            this.slotCounts[slot]--;
            if (this.slotCounts[slot] <= 0) {
                if (this.typed) {
                    typeIndex = this.findCodeIndex(code);
                    // pos is one past the block's last used slot. Later entries in the block shift
                    // left over the emptied slot, and the freed id becomes -1. For example, type
                    // index 1 holding slots 14 and 15 gives pos 16: slot 15 moves into 14, and
                    // count drops only if it was 16.
                    int pos = typeIndex * 7 * slotsPerType + this.perTypeCount[typeIndex];
                    for (byte k = slot; k < pos - 1; k = (byte) (k+1)) {
                        this.slotIds[k] = this.slotIds[k + 1];
                        this.slotCounts[k] = this.slotCounts[k + 1];
                    }
                    this.perTypeCount[typeIndex]--;
                    this.slotIds[pos - 1] = -1;
                    if (pos == this.count) {
                        this.count = (byte) (this.count-1);
                    }
                } else {
                    for (byte k = slot; k < this.count - 1; k = (byte) (k+1)) {
                        this.slotIds[k] = this.slotIds[k + 1];
                        this.slotCounts[k] = this.slotCounts[k + 1];
                    }
                    this.count = (byte) (this.count-1);
                    this.slotIds[this.count] = -1;
                }
            }
        }
    }

    /**
     * Linear scan over the first count slots, which in typed mode also passes the -1 gaps between
     * blocks. Returns -1 when count is 0 or the code is absent.
     */
    byte indexOf(byte code) {
        if (this.count > 0) {
            for (byte k = 0; k < this.count; k = (byte) (k+1)) {
                if (this.slotIds[k] != code) continue;
                return k;
            }
        }
        return -1;
    }
}
