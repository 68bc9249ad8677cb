#!/usr/bin/env python3
"""Writes the two maps into src/main/resources: the race map la and the mission map LAint.

Layouts are the ones the program reads (big-endian, DataInputStream; TileMap.load):
  tileset .dat  s8 tileW, s8 tileH, s16 n, n x s8 attrib, s16 4n, 4n x s8 slot (<<2: 256 = 1.0)
                attrib 1 road (radar), 2|4 slow, 0x80 solid; slot {nx, ny, bumpX, bumpY} per tile: a solid tile
                holds the points where -((x + bumpX) * nx + (y + bumpY) * ny) >= 0 (x, y in the tile in 1/256 of a
                mission tile; race tiles are half as big and their bumps are halved) and pushes a car out along n
                (Unit.resolveTile)
  tileset .png  a vertical strip of the n tiles; .tff s16 0 (no mirrored tiles)
  .map          s16 cols, rows, objCount, polyCount; u8 nBlockDefs 0, flags 0 (flat), blockCols 1, blockRows 1,
                chunkCols 8, chunkRows 8, 0, nColors 0; cols*rows u8 tiles;
                s16 W, objects {mask, type << 8 | n, n x {col | fx << 14, row | fy << 14}} (point flags fx | fy << 2);
                s16 0 (no polygons: walls are tiles)
  .trg          s16 nTrig, nTrig x 9 bytes {0, mask, radius, flags, draw, idle frame, hit frame, idle ani, hit ani};
                s16 nStr, nStr x UTF (.ani sequence names); s16 len, stream: one u16 offset per 8-tile chunk column,
                there u16 count, records {pos: x | y << 4 | 8 if event, state 0, trigger, [type, p1, p2]}, each
                chunk row opened by a marker byte 0x80 | chunkRow
  props         <spr>.png/.dat (frames, SpriteSheet.loadData) and <spr>.ani (s8 n, n x {UTF, s16 ms, s16 loop,
                u8 k, k x u8 frame, u8 0})
Layers (object/trigger masks against the level's slot): LAint 1 shared, 2 kinds 1/11, 4 kind 0, 96 kinds 3-6;
la 1 shared, 2 races and lap trial, 160 kinds 8/9.
Run: python3 tools/maps.py
"""
import struct

from art import Img, dat, put

CHUNK = 8
ROAD = 0
# solid tiles {nx, ny, bumpX, bumpY} in 1/64, named by the side they push a car out to (where the road is)
FACES = {'S': (0, 64, 0, -64), 'N': (0, -64, 0, 0), 'E': (64, 0, -64, 0), 'W': (-64, 0, 0, 0),
         'SE': (45, 45, -64, -64), 'SW': (-45, 45, 0, -64), 'NE': (45, -45, -64, 0), 'NW': (-45, -45, 0, 0)}
# tile: (name, colour, attrib, slot): the road, dark walls along it, grass (solid too) behind them
TILES = ([('road', 0x666666, 1, (0, 0, 0, 0))]
         + [(side, 0x303030, 0x80, n) for side, n in FACES.items()]
         + [('grass ' + side, 0x3c8c3c, 0x80, n) for side, n in FACES.items()])
TILE = {name: i for i, (name, _, _, _) in enumerate(TILES)}
# triggers {mask, radius, flags, draw, idle frame, hit frame, idle ani, hit ani}: events (no sprite) per layer, props
EVENT_ALL, EVENT_KIND0, EVENT_MISSION, EVENT_CHALLENGE, TREE, LAMP = range(6)
TRIGGERS = [
    (0xff, 0, 0, 2, -1, -1, -1, -1),
    (4, 0, 0, 2, -1, -1, -1, -1),
    (96, 0, 0, 2, -1, -1, -1, -1),
    (160, 0, 0, 2, -1, -1, -1, -1),
    (0xff, 6, 0, 0, 0, 0, -1, -1),    # tree: frame 0, not hittable
    (0xff, 2, 0, 0, -1, -1, 0, 0),    # lamp: sequence "blink"
]
POLICE_1, POLICE_2, POLICE_3, TRAFFIC = 11, 12, 13, 30


