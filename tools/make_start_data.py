"""Placeholder resources for the start path: splash, activation dialog, main menu and the
screens the main menu opens (save slots 101, help 121/122, about 123), and the two songs.
Blank images only, each sized so every region the code draws from it fits; stdlib only.
Run: python3 tools/make_start_data.py"""
import struct
from datalib import png, write

DIM = (40, 48, 72, 255)       # dim background
PANEL = (200, 180, 120, 255)  # tab box behind a label
LABEL = (90, 60, 30, 255)     # small label or glyph strip
CLEAR = (0, 0, 0, 0)          # overlay drawn over something else

# GameCore constructor: loadImage("/l0.png"), drawn whole and centred on white (STATE_COMIC).
png("/l0.png", 200, 100, DIM)
# GameCore.loadDialogImage: "/x0.png", drawn whole at (160, 0) TOP|HCENTER under 确定/取消.
png("/x0.png", 320, 240, DIM)
# Image 37: the main menu background, drawn whole centred; the five entries are text.
png("/cover_bg.png", 320, 240, DIM)

# Screen.loadImages (every screen the main menu opens).
# 2 tabImage: tab labels 25x13 at 25 px steps (5 tabs), rows 0 and 13 (labelOffset).
png("/m_r2.png", 125, 26, CLEAR)
# 3 boxImage: drawn whole behind each 25x13 tab label, tabs 29 px apart.
png("/m_r3.png", 25, 14, PANEL)
# 5 arrowImage: its left and right 16x16 ends are shown in the two bottom corners.
png("/button.png", 32, 16, LABEL)
# 11 digitStrip: ten digit cells of digitWidth 6 x digitHeight 7 (GameCore.drawDigit).
png("/number.png", 60, 7, LABEL)

# SaveSlotScreen (101): ImageLoader.byteIds1 = 8, 9, 10, drawn BOTTOM|LEFT 18 px left of a
# 38x44 tile.
for name in ("/rolehead0.png", "/rolehead1.png", "/rolehead2.png"):
    png(name, 74, 44, CLEAR)

# The map's menus (PauseMenu 103, party tabs 0-3, equipment 40, skills 41, save 102); the
# rolename0-2 labels (13-15) come from make_battle_data.py.
ICON = (60, 140, 200, 255)    # item or skill icon cell
# 164: the money icon beside the score, HCENTER|BOTTOM at (135, 217).
png("/moneyimg.png", 16, 12, LABEL)
# 29: the HP/MP bar trench, drawn over the 3 px bar fill (width iconWidth - 7 >= 56) and
# mirrored by drawRegion as a row underline, so open in the middle.
png("/roletrench.png", 64, 7, CLEAR)
# 178: item/equipment icons, 6 cells of 16x16 a row (Screen.drawIcon); icon ids are 0 or 1.
png("/goods.png", 96, 16, ICON)
# 17: skill icons, 2 cells of 16x16 a row (SkillPage.drawSlot); skill.bin's icon ids are 0 or 100.
png("/skill.png", 32, 51 * 16, ICON)
# 23-25: the equipment / item / other category labels over the 25x14 tab box.
for name in ("/zhuangbei.png", "/daoju.png", "/qita.png"):
    png(name, 25, 13, LABEL)
# 26 level, 27 HP, 28 MP, 168 next level, 30-32 attack, defence, agility: stat labels beside
# the bars; 33/34 the gain and loss marks of the equipment comparison.
for name in ("/dengji.png", "/shengming.png", "/neili.png", "/gongji.png", "/fangyu.png", "/sudu.png"):
    png(name, 24, 12, LABEL)
png("/xiayiji.png", 36, 12, LABEL)
png("/jia.png", 7, 7, (40, 160, 40, 255))
png("/jian.png", 7, 7, (200, 40, 40, 255))

# Help and about tabs (121, 122, 123): labels of 25x13 drawn at a tab position.
png("/jianjie.png", 25, 13, LABEL)   # 169
png("/caozuo.png", 25, 13, LABEL)    # 170
png("/guanyu.png", 25, 13, LABEL)    # 171


def midi(note):
    """A format-0 MIDI file of one quiet quarter note at 120 bpm, then the end of the track."""
    track = bytes([0x00, 0xC0, 0x00,            # program 0
                   0x00, 0x90, note, 0x30,      # note on
                   0x60, 0x80, note, 0x00,      # note off after 96 ticks
                   0x00, 0xFF, 0x2F, 0x00])     # end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# GameCore.loadMusic: players 0 and 1.
write("/0.mid", midi(60))
write("/2.mid", midi(67))
