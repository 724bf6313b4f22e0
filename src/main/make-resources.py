#!/usr/bin/env python3
# Writes the game's placeholder resources into src/main/resources (run by hand: python3 src/main/make-resources.py).
# Sheets (/r, /p, /f, /a): a count byte, count big-endian int offsets into the frame data (the last one
# marks where the last frame ends), then the frames. Art is flat single-colour PNGs, sounds silent MIDI files.
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

def sheet(frames):
    offsets, at = [], 0
    for f in frames:
        offsets.append(at)
        at += len(f)
    offsets.append(at)
    return bytes([len(offsets)]) + b''.join(struct.pack('>i', o) for o in offsets) + b''.join(frames)

def string_table(lines):
    offsets, text = [0], ''
    for line in lines:
        text += line
        offsets.append(len(text))
    data = text.encode('utf-8')
    return (struct.pack('>H', len(lines)) + b''.join(struct.pack('>h', o) for o in offsets)
            + struct.pack('>i', len(data)) + data)

INSTRUCTIONS = [
    '5键：轻斩', '先按6再按5：重斩', '3键：跳斩', '按住4：格挡后退', '按住6：前进',
    '右软键：暂停', '每局限时60秒', '时间到血多者胜', '三局两胜', '连胜六名对手',
    '即成第一高手',
]

# Per sprite frame: 0 stand, 1 highlighted (fighter select), 2 hit, 3 heavy hit and fall, 4 knocked out,
# 5 block, 6 win, 7 lose, 8 slash wind-up, 9 light slash, 10 heavy slash, 11 jump slash.
SIZES = [(24, 40)] * 4 + [(40, 12)] + [(24, 40)] * 7
FRAME_TABLES = [
    [0] * 12,                                   # offset x
    [0] * 9 + [24, 24, 24],                     # hit origin x, from the sprite's left
    [10] * 12,                                  # hit origin y, from the sprite's top
    [0] * 9 + [12, 16, 12],                     # reach x
    [0] * 9 + [20, 20, 20],                     # reach y
    [24] * 4 + [0] + [24] * 7,                  # box width (0: cannot be hit)
    [0] * 9 + [1, 4, 3],                        # damage (the hit reaction state)
]
# state: (next state, keys as (sprite frame, dx, dy)); the duration is the key count
STATES = [
    (0, [(0, 0, 0)]),                                               # 0 stand
    (0, [(2, 0, 0)] * 3),                                           # 1 hit, damage 1
    (0, [(2, 0, 0)] * 4),                                           # 2 hit, damage 2
    (0, [(3, 0, 0)] * 5),                                           # 3 hit, damage 3
    (0, [(3, -2, 4), (3, -2, 2), (3, -2, -2), (3, -2, -4), (3, -2, -6), (3, -2, -6)]),  # 4 fall
    (5, [(4, 0, 0)]),                                               # 5 knocked out
    (0, [(5, -1, 0)] * 3),                                          # 6 block
    (7, [(6, 0, 0)]),                                               # 7 win
    (8, [(7, 0, 0)]),                                               # 8 lose
    (0, [(8, 0, 0), (9, 0, 0), (8, 0, 0)]),                         # 9 light slash
    (10, [(0, 0, -6)]),                                             # 10 airborne
    (0, [(8, 3, 0), (8, 3, 0), (10, 0, 0), (8, 0, 0), (8, 0, 0)]),  # 11 heavy slash
    (0, [(8, 3, 8), (8, 3, 6), (11, 3, 2), (8, 3, -4), (8, 3, -6), (8, 3, -6)]),  # 12 jump slash
]
# (keys as decimal digits, from state, tick or -1 for any, to state); 65 before 5: the first match fires
TRIGGERS = [(65, 0, -1, 11), (5, 0, -1, 9), (3, 0, -1, 12)]

def fighter():
    keys = [k for _, ks in STATES for k in ks]
    out = bytes([12, len(STATES), len(keys), len(TRIGGERS)])
    out += b''.join(bytes(t) for t in FRAME_TABLES)
    first = 0
    for following, ks in STATES:
        out += struct.pack('>bbb', len(ks), first, following)
        first += len(ks)
    for i in range(3):
        out += struct.pack('>%db' % len(keys), *[k[i] for k in keys])
    return out + b''.join(struct.pack('>ibbb', *h) for h in TRIGGERS)

COLOURS = [(200, 40, 40), (180, 180, 200), (230, 120, 160), (60, 60, 90), (120, 120, 120), (80, 160, 220)]

def fighters():
    return [png(w, h, (255, 255, 160) if frame == 1 else COLOURS[k])
            for k in range(6) for frame, (w, h) in enumerate(SIZES)]

# 3072 ticks (16 s) of silence: an end of track at tick 0 would restart a looping player at once
MIDI = b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', 5) + b'\x98\0\xff\x2f\0'

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

os.makedirs(OUT, exist_ok=True)
write('r', sheet([png(128, 10, (20, 20, 60)), png(128, 100, (90, 110, 70)), png(12, 12, (255, 230, 0)),
                  png(110, 56, (120, 20, 20)), png(128, 18, (0, 0, 150)), png(6, 90, (255, 255, 255)),
                  png(26, 234, (255, 200, 0)), png(8, 8, (255, 0, 0)), string_table(INSTRUCTIONS)]))
write('p', sheet(fighters()))
write('f', sheet(fighters()))
write('a', sheet([fighter()] * 6))
for i in range(9):
    write('a%d' % i, MIDI)
