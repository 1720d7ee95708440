#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources (run: python3 tools/gen_res.py).

Formats (read order fixed by the loaders, all big-endian):
  res/cfg   levelCount, imageCount, imageCols (bytes); image preload bits (ceil(n/32) ints,
            bit img*imageCols+map, low bit first); sprite type table (ubyte count, 4 bytes per
            type: sheet, default animation, draw bucket, 0); a short table (short n = 0);
            fonts (ubyte count, per font: ubyte sheet, UTF chars, byte spacing, byte line
            height, byte top offset).
  res/t     ushort count, per string: ushort length, UTF-16BE chars.
  res/a     sprite sheets back to back: ubyte image, short frameCount, frames {x,y,w,h,dx,dy}
            as shorts, short animCount, animations {byte loop, short steps,
            steps x {short frame, byte ticks, byte event}}.
  res/snd   ushort count, int total bytes, the MIDI clips (lengths in GameData.clipSizes).
  res/lN    byte layerCount, per layer: byte tileset, short w, short h, w*h tile bytes
            (255 empty), int attrCount, attrCount ints; short nodeCount, 8 shorts per node
            {type|flags, animation/key, x, y, minX, minY, maxX, maxY}.
Every image is a flat-coloured placeholder PNG.  The unnamed Java tables (GameData,
GameDataTables, WorldData, MainEvents, SideEvents) must agree with the ids used here.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
b, h, i = (lambda v: struct.pack('>b', v)), (lambda v: struct.pack('>h', v)), (lambda v: struct.pack('>i', v))
B, H = (lambda v: struct.pack('>B', v)), (lambda v: struct.pack('>H', v))


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(path, w, h_, rgba):
    """A w x h PNG filled with one RGBA colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgba) * w for _ in range(h_))
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h_, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


# ---- images: /res/i<N>.png (index, size, colour) ----
IMAGES = [
    (80, 160, 80), (120, 120, 120),          # i0 ground tiles, i1 wall tiles (256x16: 16 tiles)
    (200, 170, 110), (230, 200, 60),         # i2 UI atlas, i3 item icons
    (250, 200, 170), (90, 140, 220),         # i4 portraits, i5 status figure
    (200, 40, 40), (240, 230, 200),          # i6 splash logo, i7 battle command ring
    (255, 255, 120), (40, 80, 230),          # i8 effects, i9 hero
    (240, 160, 40), (130, 80, 40),           # i10 NPC, i11 door
    (220, 30, 160), (40, 230, 230),          # i12 enemy, i13 pick-up
    None, (110, 90, 60),                     # i14 invisible (transparent), i15 battle ground tiles
]
SIZES = [(256, 16), (256, 16), (64, 64), (12, 12), (64, 72), (32, 40), (120, 60), (130, 146),
         (32, 32), (16, 24), (16, 24), (16, 32), (24, 32), (12, 12), (16, 16), (256, 16)]
for n, col in enumerate(IMAGES):
    png('res/i%d.png' % n, SIZES[n][0], SIZES[n][1], (col + (255,)) if col else (0, 0, 0, 0))
png('res/splash.png', 240, 320, (30, 40, 90, 255))    # title background
png('res/loding.png', 186, 62, (60, 60, 60, 255))     # back (1,0,185,53) and bar (0,53,106,9)
png('res/ci.png', 128, 32, (230, 230, 230, 255))      # sweep: 4 frames of 32x32
png('res/yitian.png', 240, 320, (20, 20, 20, 255))    # exit screen
png('res/p.png', 45, 18, (255, 255, 255, 255))        # weather particle: 3 frames of 15x18
for n in (0, 1, 2, 3, 10, 11, 12, 13):                # particle phases at the jar root
    png('%d.png' % n, 4, 4, (255, 240, 200, 255))


# ---- sprite sheets: /res/a ----
def sheet(image, frames, anims):
    """frames: (w, h, dx, dy), all cut at (0,0) of the flat image; anims: (loop, [(frame, ticks)])."""
    d = B(image) + h(len(frames))
    for w, ht, dx, dy in frames:
        d += h(0) + h(0) + h(w) + h(ht) + h(dx) + h(dy)
    d += h(len(anims))
    for loop, steps in anims:
        d += b(loop) + h(len(steps)) + b''.join(h(f) + b(t) + b(0) for f, t in steps)
    return d


def bl(w, ht):   # UI frame anchored bottom-left
    return (w, ht, 0, -ht)


def mid(w, ht):  # frame centred on the point
    return (w, ht, -(w // 2), -(ht // 2))


def foot(w, ht):  # actor frame standing on the point
    return (w, ht, -(w // 2), -ht)


LOOP8 = [(1, [(0, 10)])] * 8          # animations 0..7, all frame 0
ui = ([bl(8, 8)] * 9 + [bl(12, 12)] * 8 + [bl(33, 18), bl(8, 8), bl(8, 8), bl(12, 12),
      bl(6, 6), bl(6, 1), bl(6, 6), bl(6, 10), bl(10, 8), bl(8, 10), bl(8, 10)] + [bl(8, 8)] * 3
      + [bl(1, 6)] * 3 + [mid(10, 10)] * 3 + [mid(60, 60)] + [mid(20, 20)] * 4 + [bl(8, 8)] * 4)
assert len(ui) == 46
SHEETS = [
    sheet(2, ui, [(1, [(0, 10)])]),                                           # S0 UI atlas (190)
    sheet(3, [(12, 12, 0, 0)] * 83, [(1, [(0, 10)])]),                        # S1 item icons (166)
    sheet(4, [bl(64, 72)] * 2, [(1, [(0, 10)])]),                             # S2 portraits (173-179)
    sheet(5, [foot(32, 40)] * 12, [(1, [(k, 10)]) for k in range(8)]),        # S3 status figure (163)
    sheet(6, [mid(120, 60), mid(16, 16)],                                     # S4 splash (188)
          [(0, [(0, 30)]), (0, [(0, 30)]), (1, [(1, 10)]), (0, [(0, 30)])]),
    sheet(7, [mid(16, 16), mid(130, 146)],                                    # S5 command ring (189)
          [(1, [(1, 10)]), (1, [(1, 10)]), (1, [(0, 10)])]),
    sheet(8, [foot(32, 32)] * 4, [(0, [(k, 12)]) for k in range(4)]),         # S6 effects (156,159,160,167,193,194)
    sheet(9, [foot(16, 24)], LOOP8),                                          # S7 hero (0-3)
    sheet(10, [foot(16, 24)], LOOP8),                                         # S8 NPC (4, other map types)
    sheet(11, [foot(16, 32)], LOOP8),                                         # S9 door (5)
    sheet(12, [foot(24, 32)], LOOP8),                                         # S10 enemy (30-99)
    sheet(13, [foot(12, 12)], LOOP8),                                         # S11 pick-up (168)
    sheet(14, [foot(16, 16)], LOOP8),                                         # S12 invisible: triggers (164), fonts
]
write('res/a', b''.join(SHEETS))

# ---- /res/cfg ----
IMAGE_COUNT, MAPS = len(IMAGES), 2
COLS = MAPS + 1
bits = [0] * ((IMAGE_COUNT * COLS + 31) // 32)
for img in (9, 10, 11, 12, 13):          # actor images preloaded on maps 0 and 1
    for m in range(MAPS):
        k = img * COLS + m
        bits[k >> 5] |= 1 << (k & 31)
types = []
for t in range(195):
    s, bucket = 8, 5                               # default: NPC sheet, actor bucket
    if t <= 3: s = 7
    elif t == 5: s = 9
    elif 30 <= t <= 99: s = 10
    elif t in (156, 159, 160, 167, 193, 194): s, bucket = 6, 8
    elif t == 163: s, bucket = 3, 9
    elif t == 164: s, bucket = 12, 0
    elif t == 166: s, bucket = 1, 9
    elif t == 168: s = 11
    elif 173 <= t <= 179: s, bucket = 2, 9
    elif t == 188: s, bucket = 4, 9
    elif t == 189: s, bucket = 5, 9
    elif t >= 190: s, bucket = 0, 9
    types.append(bytes([s, 0, bucket, 0]))
font = B(12) + H(0) + b(0) + b(16) + b(16)         # no glyphs: every char falls back to the system font
cfg = (b(len(SHEETS)) + b(IMAGE_COUNT) + b(COLS) + b''.join(struct.pack('>I', v) for v in bits)
       + B(len(types)) + b''.join(types) + h(0) + B(4) + font * 4)
write('res/cfg', cfg)

# ---- /res/t strings (ids used by GameDataTables/WorldData/MainEvents) ----
S = {0: '少侠', 1: '木剑', 2: '攻击加五', 3: '布衣', 4: '防御加五', 5: '玉佩', 6: '攻防加一',
     7: '布帽', 8: '防御加二', 9: '布鞋', 10: '攻防加一', 11: '药', 12: '回满体力真气',
     13: '还魂丹', 14: '复活同伴', 15: '信物', 16: '任务物品', 17: '秘籍', 18: '学会横扫',
     19: '疗伤', 20: '横扫', 21: '你好', 22: '再见', 23: '解毒丹', 24: '解除中毒',
     25: '醒神丹', 26: '解除昏睡', 27: '毒掌', 28: '金刚', 29: '山贼', 30: '旁白+结束',
     31: '鸣谢+制作', 32: '买点什么', 33: '下雨了', 34: '点穴', 35: '看字幕', 36: '听旁白',
     50: '阿青', 51: '铁剑', 52: '攻击加十',
     221: '任务一', 222: '拿到信物'}
strings = [S.get(k, '') for k in range(223)]
t = H(len(strings))
for s in strings:
    assert len(s) <= 512 and not set(s) & set('rgt')
    t += H(len(s)) + s.encode('utf-16-be')
write('res/t', t)

# ---- /res/snd: 6 looping MIDI clips (0 map 0, 1 map 1, 2 battle, 3 victory, 4 defeat, 5 title) ----
def midi(program, notes):
    trk = b'\0\xc0' + bytes([program])
    for n in notes:
        trk += b'\0\x90' + bytes([n, 100]) + b'\x60\x80' + bytes([n, 64])
    trk += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


clips = [midi(0, [60, 64, 67, 64]), midi(73, [62, 65, 69, 65]), midi(48, [57, 57, 60, 57]),
         midi(56, [72, 76, 79, 84]), midi(19, [55, 51, 48, 43]), midi(46, [67, 64, 60, 64])]
write('res/snd', H(len(clips)) + i(sum(map(len, clips))) + b''.join(clips))
print('clip sizes (GameData.clipSizes):', [len(c) for c in clips])


# ---- maps: 20x20 tiles of 16 px; layer 0 = codes (0 floor, 1 wall), layers 1.. drawn ----
W = H_ = 20


def layer(tileset, tiles):
    return b(tileset) + h(W) + h(H_) + bytes(tiles) + i(25) + i(0) * 25   # 25 ints = 2 bits per cell


def walls(opening):
    """Code layer: wall on the border except the door cell, plus a short wall at row 5."""
    code = [0] * (W * H_)
    for r in range(H_):
        for c in range(W):
            if r in (0, H_ - 1) or c in (0, W - 1) or (r == 5 and 5 <= c <= 7):
                code[r * W + c] = 1
    code[opening] = 0
    return code


def level(layers, nodes):
    return b(len(layers)) + b''.join(layers) + h(len(nodes)) + b''.join(b''.join(h(v) for v in n) for n in nodes)


SHOWN = 2048                         # node flag: the actor is visible
code0 = walls(10 * W + 19)           # door opening east (col 19, row 10)
write('res/l0', level(
    [layer(0, code0), layer(0, [0] * (W * H_)), layer(1, [0 if v else 255 for v in code0])],
    [(4 | SHOWN, 0, 100, 104, 92, 80, 108, 104),       # node 0: NPC (talk -> event 0); box = its frame
     (5 | SHOWN, 0, 312, 176, 304, 144, 320, 176),     # node 1: door -> map 1 (spawns when the view reaches it)
     (168 | SHOWN, 0, 240, 240, 234, 228, 246, 240),   # node 2: pick-up
     (164, 0, 56, 56, 40, 40, 72, 72)]))   # node 3: shop counter area (event 1)
code1 = walls(10 * W + 0)            # door opening west (col 0, row 10)
write('res/l1', level(
    [layer(0, code1), layer(0, [0] * (W * H_)), layer(1, [0 if v else 255 for v in code1])],
    [(5 | SHOWN, 0, 8, 176, 0, 144, 16, 176),          # node 0: door -> map 0
     (164, 1, 80, 72, 64, 56, 96, 88),     # node 1: narration area (event 2)
     (164, 2, 160, 72, 144, 56, 176, 88),  # node 2: letterbox/credits/sweep area (event 3)
     (164, 3, 240, 72, 224, 56, 256, 88)]))  # node 3: rain/blur/flash/shake area (event 4)
write('res/l2', b(1) + layer(15, [0] * (W * H_)) + h(0))   # battle background (layer 3) of maps 0 and 1
