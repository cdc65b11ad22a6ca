#!/usr/bin/env python3
"""Write the game's binary resources into src/main/resources/.

The art is a BLANK PLACEHOLDER: every frame is one plain single-colour
rectangle of the right size, and the sound is a short silent clip. The text
tables (English and German, 61 strings each) and the 12 levels are real.
Formats follow the Java readers: ResourceTable (packs), Font.read and
Font.decodePng (sprite files), TextLoader (language entries) and
BrickLevel.readLevel (levels). Run it again at any time; it ends with check().
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- PNG pieces

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

def png_body(w, h, colour_type, pixel):
    """IHDR + IDAT only (no signature, no IEND): the bytes the game stores."""
    ihdr = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, colour_type, 0, 0, 0))
    rows = (b'\0' + pixel * w) * h                  # filter byte 0, then the pixels
    return ihdr + chunk(b'IDAT', zlib.compress(rows, 9))

def rgb_image(w, h, rgb):
    return png_body(w, h, 2, bytes(rgb))

def indexed_image(w, h, index):                     # PLTE comes from /pal at load time
    return png_body(w, h, 3, bytes([index]))

# ---------------------------------------------------------------- sprite files

def block(kind, payload):
    """Negative types carry a u16 length, the others a u8 length."""
    if kind < 0:
        return struct.pack('>bH', kind, len(payload)) + payload
    return struct.pack('>bB', kind, len(payload)) + payload

def labels(seqs):
    """Block -1: u8 count, then per sequence u8 id (speed), u8 n, n frame numbers."""
    out = bytes([len(seqs)])
    for ident, frames in seqs:
        out += bytes([ident, len(frames)]) + bytes(frames)
    return block(-1, out)

def sprite(cw, ch, blocks, frames, has_origin=False):
    """frames: list of (trimX, trimY, frame_blocks, image bytes)."""
    out = struct.pack('>BHHB', len(frames), cw, ch, len(blocks)) + b''.join(blocks)
    for i, (tx, ty, fblocks, image) in enumerate(frames):
        out += bytes([tx, ty, len(fblocks)]) + b''.join(fblocks)
        if not has_origin or i == 0:
            out += struct.pack('>i', len(image)) + image
    return out

def plain_frames(sizes_colours):
    return [(0, 0, [], rgb_image(w, h, c)) for (w, h, c) in sizes_colours]

def pack(entries):
    """entries: list of (type, id, body). u32 headerSize, u16 0, 6-byte records, bodies."""
    head = b''.join(struct.pack('>IBB', len(body), t, i) for t, i, body in entries)
    return struct.pack('>IH', len(head), 0) + head + b''.join(body for _, _, body in entries)

# ---------------------------------------------------------------- text

CHARMAP = " 0123456789.:'()+-\x12/,?!ABCDEFGHIJKLMNOPQRSTUVWXYZ"
WRAPPED = {1, 5, 12, 27, 49, 52, 53, 54, 59, 60, 55, 56, 57, 58}

EN = ["ENGLISH", "GAME OVER", "ABOUT", "BRICK BREAKER", "VERSION",
      "A SMALL BRICK BREAKING GAME FOR MIDP 2.0 PHONES.",
      "ENABLE SOUND?", "EXIT", "SETTINGS", "OK", "RESET DATA", "QUIT?",
      "DELETE ALL SAVED DATA?", "SPEED", "VIBRATION", "ON", "OFF", "SOUND",
      "LEVEL", "HELP", "GAME ITEMS", "QUIT", "QUIT LEVEL?", "SELECT LEVEL",
      "PLAY", "CONTINUE", "NEW GAME",
      "START A NEW GAME? YOUR SAVED PROGRESS WILL BE LOST.",
      "LASER", "WIDE PADDLE", "MULTI BALL", "SHIELD", "AIM LINE", "BOMB BALL",
      "EXTRA LIFE", "SLOW BALL", "FAST PADDLE", "NORMAL", "CATCH",
      "SMALL PADDLE", "REVERSED", "LOSE BALL", "FAST BALL", "SLOW PADDLE",
      "POWER-UPS", "LEVEL COMPLETE!", "TIME", "BEST", "ALL LEVELS DONE!",
      "USE LEFT AND RIGHT TO MOVE THE PADDLE.", "FIRE TO LAUNCH", "DEMO",
      "THIS OPTION IS NOT AVAILABLE.",
      "BREAK ALL THE BRICKS TO CLEAR A LEVEL.",
      "WATCH OUT FOR THESE:",
      "BRICKS BREAK WHEN THE BALL HITS THEM.",
      "GREY BRICKS CAN NOT BE BROKEN.",
      "CATCH FALLING CAPSULES FOR POWER-UPS.",
      "DO NOT LET THE BALL FALL OFF THE BOTTOM.",
      "CLEAR EVERY LEVEL AS FAST AS YOU CAN TO SET A BEST TIME.",
      "YOU CAN LEAVE A LEVEL FROM THE PAUSE MENU. YOUR PROGRESS IS SAVED."]

DE = ["DEUTSCH", "SPIEL VORBEI", "INFO", "BRICK BREAKER", "VERSION",
      "EIN KLEINES SPIEL ZUM STEINE ZERSCHLAGEN FUER MIDP 2.0 HANDYS.",
      "TON AN?", "BEENDEN", "OPTIONEN", "OK", "LOESCHEN", "BEENDEN?",
      "ALLE GESPEICHERTEN DATEN LOESCHEN?", "TEMPO", "VIBRATION", "AN", "AUS",
      "TON", "LEVEL", "HILFE", "SPIELTEILE", "ENDE", "LEVEL BEENDEN?",
      "LEVELWAHL", "SPIELEN", "WEITER", "NEUES SPIEL",
      "NEUES SPIEL STARTEN? DEIN SPIELSTAND GEHT VERLOREN.",
      "LASER", "BREITES BRETT", "MEHR BAELLE", "SCHUTZWAND", "ZIELLINIE",
      "BOMBENBALL", "EXTRALEBEN", "LANGSAMER BALL", "FLINKES BRETT", "NORMAL",
      "FANGEN", "KLEINES BRETT", "UMGEKEHRT", "BALL WEG", "SCHNELLER BALL",
      "LAHMES BRETT", "EXTRAS", "LEVEL GESCHAFFT", "ZEIT", "BESTZEIT",
      "ALLES GESCHAFFT!",
      "LINKS UND RECHTS BEWEGEN DEN SCHLAEGER.", "FEUER: START", "DEMO",
      "DIESE OPTION GIBT ES NICHT.",
      "ZERSCHLAGE ALLE STEINE, UM EIN LEVEL ZU SCHAFFEN.",
      "ACHTE AUF DIESE DINGE:",
      "STEINE BRECHEN, WENN DER BALL SIE TRIFFT.",
      "GRAUE STEINE SIND UNZERSTOERBAR.",
      "FANG FALLENDE KAPSELN FUER EXTRAS.",
      "LASS DEN BALL NICHT UNTEN HERAUSFALLEN.",
      "SCHAFFE JEDES LEVEL SCHNELL FUER EINE BESTZEIT.",
      "IM PAUSENMENUE KANNST DU EIN LEVEL VERLASSEN. DEIN FORTSCHRITT BLEIBT GESPEICHERT."]

def encode(s):
    return bytes(CHARMAP.index(c) for c in s)

def language(code, strings):
    data = [encode(s) for s in strings]
    offsets, pos = [], 0
    for d in data:
        offsets.append(pos)
        pos += len(d)
    out = code.encode('utf-16-le') + struct.pack('>HHHH', len(strings), 0, 0, pos)
    return out + struct.pack('>%dH' % len(offsets), *offsets) + b''.join(data)

def font():
    blocks = [block(-3, CHARMAP.encode('utf-16-le')),
              block(2, bytes([1, 9, 0, 0])),        # spacing 1, advance 9; y offset 0
              block(3, bytes([0, 0]))]              # origin: only frame 0 has an image
    atlas = rgb_image(80, 21, (0x20, 0x20, 0x20))
    frames = []
    for c in range(1, 49):
        x, y = ((c - 1) % 16) * 5, ((c - 1) // 16) * 7
        frames.append((x, y, [block(4, bytes([5, 7]))], atlas if c == 1 else None))
    return sprite(4, 9, blocks, frames, has_origin=True)

# ---------------------------------------------------------------- bricks, palettes, levels

BRICK_SIZES = {1: (10, 5), 2: (15, 5), 3: (5, 5), 4: (20, 5), 5: (10, 5), 6: (10, 10)}
UNBREAKABLE = [5]

def palette(p):
    """PLTE chunk with 8 plain colours; index 5 (unbreakable) is always grey."""
    cols = []
    for i in range(8):
        if i == 0:
            cols.append((0, 0, 0))
        elif i == 5:
            cols.append((150, 150, 150))
        else:
            cols.append(((60 * i + 97 * p) % 206 + 40, (90 * i + 41 * p) % 206 + 40,
                         (30 * i + 67 * p) % 206 + 40))
    return chunk(b'PLTE', b''.join(bytes(c) for c in cols))

def bricks():
    blocks = [labels([(1, UNBREAKABLE)]), bytes([6, 3, 0]) + struct.pack('>H', 36)]
    frames = [(0, 0, [], indexed_image(w, h, t % 8)) for t, (w, h) in sorted(BRICK_SIZES.items())]
    return sprite(20, 10, blocks, frames)

class Level:
    def __init__(self, width, height, layers):
        self.w, self.h = width, height
        self.layers = [[] for _ in range(layers)]
        self.used = set()

    def put(self, layer, kind, x, y):
        """Place a brick if it fits inside the margins and its cells are free."""
        cw, ch = BRICK_SIZES[kind][0] // 5, BRICK_SIZES[kind][1] // 5
        cells = {(x + i, y + j) for i in range(cw) for j in range(ch)}
        if x < 1 or x + cw > self.w - 1 or y < 2 or y + ch > self.h - 8 or cells & self.used:
            return
        self.used |= cells
        self.layers[layer].append((kind, x, y))

    def row(self, y, kind, layer=0, gap=0, x0=1, x1=None):
        """A row of bricks from x0 up to x1 (exclusive), gap cells apart."""
        x1 = self.w - 1 if x1 is None else x1
        step = BRICK_SIZES[kind][0] // 5 + gap
        for x in range(x0, x1 - step + gap + 1, step):
            self.put(layer, kind, x, y)

    def body(self):
        out = struct.pack('>HHHH', self.w, self.h, len(self.layers) + 1, 0)
        for bricks_ in self.layers:
            out += struct.pack('>H', len(bricks_))
            for kind, x, y in bricks_:
                out += struct.pack('>HHH', kind, x, y)
        return out

def levels():
    out = []
    lv = Level(30, 24, 1)                                   # 1: plain wall
    for y in range(2, 8):
        lv.row(y, 1)
    out.append(lv)
    lv = Level(31, 25, 1)                                   # 2: long and short rows
    for y in range(2, 10):
        lv.row(y, 2 if y % 2 == 0 else 3, gap=1, x0=1 + y % 2)
    out.append(lv)
    lv = Level(32, 26, 2)                                   # 3: pyramid, two layers
    for r in range(8):
        lv.row(2 + r, 1, layer=r % 2, x0=1 + 2 * (7 - r), x1=31 - 2 * (7 - r))
    out.append(lv)
    lv = Level(33, 27, 1)                                   # 4: long bricks over a steel line
    for y in range(2, 8):
        lv.row(y, 4, x0=1 + (y % 2) * 2)
    lv.row(10, 5, gap=4, x0=3)
    out.append(lv)
    lv = Level(34, 28, 2)                                   # 5: big blocks above small ones
    for y in (2, 4, 6):
        lv.row(y, 6, gap=1, x0=1 + y % 4)
    for y in (9, 10, 11):
        lv.row(y, 3, layer=1)
    out.append(lv)
    lv = Level(30, 29, 3)                                   # 6: three layers, steel pillars
    for y in range(2, 14):
        lv.row(y, (1, 2, 3)[y % 3], layer=y % 3, x0=4, x1=26)
    for y in range(3, 14, 3):
        lv.put(0, 5, 1, y)
        lv.put(0, 5, 27, y)
    out.append(lv)
    lv = Level(32, 30, 1)                                   # 7: checkerboard
    for y in range(2, 16):
        lv.row(y, 3, gap=1, x0=1 + y % 2)
    out.append(lv)
    lv = Level(34, 24, 3)                                   # 8: diamond in three layers
    for r in range(11):
        half = 15 - 2 * abs(5 - r)
        lv.row(2 + r, 1, layer=abs(5 - r) % 3, x0=17 - half, x1=17 + half)
    out.append(lv)
    lv = Level(40, 26, 2)                                   # 9: wide, steel gaps
    for y in range(2, 12):
        lv.row(y, 4 if y < 7 else 2, layer=y % 2, gap=1)
    lv.row(13, 5, gap=6, x0=4)
    out.append(lv)
    lv = Level(44, 28, 2)                                   # 10: wide columns
    for x in range(2, 42, 6):
        for y in range(2, 18, 2):
            lv.put((x // 6) % 2, 6, x, y)
    lv.row(19, 3, layer=1, gap=2, x0=2)
    out.append(lv)
    lv = Level(46, 44, 2)                                   # 11: tall, bands down the board
    for y in range(2, 34):
        if y % 4 != 1:
            lv.row(y, (1, 2, 4)[y % 3], layer=(y // 4) % 2, gap=y % 2, x0=1 + y % 3)
    out.append(lv)
    lv = Level(48, 44, 3)                                   # 12: tall, three layers and steel
    for y in range(7, 34, 9):
        lv.row(y, 5, gap=8, x0=2)
    for y in range(2, 34):
        lv.row(y, (3, 1, 2)[y % 3], layer=y % 3, gap=1, x0=1 + (y * 5) % 4)
    out.append(lv)
    return out

# ---------------------------------------------------------------- all files

WHITE, ORANGE = (255, 255, 255), (255, 140, 0)

def wav():
    data = b'\x80' * 800                                    # 0.1 s at 8000 Hz, 8-bit mono
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE' +
            b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)

def files():
    f = {}
    f['txt'] = pack([(9, 0, language('en-GB', EN)), (9, 1, language('de-DE', DE)), (5, 10, font())])
    f['splash.s2'] = sprite(100, 40, [], plain_frames([(100, 40, (30, 60, 120)), (100, 40, (120, 40, 40))]))
    f['handson.s2'] = sprite(80, 60, [], plain_frames([(80, 60, (40, 100, 40))]))
    f['title'] = pack([(5, 0, sprite(176, 220, [], plain_frames([(176, 220, (0, 0, 96))])))])
    f['pal'] = pack([(0, p, palette(p)) for p in range(1, 13)])
    f['bricks.s2'] = bricks()
    f['lvls'] = pack([(0, k, lv.body()) for k, lv in enumerate(levels())])
    ball = [(0, 0, 6, 6), (0, 1, 6, 4), (1, 0, 4, 6)]
    f['ball.s2'] = sprite(6, 6, [labels([(1, [1, 2, 3]), (1, [4, 5, 6])])],
                          [(x, y, [], rgb_image(w, h, c)) for c in (WHITE, ORANGE) for x, y, w, h in ball])
    f['paddle.s2'] = sprite(10, 6, [labels([(1, [1, 2, 3, 4, 5])])], plain_frames([
        (10, 5, (160, 160, 200)), (4, 5, (90, 90, 140)), (4, 5, (200, 60, 60)),
        (2, 4, (255, 60, 60)), (2, 2, (255, 255, 0))]))
    items = []
    for i in range(1, 17):
        base = ((i * 67) % 200 + 40, (i * 113) % 200 + 40, (i * 29) % 200 + 40)
        items += [(10, 5, base), (10, 5, tuple(v // 2 for v in base))]
    f['items.s2'] = sprite(10, 5, [labels([(3, [2 * i - 1, 2 * i]) for i in range(1, 17)])], plain_frames(items))
    f['arrows.s2'] = sprite(5, 5, [], plain_frames([(5, 5, (0xE0, 0x40, 0x00))] * 4))
    f['help.s2'] = sprite(24, 24, [], plain_frames([(24, 24, c) for c in
                          [(200, 80, 80), (150, 150, 150), (80, 200, 80), (80, 80, 200)]]))
    f['hud.s2'] = sprite(10, 8, [], plain_frames([(10, 8, c) for c in
                         [(200, 200, 200), (200, 60, 60), (60, 200, 60), (60, 60, 200), (200, 200, 60)]]))
    f['sound.wav'] = wav()
    return f

# ---------------------------------------------------------------- check (reads back like the Java)

class Reader:
    def __init__(self, data, pos=0):
        self.d, self.p = data, pos
    def take(self, n):
        assert self.p + n <= len(self.d), 'read past end'
        self.p += n
        return self.d[self.p - n:self.p]
    def u8(self):  return self.take(1)[0]
    def s8(self):  return struct.unpack('>b', self.take(1))[0]
    def u16(self): return struct.unpack('>H', self.take(2))[0]
    def s32(self): return struct.unpack('>i', self.take(4))[0]

def full_png(body, plte=b''):
    """What Font.decodePng builds: signature, IHDR, palette slot, the rest, IEND."""
    return b'\x89PNG\r\n\x1a\n' + body[:25] + plte + body[25:] + chunk(b'IEND', b'')

def check_png(png):
    """Walk the chunks, test every CRC, inflate IDAT and test its size; returns (w, h)."""
    r, idat, w = Reader(png, 8), b'', None
    while True:
        n = struct.unpack('>I', r.take(4))[0]
        kind, data, crc = r.take(4), r.take(n), struct.unpack('>I', r.take(4))[0]
        assert crc == zlib.crc32(kind + data), kind
        if kind == b'IHDR':
            w, h, depth, ctype = struct.unpack('>IIBB', data[:10])
        elif kind == b'IDAT':
            idat += data
        elif kind == b'IEND':
            break
    assert r.p == len(png) and (ctype == 2 or b'PLTE' in png)
    assert len(zlib.decompress(idat)) == h * (1 + w * (3 if ctype == 2 else 1))
    return w, h

def read_font(r, palettes=None):
    """Font.read: returns the list of frame rects [x, y, w, h] and the sequences."""
    count, cw, ch, nblocks = r.u8(), r.u16(), r.u16(), r.u8()
    origin, seqs = None, []
    for _ in range(nblocks):
        kind = r.s8()
        n = r.u16() if kind < 0 else r.u8()
        if kind == 3:
            origin = (r.u8(), r.u8())
        elif kind == -1:
            for _ in range(r.u8()):
                r.u8()
                seqs.append(list(r.take(r.u8())))
        elif kind == 6:
            r.u8()                                          # the length is read again as u16
            size = r.u16()
            assert palettes and all(len(p) == size for p in palettes), 'Palette size error'
        else:
            r.take(n)                                       # 2 pairs, -3 char map
    rects = []
    for i in range(count):
        rect = [r.u8(), r.u8(), 0, 0]
        for _ in range(r.u8()):
            kind = r.s8()
            n = r.u16() if kind < 0 else r.u8()
            if kind == 4:
                rect[2:] = [r.u8(), r.u8()]
            else:
                r.take(n)
        if origin is None or i == 0:
            n = r.s32()
            assert n > 0
            w, h = check_png(full_png(r.take(n), palettes[0] if palettes else b''))
            if origin is None and (rect[:2] != [0, 0] or (w, h) != (cw, ch)):
                rect[2:] = [w, h]
            elif origin is None:
                rect = [0, 0, cw, ch]
        rects.append(rect)
    return rects, seqs

def read_pack(data):
    r = Reader(data)
    size = struct.unpack('>I', r.take(4))[0]
    r.u16()
    head, entries = r.take(size), []
    for k in range(0, size, 6):
        n, kind, ident = struct.unpack('>IBB', head[k:k + 6])
        entries.append((kind, ident, r.take(n)))
    assert r.p == len(data), 'pack sizes do not add up'
    return entries

def check_language(body, strings):
    r = Reader(body)
    r.take(10)
    count, breaks, markers, size = r.u16(), r.u16(), r.u16(), r.u16()
    assert (count, breaks, markers) == (61, 0, 0) and len(strings) == 61
    offs = [r.u16() for _ in range(61)] + [size]
    text = r.take(size)
    assert r.p == len(body) and offs[0] == 0
    for i, s in enumerate(strings):
        got = ''.join(CHARMAP[b] for b in text[offs[i]:offs[i + 1]])
        assert got == s and '\x12' not in s and s == s.strip() and '  ' not in s, (i, s)
        if i in WRAPPED:
            assert max(len(w) for w in s.split(' ')) <= 20, (i, s)
        else:
            assert len(s) <= 16, (i, s)

def check(f):
    for name in ('splash.s2', 'handson.s2', 'ball.s2', 'paddle.s2', 'items.s2',
                 'arrows.s2', 'help.s2', 'hud.s2'):
        r = Reader(f[name])
        read_font(r)
        assert r.p == len(f[name]), name
    entries = read_pack(f['txt'])
    assert [e[:2] for e in entries] == [(9, 0), (9, 1), (5, 10)]
    check_language(entries[0][2], EN)
    check_language(entries[1][2], DE)
    r = Reader(entries[2][2])
    rects, _ = read_font(r)
    assert r.p == len(entries[2][2]) and len(rects) == 48
    r = Reader(read_pack(f['title'])[0][2])
    assert read_font(r)[0] == [[0, 0, 176, 220]] and r.p == len(r.d)
    pals = [body for _, _, body in read_pack(f['pal'])]
    assert len(pals) == 12 and all(len(p) == 36 for p in pals)
    for t in range(4):
        r = Reader(f['bricks.s2'])
        rects, seqs = read_font(r, pals[3 * t:3 * t + 3])
        assert r.p == len(f['bricks.s2']) and seqs == [UNBREAKABLE]
        assert {i + 1: tuple(rc[2:]) for i, rc in enumerate(rects)} == BRICK_SIZES
    lv_entries = read_pack(f['lvls'])
    assert [e[1] for e in lv_entries] == list(range(12))
    for k, (_, _, body) in enumerate(lv_entries):
        r = Reader(body)
        w, h, layers, skipped = r.u16(), r.u16(), r.u16() - 1, r.u16()
        assert w <= 64 and 1 <= layers <= 3 and skipped == 0
        used, breakable, total = set(), 0, 0
        for _ in range(layers):
            for _ in range(r.u16()):
                kind, x, y = r.u16(), r.u16(), r.u16()
                bw, bh = BRICK_SIZES[kind & 0x1f]
                cells = {(x + i, y + j) for i in range(bw // 5) for j in range(bh // 5)}
                assert x >= 1 and x + bw // 5 <= w - 1 and y >= 2 and y + bh // 5 <= h - 8, k
                assert not cells & used, k
                used |= cells
                breakable += kind not in UNBREAKABLE
                total += 1
        assert r.p == len(body) and breakable > 0, k
        print('level %2d: %2dx%2d, %d layer(s), %3d bricks, %d breakable' %
              (k + 1, w, h, layers, total, breakable))
    assert f['sound.wav'][:4] == b'RIFF' and len(f['sound.wav']) == 44 + 800

def main():
    f = files()
    check(f)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(f.items()):
        with open(os.path.join(OUT, name), 'wb') as out:
            out.write(data)
        print('%-11s %6d bytes' % (name, len(data)))

if __name__ == '__main__':
    main()
