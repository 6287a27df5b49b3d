/*
 * Floating battle number for a hero or enemy slot that draws itself for a fixed number of paints
 * and then removes itself from Battle.effects. The constructor splits the value into digit
 * characters, measures the width with measureWidth and centres the text over the unit; paint picks
 * a layout by style. Each layout draws frames of Battle.digitSprite, placing digit i at a lead
 * width plus the widths of the digits before it. critical is static, shared by every instance and
 * overwritten by each constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DamageNumber {
    int animFrame;
    static Image barImage = null;
    int drawX;
    int drawY;
    /**
     * Paints left before removal: 4 per digit plus 11, e.g. 42 gives 19.
     */
    int lifetime;
    byte slot;
    byte phase;
    byte style;
    static boolean critical;
    byte shiftDir;
    int value;
    /**
     * Scratch x offset reused by every draw method for the digit being placed.
     */
    private int textWidth = 0;
    private char[] digits;
    private int digitCount;
    private int[] digitWidths;
    private boolean[] digitShown;
    private int totalWidth;

    DamageNumber(byte slot, int value, byte style, byte fontStyle, boolean isCritical) {
        if (barImage == null) {
            // Loaded once and shared by all instances through the static field.
            barImage = ResourceLoader.load(173);
        }
        this.slot = slot;
        this.value = value;
        this.style = style;
        // Set before measureWidth runs below, because that method reads it to choose the critical
        // or normal width table.
        critical = isCritical;
        this.animFrame = 0;
        // For example 305 gives '3', '0', '5' and a digitCount of 3.
        this.digits = String.valueOf(this.value).toCharArray();
        this.digitCount = this.digits.length;
        this.lifetime = (this.digitCount * 4) + 3 + 8;
        this.shiftDir = fontStyle;
        this.phase = (byte) 0;
        this.digitWidths = new int[this.digitCount];
        this.digitShown = new boolean[this.digitCount];
        for (int i = 0; i < this.digitCount; i++) {
            this.digitWidths[i] = 0;
            this.digitShown[i] = false;
        }
        this.digitShown[0] = true;
        this.totalWidth = measureWidth(this.value);
        // Slots 0-2 are heroes; 3 and above index the enemy arrays at slot - 3.
        if (this.slot < (byte) 3) {
            this.drawX = Battle.heroXs[this.slot];
            this.drawY = Battle.heroHpBarY[this.slot] - 70;
        } else {
            this.drawX = Battle.enemyX[this.slot - 3];
            // Enemy numbers start one sprite height above the enemy's y.
            this.drawY = Battle.enemyY[this.slot - 3] - Battle.battleUnits[this.slot - 3].sprite.height;
        }
        // Centres the number on the unit: a width of 30 moves it 15 px left.
        this.drawX -= this.totalWidth >> 1;
        if (critical) {
            if (this.slot < (byte) 3) {
                // A critical hit shifts the number 20 px further: left for heroes, right for
                // enemies.
                this.drawX -= 20;
            } else {
                this.drawX += 20;
            }
        }
    }

    void setDrawY(int y) {
        this.drawY = y;
    }

    void paint(Graphics g) {
        switch (this.style) {
            case -1:
                drawOutlined(g, this.drawX, this.drawY);
                break;
            case 0:
                drawHighlighted(g, this.drawX, this.drawY);
                break;
            case 1:
                // -1 draws a dash image right-aligned at drawX + 23 (anchor 24 is TOP | RIGHT);
                // values of -2 and below draw nothing.
                if (this.value > -2) {
                    if (this.value == -1) {
                        g.drawImage(Battle.dashImage, this.drawX + 23, this.drawY, 24);
                    } else if (critical) {
                        // On a critical hit, the first paint is plain and later ones add the
                        // badge.
                        if (this.animFrame > 0) {
                            drawWithBadge(g, this.drawX, this.drawY);
                        } else {
                            this.animFrame++;
                            drawPlain(g, this.drawX, this.drawY);
                        }
                    } else {
                        drawPlain(g, this.drawX, this.drawY);
                    }
                }
                break;
        }
        // Restores the full 240x320 clip after drawing.
        g.setClip(0, 0, 240, 320);
        this.lifetime--;
        // Lifetime drops once per paint, so the number removes itself after that many paints.
        if (this.lifetime <= 0) {
            Battle.effects.removeElement(this);
        }
    }

    void drawPlain(Graphics g, int x, int y) {
        // Frame 31 is drawn as a lead 8 px up, then digit frames 0-9 (character minus '0') follow
        // 1 px up.
        Battle.digitSprite.paint(g, x, y - 8, 31, false, false);
        for (int i = 0; i < this.digitCount; i++) {
            // Digit i's offset is DIGIT_WIDTHS[10] plus the widths of the earlier digits, e.g. for
            // 42 the 2 sits at DIGIT_WIDTHS[10] + DIGIT_WIDTHS[4].
            this.textWidth = GameTexts.DIGIT_WIDTHS[10];
            for (int j = 0; j < i; j++) {
                this.textWidth += GameTexts.DIGIT_WIDTHS[this.digits[j] - 48];
            }
            Battle.digitSprite.paint(g, this.textWidth + x, y - 1, this.digits[i] - 48, false, false);
        }
    }

    void drawWithBadge(Graphics g, int x, int y) {
        // Anchor 33 is HCENTER | BOTTOM, so the bar is centred 11 px left of the number's midpoint
        // with its bottom 10 px below y.
        g.drawImage(barImage, (x + (this.totalWidth >> 1)) - 11, y + 10, 33);
        Battle.digitSprite.paint(g, x, y - 12, 33, false, false);
        for (int i = 0; i < this.digitCount; i++) {
            this.textWidth = GameTexts.CRIT_DIGIT_WIDTHS[10];
            for (int j = 0; j < i; j++) {
                this.textWidth += GameTexts.CRIT_DIGIT_WIDTHS[this.digits[j] - 48];
            }
            // Critical digits use frames 20-29 and are spaced with CRIT_DIGIT_WIDTHS.
            Battle.digitSprite.paint(g, this.textWidth + x, y - 1, (this.digits[i] - 48) + 20, false, false);
        }
    }

    void drawHighlighted(Graphics g, int x, int y) {
        this.textWidth = GameTexts.DIGIT_WIDTHS[11];
        Battle.digitSprite.paint(g, x, y - 1, 30, false, false);
        for (int i = 0; i < this.digitCount; i++) {
            // Unlike drawPlain, the first digit is offset by DIGIT_WIDTHS[0] and the lead frame is
            // 30.
            this.textWidth = GameTexts.DIGIT_WIDTHS[0];
            for (int j = 0; j < i; j++) {
                this.textWidth += GameTexts.DIGIT_WIDTHS[this.digits[j] - 48];
            }
            Battle.digitSprite.paint(g, this.textWidth + x, y - 1, this.digits[i] - 48, false, false);
        }
    }

    void drawOutlined(Graphics g, int x, int y) {
        this.textWidth = GameTexts.DIGIT_WIDTHS[11];
        Battle.digitSprite.paint(g, x, y - 1, 32, false, false);
        for (int i = 0; i < this.digitCount; i++) {
            this.textWidth = GameTexts.DIGIT_WIDTHS[0];
            for (int j = 0; j < i; j++) {
                this.textWidth += GameTexts.DIGIT_WIDTHS[this.digits[j] - 48];
            }
            // Same layout as drawHighlighted, with lead frame 32 and digit frames 10-19.
            Battle.digitSprite.paint(g, this.textWidth + x, y - 1, (this.digits[i] - 48) + 10, false, false);
        }
    }

    /**
     * Sums the per-digit widths plus spacing (4 for a critical hit, 2 otherwise) plus a lead width.
     * A value of 0 or below adds no digits and yields only the lead.
     */
    static int measureWidth(int value) {
        int w = 0;
        int v = value;
        if (critical) {
            while (v > 0) {
                // Digits are taken from the lowest up; for 42 the width is CRIT_DIGIT_WIDTHS[2] +
                // 4 + CRIT_DIGIT_WIDTHS[4] + 4 + 35.
                w += GameTexts.CRIT_DIGIT_WIDTHS[(byte) (v % 10)] + 4;
                v /= 10;
            }
            return w + 35;
        }
        while (v > 0) {
            // For 42 the normal width is DIGIT_WIDTHS[2] + 2 + DIGIT_WIDTHS[4] + 2 +
            // DIGIT_WIDTHS[10].
            w += GameTexts.DIGIT_WIDTHS[(byte) (v % 10)] + 2;
            v /= 10;
        }
        return w + GameTexts.DIGIT_WIDTHS[10];
    }
}