def tileset(name, size):
    data = struct.pack('>bbh', size, size, len(TILES)) + bytes(a for _, _, a, _ in TILES)
    data += struct.pack('>h', 4 * len(TILES)) + struct.pack('>%db' % (4 * len(TILES)), *sum((s for *_, s in TILES), ()))
    put(name + '.dat', data)
    colours = sorted(set(c for _, c, _, _ in TILES))
    img = Img(size, size * len(TILES), colours, alpha0=False)
    for i, (_, c, _, _) in enumerate(TILES):
        img.rect(0, i * size, size, size, colours.index(c))
    put(name + '.png', img.png())
    put(name + '.tff', struct.pack('>h', 0))


def props(name):
    """Frame 0 a tree block, frames 1/2 a lamp on/off; one sequence "blink"."""
    img = Img(20, 10, [0, 0x206020, 0xffff40, 0x808080])
    img.rect(0, 0, 10, 10, 1)
    img.rect(12, 0, 4, 4, 2)
    img.rect(16, 0, 4, 4, 3)
    put(name + '.png', img.png())
    put(name + '.dat', dat([(0, 0, 10, 10, 0, 0), (0, 0, 4, 4, 12, 0), (0, 0, 4, 4, 16, 0)], 3, 10, 10))
    seq = 'blink'.encode()
    put(name + '.ani', struct.pack('>bH', 1, len(seq)) + seq + struct.pack('>hhB', 400, 1, 2) + bytes([1, 2, 0]))


def grid(size, roads):
    """Tiles of a size x size map whose roads are the rectangles (c0, r0, c1, r1), inclusive; the rest is solid:
    a wall facing the road where it borders one, grass pushing towards the nearest road behind."""
    cells = [(c, r) for r in range(size) for c in range(size)]
    road = {(c, r) for c, r in cells if any(c0 <= c <= c1 and r0 <= r <= r1 for c0, r0, c1, r1 in roads)}

    def side(dc, dr):
        return ('N' if dr < 0 else 'S' if dr > 0 else '') + ('W' if dc < 0 else 'E' if dc > 0 else '')

    def tile(c, r):
        if (c, r) in road:
            return ROAD
        o = {d: (c + d[0], r + d[1]) in road for d in ((0, -1), (0, 1), (-1, 0), (1, 0))}
        for dc, dr in ((-1, -1), (1, -1), (-1, 1), (1, 1), (0, -1), (0, 1), (-1, 0), (1, 0)):
            if o.get((dc, 0), dc == 0) and o.get((0, dr), dr == 0):
                return TILE[side(dc, dr)]
        near = [(c + dc, r + dr) for dc in (-1, 0, 1) for dr in (-1, 0, 1) if (c + dc, r + dr) in road]
        if near:
            return TILE[side(near[0][0] - c, near[0][1] - r)]
        x, y = min(road, key=lambda p: (p[0] - c) ** 2 + (p[1] - r) ** 2)
        return TILE['grass ' + side(x - c, y - r)]
    return [[tile(c, r) for c in range(size)] for r in range(size)]


def point(p):
    c, r, f = p if len(p) == 3 else p + (0,)
    return [c | (f & 3) << 14, r | (f >> 2 & 3) << 14]


def write_map(name, tiles, objects):
    size = len(tiles)
    words = []
    for mask, kind, pts in objects:
        words += [mask, kind << 8 | len(pts)] + sum((point(p) for p in pts), [])
    data = struct.pack('>hhhhBBBBBBBB', size, size, len(objects), 0, 0, 0, 1, 1, CHUNK, CHUNK, 0, 0)
    data += bytes(sum(tiles, []))
    data += struct.pack('>h', len(words)) + struct.pack('>%dH' % len(words), *words) + struct.pack('>h', 0)
    put(name + '.map', data)


