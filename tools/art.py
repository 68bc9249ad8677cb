#!/usr/bin/env python3
"""Writes blank placeholder art (flat single-colour shapes) into src/main/resources.

Layouts are the ones the program reads (big-endian, DataInputStream):
  .dat  s16 frameCount, s16 seqLen, u8 cellW, u8 cellH,
        frameCount x {s16 offX, s16 offY, u8 w, u8 h, s16 srcX, s16 srcY}   (SpriteSheet.loadData)
  .ani  s8 n, n x {UTF name, s16 msPerFrame, s16 loop, u8 k, k x u8 frame, u8 m, m x {u8 slot, UTF}}
  .dtm  u8 frames, per frame u8 n, n x {u8 x, u8 y} in cell px                (Unit.load)
  .pal  a raw PNG chunk: int len, "PLTE", len bytes, CRC-32 of "PLTE"+data     (Game.loadSplitImage)
Run: python3 tools/art.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def rgb(colours):
    return b''.join(struct.pack('>I', c)[1:] for c in colours)


class Img:
    """An 8-bit indexed picture; index 0 is transparent when alpha0 is set."""

    def __init__(self, w, h, palette, alpha0=True):
        self.w, self.h, self.palette, self.alpha0 = w, h, palette, alpha0
        self.px = [[0] * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.px[j][i] = c

    def shape(self, x, y, w, h, c, inside):
        """Fills the pixels of the box whose centre (u, v), relative to the box, passes inside(u, v)."""
        for j in range(h):
            for i in range(w):
                if inside(i + 0.5, j + 0.5):
                    self.px[y + j][x + i] = c

    def png(self):
        raw = b''.join(b'\0' + bytes(row) for row in self.px)
        data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
        data += chunk(b'PLTE', rgb(self.palette))
        if self.alpha0:
            data += chunk(b'tRNS', b'\0')
        return data + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def dat(frames, seq_len, cell_w, cell_h):
    out = struct.pack('>hhBB', len(frames), seq_len, cell_w, cell_h)
    for f in frames:
        out += struct.pack('>hhBBhh', *f)
    return out


def pal(colours):
    return chunk(b'PLTE', rgb(colours))


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def block_sheet(name, sizes, colours, per_row, cell_w, cell_h, seq_len=None):
    """One flat block per frame, laid out per_row to a row; frame i has size sizes[i], colour colours[i]."""
    pw, ph = max(w for w, h in sizes) + 1, max(h for w, h in sizes) + 1
    rows = (len(sizes) + per_row - 1) // per_row
    img = Img(pw * per_row, ph * rows, [0] + sorted(set(colours)))
    frames = []
    for i, (w, h) in enumerate(sizes):
        x, y = (i % per_row) * pw, (i // per_row) * ph
        img.rect(x, y, w, h, img.palette.index(colours[i]))
        frames.append((0, 0, w, h, x, y))
    put(name + '.png', img.png())
    put(name + '.dat', dat(frames, len(frames) if seq_len is None else seq_len, cell_w, cell_h))
    return len(frames)


def plain(name, w, h, colour):
    img = Img(w, h, [colour], alpha0=False)
    put(name, img.png())


def triangle(direction):
    """inside(u, v) for a triangle in an 8x8 box pointing right/up/down/left."""
    tests = {
        'right': lambda u, v: u <= 8 - 2 * abs(v - 4),
        'left': lambda u, v: u >= 2 * abs(v - 4),
        'up': lambda u, v: v >= 2 * abs(u - 4),
        'down': lambda u, v: v <= 8 - 2 * abs(u - 4),
    }
    return tests[direction]


def midi_silent():
    # Format 0, one track, 96 ticks per quarter: tempo, one silent bar, end of track.
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00' + b'\x83\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# Cars: model names of Unit's name table (tag 6 reuses "tu" with the "_p" palette).
MODELS = {'ec': 0xff8000, 'tu': 0x00a0a0, 'hp': 0xa06030, 'ex': 0xf0f0f0, 'po': 0x102080, 'su': 0x808000}
PAINTS = {'_b': 0x2050ff, '_g': 0x20c040, '_r': 0xe01010, '_s': 0xc0c0c0, '_y': 0xf0e000, '_p': 0xff60c0}
LIGHTS = [0xff0000, 0x0040ff]      # palette entries 2 and 3: the police light frames
HEADINGS = 16                      # seqLen: frame k faces k*360/16 degrees clockwise from screen-up
CELL = 16
CAR_W, CAR_L = 6, 12               # footprint in px


def car(name, body):
    alt = 2 if name == 'po' else 0         # alt frames k + seqLen*1, k + seqLen*2 (blinking lights)
    img = Img(CELL * HEADINGS, CELL * (1 + alt), [0, body] + LIGHTS)
    frames, points = [], []
    c = CELL / 2
    for k in range(HEADINGS):
        a = math.radians(k * 360.0 / HEADINGS)
        f = (math.sin(a), -math.cos(a))    # forward, screen y down
        r = (math.cos(a), math.sin(a))     # right
        # 0 front-left, 1 front-right, 2 rear-right, 3 rear-left, 4 right wheel, 5 left wheel (rear axle)
        pts = [(CAR_L / 2, -CAR_W / 2), (CAR_L / 2, CAR_W / 2), (-CAR_L / 2, CAR_W / 2), (-CAR_L / 2, -CAR_W / 2),
               (-CAR_L / 2 + 2, CAR_W / 2 - 1), (-CAR_L / 2 + 2, -CAR_W / 2 + 1)]
        pts = [(int(round(c + p * f[0] + s * r[0])), int(round(c + p * f[1] + s * r[1]))) for p, s in pts]
        points.append(pts)
        # the body is the corner polygon itself, so picture and collision footprint agree
        edges = [(pts[i], pts[(i + 1) % 4]) for i in range(4)]
        inside = lambda u, v: all((x2 - x1) * (v - y1) - (y2 - y1) * (u - x1) >= 0 for (x1, y1), (x2, y2) in edges)
        img.shape(k * CELL, 0, CELL, CELL, 1, inside)
        xs = [i for j in range(CELL) for i in range(CELL) if img.px[j][k * CELL + i]]
        ys = [j for j in range(CELL) for i in range(CELL) if img.px[j][k * CELL + i]]
        x0, y0 = min(xs), min(ys)
        frames.append((x0, y0, max(xs) - x0 + 1, max(ys) - y0 + 1, k * CELL + x0, y0))
    for n in range(1, alt + 1):
        for k in range(HEADINGS):
            img.rect(k * CELL + 7, n * CELL + 7, 2, 2, 1 + n)
            frames.append((7, 7, 2, 2, k * CELL + 7, n * CELL + 7))
    put(name + '.png', img.png())
    put(name + '.dat', dat(frames, HEADINGS, CELL, CELL))
    dtm = bytes([HEADINGS]) + b''.join(bytes([len(p)]) + b''.join(bytes(xy) for xy in p) for p in points)
    put(name + '.dtm', dtm)
    for suffix, colour in PAINTS.items():
        put(name + suffix + '.pal', pal([0, colour] + LIGHTS))
    return len(frames)


def main():
    os.makedirs(OUT, exist_ok=True)
    counts = {}
    # Font: frame i = char i of Game.charset (140 chars); space = frame 0 width, line height = frame 0 height.
    counts['menufont'] = block_sheet('menufont', [(5, 7)] * 140, [0xffffff] * 140, 16, 5, 7)
    # Portraits: cell 32x32, drawn centred (shifted by cell/2); nibble values 0-15, frame 11 in the middle.
    hues = [0x4060c0, 0xc04040, 0x40a040, 0xc0a040, 0x8040c0, 0x40a0c0, 0xc06020, 0x808080,
            0xa04080, 0x60c080, 0x806040, 0xe0e0e0, 0x4080ff, 0xff8080, 0x80ff80, 0x604080]
    counts['portraits'] = block_sheet('portraits', [(32, 32)] * 16, hues, 4, 32, 32)
    # Menu arrows: 0 right, 1 up, 2 down, 3 left.
    img = Img(36, 8, [0, 0xffcc00])
    for i, d in enumerate(['right', 'up', 'down', 'left']):
        img.shape(i * 9, 0, 8, 8, 1, triangle(d))
    put('arrows.png', img.png())
    put('arrows.dat', dat([(0, 0, 8, 8, i * 9, 0) for i in range(4)], 4, 8, 8))
    counts['arrows'] = 4
    # HUD: 0 speedometer 24x24, 1-4 nitro count 0..3, 5/6 nitro off/on, 7-9 10-12 13-15 three damage tiers
    # (green, yellow, red), 16 right panel 100x24 (its height is the HUD bar).
    icons = [0x406080, 0x4090c0, 0x40c0f0, 0x80f0ff, 0x404040, 0x40c0f0] + [0x20c020, 0xe0e000, 0xe02020] * 3
    img = Img(15 * 15, 25 + 15, [0, 0x505050, 0x303030] + sorted(set(icons)))
    img.shape(101, 0, 24, 24, 1, lambda u, v: (u - 12) ** 2 + (v - 12) ** 2 <= 144)
    img.rect(0, 0, 100, 24, 2)
    frames = [(0, 0, 24, 24, 101, 0)]
    for i, colour in enumerate(icons):
        img.rect(i * 15, 25, 14, 14, img.palette.index(colour))
        frames.append((0, 0, 14, 14, i * 15, 25))
    frames.append((0, 0, 100, 24, 0, 0))
    put('dash.png', img.png())
    put('dash.dat', dat(frames, len(frames), 100, 24))
    counts['dash'] = len(frames)
    # Goal marker (cell 16x24, anchored at its bottom centre): 0 post, 1-2 arrow above it, sequence "arrow".
    img = Img(48, 24, [0, 0xff2020, 0xffff00])
    img.rect(6, 10, 4, 14, 1)
    img.shape(16 + 3, 0, 10, 6, 2, lambda u, v: v <= 6 - 6 * abs(u - 5) / 5)
    img.shape(32 + 3, 3, 10, 6, 2, lambda u, v: v <= 6 - 6 * abs(u - 5) / 5)
    put('arrowsign.png', img.png())
    put('arrowsign.dat', dat([(6, 10, 4, 14, 6, 10), (3, 0, 10, 6, 19, 0), (3, 3, 10, 6, 35, 3)], 3, 16, 24))
    enc = 'arrow'.encode('utf-8')
    put('arrowsign.ani', struct.pack('>bH', 1, len(enc)) + enc + struct.pack('>hhB', 200, 1, 2) + bytes([1, 2, 0]))
    counts['arrowsign'] = 3
    for name, body in MODELS.items():
        counts[name] = car(name, body)
    # Garage paint preview: one frame, recoloured through bs_<paint>.pal (same palette layout as the cars).
    img = Img(64, 24, [0, 0x808080] + LIGHTS)
    img.rect(0, 0, 64, 24, 1)
    put('bs.png', img.png())
    put('bs.dat', dat([(0, 0, 64, 24, 0, 0)], 1, 64, 24))
    for suffix in ['_b', '_g', '_r', '_s', '_y']:
        put('bs' + suffix + '.pal', pal([0, PAINTS[suffix]] + LIGHTS))
    counts['bs'] = 1
    plain('splash1.png', 128, 96, 0x3060a0)
    plain('splash2.png', 128, 96, 0xa03030)
    plain('splash3.png', 160, 96, 0x204020)
    plain('logo.png', 96, 28, 0xc0a000)
    plain('newscaster.png', 64, 64, 0x806040)
    put('title', midi_silent())
    for name, n in counts.items():
        print('%-10s %3d frames' % (name, n))


if __name__ == '__main__':
    main()
