"""Game data for the map jobs: maps 1 and 2, their tile sheets, the scripts they run, the map
anims (mainRole, NPCs a3/a4, fnpc, box, look) and the world map images. Placeholder art:
plain coloured rectangles, sized as the code draws them. Stdlib only.
Run: python3 tools/make_map_data.py

Map 1 (24x16, start (12,12) facing down): quest NPC a3 at (12,9), shop NPC a4 at (15,12),
box at (9,12), a one-time notice on row 14 (x 11..14), exit to map 2 in the bottom wall at
(12..13, 15). Map 2 (30x20): back to map 1 in the top wall at (12..13, 0), world map gate in the
bottom wall at (12..13, 19). World map: node 1 goes to map 1, node 0 to map 2 (world.s)."""
import struct, zlib
from datalib import Out, write, anim

# ---------------------------------------------------------------- images


def rect_png(name, w, h, bg, rects=()):
    """An RGBA image w x h of colour bg, with (x, y, rw, rh, rgba) rectangles painted over it."""
    px = [[bg] * w for _ in range(h)]
    for x0, y0, rw, rh, c in rects:
        for y in range(max(0, y0), min(h, y0 + rh)):
            for x in range(max(0, x0), min(w, x0 + rw)):
                px[y][x] = c
    raw = b"".join(b"\0" + b"".join(bytes(c) for c in row) for row in px)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def rgb(v, a=255):
    return ((v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff, a)


CLEAR = (0, 0, 0, 0)
DARK = rgb(0x202020)

# Tile sheets "/<id>.png" (GameCore.loadStage step 4, SpriteSheet): 16x16 cells in one row,
# cell = the tile's frame byte. 0 floor, 1 wall, 2 exit, 3 trigger area.
FLOOR, WALL, EXIT, MARK = 0, 1, 2, 3


def dark(v):
    return rgb((v >> 1) & 0x7F7F7F)


def tile_sheet(name, floor, wall, exit_, mark):
    cells = [floor, wall, exit_, mark]
    rects = [(i * 16, 0, 16, 16, rgb(c)) for i, c in enumerate(cells)]
    # a darker grid line on each cell, so steps can be counted on screen; opaque, since the map
    # buffer draws a tile over itself when it scrolls
    rects += [(i * 16, 15, 16, 1, dark(c)) for i, c in enumerate(cells)]
    rects += [(i * 16 + 15, 0, 1, 16, dark(c)) for i, c in enumerate(cells)]
    rect_png(name, 16 * len(cells), 16, CLEAR, rects)


tile_sheet("/1.png", 0xC8B070, 0x505050, 0x3070F0, 0xE0D060)
tile_sheet("/2.png", 0x60A040, 0x604020, 0x3070F0, 0xA040C0)

# ---------------------------------------------------------------- anims


def person(name, body, order):
    """A 16x24 figure per facing (order: the facing of regions 0-3), a white mark on the side it
    faces. Drawn from the tile's top-left (x = tile << 4), 8 px taller than the tile."""
    marks = {"down": (4, 18, 8, 4), "up": (4, 2, 8, 4), "left": (1, 8, 4, 8), "right": (11, 8, 4, 8)}
    rects = []
    for i, facing in enumerate(order):
        rects.append((i * 16 + 1, 0, 14, 24, rgb(body)))
        mx, my, mw, mh = marks[facing]
        rects.append((i * 16 + mx, my, mw, mh, rgb(0xFFFFFF)))
    rect_png("/" + name + ".png", 64, 24, CLEAR, rects)
    regions = [(i * 16, 0, 16, 24) for i in range(4)]
    frames = [[(0, i, 0, -8)] for i in range(4)] + [[(0, i, 0, -10)] for i in range(4)]
    return regions, frames


# mainRole (GameCore.createHeroes; MoveController.dirIndex, GameCore.handleInput, TileMap.render):
# sequences 0-3 walk down/left/up/right, 4-7 stand down/left/up/right.
regions, frames = person("mainRole", 0x2060C0, ["down", "left", "up", "right"])
anim("/mainRole.anim", regions, frames,
     [[(i, 1), (4 + i, 1)] for i in range(4)] + [[(i, 1)] for i in range(4)])

# NPC sprites a<k> (Npc, op 0x31): sequences 0-3 stand up/down/left/right, 4-7 walk the same ways.
for k, colour in ((3, 0xC04040), (4, 0x40A060)):
    regions, frames = person("a%d" % k, colour, ["up", "down", "left", "right"])
    anim("/a%d.anim" % k, regions, frames,
         [[(i, 1)] for i in range(4)] + [[(i, 4), (4 + i, 4)] for i in range(4)])

# fnpc (Monster, the roaming map monster): plays 0, walks 4-7; a 16x16 block at the tile.
rect_png("/fnpc.png", 16, 16, rgb(0x902090), [(4, 4, 8, 4, rgb(0xFFFFFF))])
anim("/fnpc.anim", [(0, 0, 16, 16)], [[(0, 0, 0, 0)]], [[(0, 1)]] * 8)

# box (Crate, op 0x34): drawn at (x*16+8, y*16+16), the tile's bottom centre. 0 closed, 1 open.
rect_png("/box.png", 32, 16, CLEAR,
         [(1, 3, 14, 13, rgb(0x8B5A2B)), (1, 7, 14, 2, rgb(0xE0C040)),
          (17, 3, 14, 13, rgb(0x8B5A2B)), (18, 4, 12, 5, rgb(0x201008))])
anim("/box.anim", [(0, 0, 16, 16), (16, 0, 16, 16)], [[(0, 0, -8, -16)], [(0, 1, -8, -16)]],
     [[(0, 1)], [(1, 1)]])

# look (MoveController.setIndicator, Npc.setLookEffect 11): drawn at (x + 8, y + 16 - 40) over a
# figure; 16 sequences, each a short blink, so a one-shot play finishes.
rect_png("/look.png", 16, 8, CLEAR, [(0, 0, 8, 8, rgb(0xFFE000)), (11, 2, 2, 4, rgb(0xFFE000))])
anim("/look.anim", [(0, 0, 8, 8), (8, 0, 8, 8)], [[(0, 0, -4, 0)], [(0, 1, -4, 0)]],
     [[(0, 6), (1, 6)]] * 16)

# ---------------------------------------------------------------- world map (MapScreen)
NODES = [105, 43, 157, 103, 177, 220, 151, 278, 206, 53, 48, 91, 85, 148, 101, 235, 188, 169]
dots = [(NODES[2 * i] - 3, NODES[2 * i + 1] - 3, 7, 7, rgb(0x804020)) for i in range(9)]
rect_png("/map.png", 320, 240, rgb(0x5080B0), [(20, 20, 280, 200, rgb(0x90C070))] + dots)
rect_png("/icon1.png", 8, 6, rgb(0xE02020))     # player marker, HCENTER|BOTTOM, stacked 6 apart
rect_png("/icon2.png", 8, 6, rgb(0x606060))     # open node, stacked 6 apart
rect_png("/icon3.png", 8, 8, rgb(0xFFE000))     # cursor flag, top-left at the cursor

# map HUD soft-key labels (GameCore.drawMapName: images 166, 167 at the bottom corners)
rect_png("/map_l.png", 32, 16, rgb(0x604020), [(2, 2, 28, 12, rgb(0xE0C080))])
rect_png("/map_r.png", 32, 16, rgb(0x604020), [(2, 2, 28, 12, rgb(0xE0C080))])

# ---------------------------------------------------------------- scripts


def script(name, strings, code):
    """ScriptRunner.loadScript: short S + S UTF strings; short N + N x (byte len + len shorts)."""
    o = Out().h(len(strings))
    for s in strings:
        o.utf(s)
    o.h(len(code))
    for ins in code:
        o.b(len(ins)).h(*ins)
    o.save(name)


# opcodes (ScriptRunner.step)
GOTO_MAP = 0x00     # map, x, y, facing (0 up, 2 down, 4 left, 6 right)
SET_VAR = 0x02      # flag index, value (flagTable)
TALK = 0x06         # side, role, mode, text "名字：text"; waits for confirm
MESSAGE = 0x07      # text; waits for confirm
SHOP = 0x0E         # shop id (ShopData)
MONEY = 0x2B        # amount (+ give); waits for confirm
ADD_NPC = 0x31      # npc id, sprite a<k>, x, y, facing (0-3 up/down/left/right), script
ADD_TASK = 0x33     # task id, kind (0 main), title, description
ADD_BOX = 0x34      # value for box.s, x, y, crateState slot
GIVE_ITEMS = 0x35   # item id, count; waits for confirm
CHECK_VAR = 0x3A    # flag index: copies flagTable[index] into the runner's flag
WORLD_MAP = 0x41    # start node
LEARN_FORMATION = 0x56  # formation index (Formation.formationNames)
BATTLE = 0x0D       # enemy group (2 or 3)
IF_NOT = 0x64       # value, label: when flag != value, go on at label + 1

# map 1, on entering (condition type 1): the two NPCs, and the box while it is unused (flag 12,
# saved with the game)
script("/m1.s", ["/n3.s", "/n4.s"], [
    [ADD_NPC, 1, 3, 12, 9, 1, 0],
    [ADD_NPC, 2, 4, 15, 12, 2, 1],
    [CHECK_VAR, 12],
    [IF_NOT, 0, 4],
    [ADD_BOX, 0, 9, 12, 0],
])
# quest NPC: two lines of dialogue, a task for the quest screen, then formation 0
script("/n3.s", ["老人：年轻人，城外最近不太平。", "老人：你去城外看看吧，路上小心。",
                 "城外探查", "老人请你去城外看看。", "接到任务：城外探查", "学会阵法：清风阵法"], [
    [TALK, 0, -1, 0, 0],
    [TALK, 0, -1, 0, 1],
    [ADD_TASK, 1, 0, 2, 3],
    [MESSAGE, 4],
    [LEARN_FORMATION, 0],
    [MESSAGE, 5],
])
# shop NPC: one line, then the buy/sell choice of shop 0
script("/n4.s", ["店主：欢迎光临，看看需要些什么？"], [
    [TALK, 0, -1, 0, 0],
    [SHOP, 0],
])
# every box (Crate runs /box.s): item 0 and some money for the shop; flag 12 marks map 1's box used
script("/box.s", [], [
    [GIVE_ITEMS, 0, 1],
    [MONEY, 500],
    [SET_VAR, 12, 1],
])
# map 1, row 14: a notice shown once (flag 10)
script("/t1.s", ["前面就是城外了。"], [
    [MESSAGE, 0],
    [SET_VAR, 10, 1],
])
# map 1 bottom exit -> map 2 top; map 2 top exit -> map 1 above the exit
script("/e1.s", [], [[GOTO_MAP, 2, 12, 2, 2]])
script("/e2.s", [], [[GOTO_MAP, 1, 12, 13, 0]])
# map 2 gate (10,0) -> map 3 (outside the town) above its bottom exit; back again
script("/g3.s", [], [[GOTO_MAP, 3, 10, 13, 0]])
script("/g2.s", [], [[GOTO_MAP, 2, 10, 1, 2]])
# map 3, row 1: the boss and two guards (op 0x0D group 3), once
script("/b3.s", ["金兵统领：站住！哪里走！"], [
    [TALK, 0, -1, 0, 0],
    [SET_VAR, 11, 1],
    [BATTLE, 3],
])
# map 2 bottom gate -> world map, cursor on node 1
script("/w2.s", [], [[WORLD_MAP, 1]])
# world map travel (MapScreen.openWorldScene; the chosen node is in the runner's flag):
# node 0 -> map 2 (15,10), any other node -> map 1 (12,12)
script("/world.s", [], [
    [IF_NOT, 0, 1],
    [GOTO_MAP, 2, 15, 10, 2],
    [GOTO_MAP, 1, 12, 12, 2],
])

# ---------------------------------------------------------------- maps

BLOCKED = 0x80


def map_file(name, sheets, w, h, tiles, conds, entries, monsters=()):
    """TileMap.load. tiles[y][x] = frame (1 = wall, blocked); conds = [(type, params)];
    entries = [([condition indices], script path)]."""
    o = Out().b(len(sheets), *sheets).b(0)            # tile sheets; no object sheets
    o.b(w, h)
    for y in range(h):
        for x in range(w):
            f = tiles[y][x]
            o.b(BLOCKED if f == WALL else 0, f)        # flags (sheet 0), frame
    for y in range(h):
        o.b(0)                                         # no layer sprites
    # p1 for all but type 1; p2..p4 only for the first c2..c4 conditions
    c = [0, 0, 0]
    for i, (_, ps) in enumerate(conds):
        for k in range(3):
            if len(ps) > k + 1:
                c[k] = i + 1
    o.b(len(conds), *c)
    for i, (t, ps) in enumerate(conds):
        ps = list(ps) + [0] * 4
        o.b(t)
        if t != 1:
            o.b(ps[0])
        for k in range(3):
            if i < c[k]:
                o.b(ps[k + 1])
    o.b(len(entries))
    for idx, path in entries:
        o.b(len(idx), *idx).utf(path)
    o.b(0)                                             # no map entities
    o.b(len(monsters))                                 # roaming monsters (Monster.load)
    for x, y in monsters:
        o.b(x, y)
    o.save(name)


def room(w, h):
    t = [[FLOOR] * w for _ in range(h)]
    for x in range(w):
        t[0][x] = t[h - 1][x] = WALL
    for y in range(h):
        t[y][0] = t[y][w - 1] = WALL
    return t


# map 1
t = room(24, 16)
t[15][12] = t[15][13] = EXIT
for x in range(11, 15):
    t[14][x] = MARK
map_file("/1.map", [1], 24, 16, t,
         [(2, (12, 15, 13, 15)),       # 0: player in x 12..13, y 15..15 (exit)
          (2, (11, 14, 14, 14)),       # 1: player in x 11..14, y 14 (notice)
          (4, (10, 0, 1)),             # 2: flag 0*128 + 10 != 1
          (1, ())],                    # 3: on entering the map
         [([3], "/m1.s"), ([0], "/e1.s"), ([1, 2], "/t1.s")])

# map 2
t = room(30, 20)
t[0][12] = t[0][13] = t[0][10] = EXIT
t[19][12] = t[19][13] = MARK
map_file("/2.map", [2], 30, 20, t,
         [(2, (12, 0, 13, 0)),         # 0: top exit
          (2, (12, 19, 13, 19)),       # 1: bottom gate to the world map
          (2, (10, 0, 10, 0))],        # 2: top-left gate to map 3, outside the town
         [([0], "/e2.s"), ([1], "/w2.s"), ([2], "/g3.s")])

# map 3: outside the town, where monsters roam and the boss waits (GameStrings.nodeAdjacency
# row 3 names enemy 0; rows 1 and 2 are -1, so maps 1 and 2 have none). Entered at (10,13) from
# map 2's gate (10,0); a monster three tiles above chases the player at once. Row 1 (x 9..11)
# runs a script battle once (flag 11): the boss group 3 of op 0x0D.
t = room(24, 16)
t[15][10] = EXIT
map_file("/3.map", [2], 24, 16, t,
         [(2, (10, 15, 10, 15)),       # 0: bottom exit back to map 2
          (2, (9, 1, 11, 1)),          # 1: player in x 9..11, y 1 (boss)
          (4, (11, 0, 1))],            # 2: flag 0*128 + 11 != 1
         [([0], "/g2.s"), ([1, 2], "/b3.s")],
         [(10, 10), (18, 5)])