def write_trg(name, size, records):
    """records: (col, row, trigger) for a prop, (col, row, trigger, type, p1, p2) for an event."""
    columns = size // CHUNK
    stream = b''
    offsets = []
    for cx in range(columns):
        recs = sorted((r for r in records if r[0] // CHUNK == cx), key=lambda r: (r[1], r[0]))
        if not recs:
            offsets.append(0)
            continue
        offsets.append(2 * columns + len(stream))
        body, chunk_row = b'', -1
        for c, r, trigger, *event in recs:
            if r // CHUNK != chunk_row:
                chunk_row = r // CHUNK
                body += bytes([0x80 | chunk_row])
            body += bytes([c % CHUNK | (r % CHUNK) << 4 | (8 if event else 0), 0, trigger] + event)
        stream += struct.pack('>H', len(recs)) + body
    stream = struct.pack('>%dH' % columns, *offsets) + stream
    data = struct.pack('>h', len(TRIGGERS)) + b''.join(struct.pack('>9b', 0, *(x - 256 if x > 127 else x for x in t))
                                                       for t in TRIGGERS)
    seq = 'blink'.encode()
    data += struct.pack('>hH', 1, len(seq)) + seq + struct.pack('>h', len(stream)) + stream
    put(name + '.trg', data)


# LAint, 40 x 40 tiles of 16 px: three streets each way (4 wide: cols/rows 2-5, 18-21, 34-37) around four 12 x 12
# blocks. Right-hand lanes: north 4/20/36, south 3/19/35 (cols); east 4/20/36, west 3/19/35 (rows).
# Finish lines are rows: a car has crossed when its y <= the point's y, so every level drives north to them.
LAINT_ROADS = [(2, 2, 5, 37), (18, 2, 21, 37), (34, 2, 37, 37), (2, 2, 37, 5), (2, 18, 37, 21), (2, 34, 37, 37)]
LAINT_OBJECTS = [
    # kinds 0, 1 and 11: start, 98 pt 0 = the player's finish line, pt 1 = the line police/fleeing cars stop at
    (6, 99, [(20, 35), (20, 31)]),
    (6, 98, [(20, 4), (20, 5)]),
    # tutorial intro: rival loop 2 (longer way to line 88 than the player's), camera 51 on the start of the
    # rival's loop 11 (phase 4 ends once the rival has driven off the screen),
    # police scene (camera 52, player 12, police routes 13/14 ending next to it; all south of line 88, which
    # every car tests during the intro), main start 89, flyover 80
    (4, 2, [(12, 35), (4, 35), (4, 4), (35, 4), (35, 35)]),
    (4, 88, [(20, 20), (4, 20)]),
    (4, 51, [(20, 12)]),
    (4, 11, [(20, 14), (20, 4), (35, 4), (35, 19), (20, 19)]),
    (4, 52, [(4, 27)]),
    (4, 12, [(4, 28), (4, 24)]),
    (4, 13, [(4, 35), (4, 31)]),
    (4, 14, [(3, 21), (3, 25)]),
    (4, 89, [(36, 35), (36, 31)]),
    (4, 80, [(36, 35, 1), (36, 4, 1), (36, 35, 3)]),
    # kinds 1/11: fleeing cars; each route stays south of row 5 (98 pt 1) until its last leg north; each
    # rounds the south half twice (kind 1 takes 20 rams, kind 11 six per car)
    (2, 160, [(20, 30), (20, 19)] + [(3, 19), (3, 36), (36, 36), (36, 19)] * 2 + [(20, 19), (20, 2)]),
    (2, 161, [(20, 26), (20, 20)] + [(35, 20), (35, 35), (4, 35), (4, 20)] * 2 + [(4, 2)]),
    (2, 162, [(3, 28), (3, 36), (36, 36), (36, 19), (3, 19), (3, 36), (36, 36), (36, 20), (20, 20), (20, 2)]),
    # kind 3: start 130, target loop 132 around the south-east block
    (96, 130, [(4, 30), (4, 26)]),
    (96, 132, [(20, 20), (35, 20), (35, 35), (20, 35)]),
    # kind 5: start 126, checkpoints 125
    (96, 126, [(4, 35), (4, 31)]),
    (96, 125, [(4, 20), (4, 4), (20, 4), (36, 4), (36, 20)]),
    # kind 6: start 121, goal 120; rivals loop the outer ring through the goal
    (96, 121, [(20, 30), (20, 26)]),
    (96, 120, [(30, 4)]),
    (96, 122, [(4, 28), (4, 4), (35, 4), (35, 35), (4, 35)]),
    (96, 123, [(35, 28), (35, 35), (4, 35), (4, 4), (35, 4)]),
    # kind 4: start 135, chaser start 136
    (96, 135, [(20, 20), (20, 16)]),
    (96, 136, [(20, 33), (20, 29)]),
    # police come in along a short route (event p1; placing a car on a route also clears a finished route's stop)
    (4, 60, [(19, 12), (19, 16)]),
    (4, 61, [(3, 12), (3, 16)]),
    (4, 62, [(28, 3), (24, 3)]),
    (96, 63, [(35, 12), (35, 16)]),
    (96, 64, [(16, 3), (12, 3)]),
    # traffic, one route along each middle street; flag 3 = wait in light phases 1-2, 12 = phases 3-4
    (1, 20, [(20, 36), (20, 23, 3), (20, 7, 3), (20, 4), (33, 4)]),
    (1, 21, [(19, 3), (19, 16, 3), (19, 32, 3), (19, 35), (6, 35)]),
    (1, 22, [(3, 20), (15, 20, 12), (31, 20, 12), (35, 20), (35, 33)]),
    (1, 23, [(36, 19), (24, 19, 12), (8, 19, 12), (4, 19), (4, 6)]),
]
LAINT_RECORDS = [
    (20, 36, EVENT_ALL, TRAFFIC, 20, 0), (19, 3, EVENT_ALL, TRAFFIC, 21, 0),
    (3, 20, EVENT_ALL, TRAFFIC, 22, 0), (36, 19, EVENT_ALL, TRAFFIC, 23, 0),
    # kind 0 (police frames 0/1/2, 6/7/8): three police; missions (frames 12|14, 13|15, -1): two at most
    (19, 12, EVENT_KIND0, POLICE_1, 60, 0), (3, 12, EVENT_KIND0, POLICE_2, 61, 0), (28, 3, EVENT_KIND0, POLICE_3, 62, 0),
    (35, 12, EVENT_MISSION, POLICE_1, 63, 0), (16, 3, EVENT_MISSION, POLICE_2, 64, 0),
    (11, 11, TREE), (28, 11, TREE), (11, 28, TREE), (28, 28, TREE), (13, 13, LAMP),
]

# la, 48 x 48 tiles of 8 px (half a mission tile in map units, so cars keep their size): a ring road 8 wide
# (cols/rows 2-45) around an island (10-37), raced clockwise: north on the west side.
LA_ROADS = [(2, 2, 45, 9), (2, 38, 45, 45), (2, 2, 9, 45), (38, 2, 45, 45)]


def racing_line(start, d):
    """A clockwise loop d tiles in from the ring's outer edge, corners cut 3 tiles (d <= 5 keeps the cut clear of
    the island's corners), from start on the west side."""
    lo, hi = 2 + d, 45 - d
    return [start, (lo, lo + 3), (lo + 3, lo), (hi - 3, lo), (hi, lo + 3), (hi, hi - 3), (hi - 3, hi),
            (lo + 3, hi), (lo, hi - 3)]


LA_OBJECTS = [
    (2, 99, [(4, 28), (4, 24)]),
    # lap points (taken within 6 tiles, in order); the last one comes just before the end of each racing line, where
    # a racer stops after its third round
    (2, 100, [(6, 14), (14, 6), (33, 6), (41, 14), (41, 33), (33, 41), (16, 41), (6, 38)]),
    (2, 101, racing_line((8, 28), 5)),
    (2, 102, racing_line((4, 33), 2)),
    (2, 103, racing_line((8, 33), 3)),
    (160, 155, [(6, 30), (6, 26)]),
    (160, 156, [(6, 12), (24, 6), (41, 24), (24, 41), (6, 34)]),
    (160, 151, [(6, 30), (6, 26)]),
    (160, 152, [(6, 42)]),   # the first chaser starts behind the player, on the same road
    (160, 20, [(5, 24), (5, 5), (42, 5), (42, 42), (5, 42)]),
]
LA_RECORDS = [
    (5, 5, EVENT_CHALLENGE, TRAFFIC, 20, 1), (42, 42, EVENT_CHALLENGE, TRAFFIC, 20, 3),
    (16, 16, TREE), (31, 16, TREE), (16, 31, TREE), (31, 31, TREE), (24, 24, LAMP),
]


def main():
    tileset('Int', 16)
    props('int_spr')
    write_map('LAint', grid(40, LAINT_ROADS), LAINT_OBJECTS)
    write_trg('LAint', 40, LAINT_RECORDS)
    tileset('la', 8)
    props('iso_spr')
    write_map('la', grid(48, LA_ROADS), LA_OBJECTS)
    write_trg('la', 48, LA_RECORDS)


if __name__ == '__main__':
    main()
