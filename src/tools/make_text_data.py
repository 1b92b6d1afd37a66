#!/usr/bin/env python3
"""Writes the game's string tables and bitmap fonts into src/main/resources.

  python3 src/tools/make_text_data.py          (run from the repository root)

Needs the X11 misc-fixed fonts and pcf2bdf: apt-get install xfonts-base pcf2bdf

Inputs:  src/data/strings/<lang>.txt, one "id<TAB>text" a line ('|' = forced line break).
Outputs: strings_<lang>.bin (BoxingCanvas.loadStringTable) and, per font, <name>.mxf
         (BitmapFont.loadFont, table type) with the PNG glyph sheet its header names by id.
"""
import gzip, os, struct, subprocess, sys, tempfile, zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..'))
RES = os.path.join(ROOT, 'src', 'main', 'resources')
TEXT = os.path.join(ROOT, 'src', 'data', 'strings')
LANGS = ['de', 'en', 'es', 'fr', 'it']
STRING_COUNT = 163
X11 = '/usr/share/fonts/X11/misc/%s-ISO8859-1.pcf.gz'

# .mxf and .png name, sheet resource id, X11 font, first char, count, colour, shadow colour,
# extra advance (the caller's spacing is 1 for the plain fonts, 0 for the headline fonts).
FONTS = [
    ('font', 1024, '5x8', 32, 95, (255, 255, 255), None, 0),
    ('fontblack', 1025, '5x8', 32, 95, (0, 0, 0), None, 0),
    ('font_ext', 1026, '5x8', 160, 96, (255, 255, 255), None, 0),
    ('font_gunplay', 1027, '7x13B', 32, 95, (255, 214, 90), (40, 0, 0), 2),
    ('font_gunplay_ext', 1028, '7x13B', 160, 96, (255, 214, 90), (40, 0, 0), 2),
    ('smallfont', 1098, '4x6', 32, 95, (255, 255, 255), None, 0),
]
SHEET_WIDTH = 128
# Glyphs redrawn here: (X11 font, char) -> BDF bitmap rows of the full cell (5x8's '.' is a small cross).
OVERRIDES = {('5x8', 46): [0, 0, 0, 0, 0, 0x60, 0x60, 0]}


def u16(v):
    return struct.pack('<H', v)


def read_table(lang):
    strings = [''] * STRING_COUNT
    with open(os.path.join(TEXT, lang + '.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            sid, text = line.split('\t', 1)
            strings[int(sid)] = text
    return strings


def write_table(lang, strings):
    blob = b''
    index = b''
    for s in strings:
        data = s.encode('iso-8859-1')  # one byte a char, as loadStringTable reads them
        index += u16(len(blob)) + u16(len(data))
        blob += data
    with open(os.path.join(RES, 'strings_%s.bin' % lang), 'wb') as f:
        f.write(u16(0) + u16(len(strings)) + u16(len(blob)) + index + blob)


def load_bdf(name):
    with tempfile.NamedTemporaryFile(suffix='.pcf') as pcf:
        pcf.write(gzip.open(X11 % name).read())
        pcf.flush()
        bdf = subprocess.run(['pcf2bdf', pcf.name], check=True, capture_output=True, text=True).stdout
    ascent = descent = 0
    glyphs = {}
    lines = iter(bdf.splitlines())
    for line in lines:
        p = line.split()
        if not p:
            continue
        if p[0] == 'FONT_ASCENT':
            ascent = int(p[1])
        elif p[0] == 'FONT_DESCENT':
            descent = int(p[1])
        elif p[0] == 'ENCODING':
            code = int(p[1])
        elif p[0] == 'BBX':
            w, h, xo, yo = map(int, p[1:])
        elif p[0] == 'BITMAP':
            rows = [int(next(lines), 16) for _ in range(h)]
            if (name, code) in OVERRIDES:
                rows = OVERRIDES[name, code]
            bits = (w + 7) // 8 * 8
            pixels = set()
            for r, v in enumerate(rows):
                for c in range(w):
                    if v >> (bits - 1 - c) & 1:
                        pixels.add((xo + c, ascent - yo - h + r))
            glyphs[code] = pixels
    return glyphs, ascent + descent


def png(path, width, height, palette, pixels):
    raw = b''.join(b'\0' + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n'
                + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', b''.join(bytes(c) for c in palette))
                + chunk(b'tRNS', b'\0')
                + chunk(b'IDAT', zlib.compress(raw, 9))
                + chunk(b'IEND', b''))


def write_font(name, sheet_id, x11, first, count, colour, shadow, extra):
    glyphs, cell = load_bdf(x11)
    space = max(2, cell // 4)
    placed = []  # (pixels shifted to x 0, advance)
    for code in range(first, first + count):
        pix = glyphs.get(code, set())
        if shadow:
            pix = {(x, y, 1) for x, y in pix} | {(x + 1, y + 1, 2) for x, y in pix if (x + 1, y + 1) not in pix}
        else:
            pix = {(x, y, 1) for x, y in pix}
        pix = {(x, y, c) for x, y, c in pix if 0 <= y < cell}
        if pix:
            left = min(x for x, y, c in pix)
            pix = {(x - left, y, c) for x, y, c in pix}
            advance = max(x for x, y, c in pix) + 1 + (extra - 1 if shadow else extra)
        else:
            advance = space + extra
        placed.append((pix, advance))
    metrics, x, y = [], 0, 0
    for pix, advance in placed:
        if x + advance > SHEET_WIDTH:
            x, y = 0, y + cell
        metrics.append((x, y, advance))
        x += advance
    height = y + cell
    pixels = [0] * (SHEET_WIDTH * height)
    for (pix, advance), (gx, gy, _) in zip(placed, metrics):
        for px, py, c in pix:
            if px < advance:
                pixels[(gy + py) * SHEET_WIDTH + gx + px] = c
    png(os.path.join(RES, name + '.png'), SHEET_WIDTH, height, [(0, 0, 0), colour, shadow or colour], pixels)
    with open(os.path.join(RES, name + '.mxf'), 'wb') as f:
        f.write(u16(sheet_id) + u16(1) + u16(cell) + bytes([first]) + u16(count))
        for m in metrics:
            f.write(b''.join(u16(v) for v in m))


def main():
    os.makedirs(RES, exist_ok=True)
    for lang in LANGS:
        write_table(lang, read_table(lang))
    for spec in FONTS:
        write_font(*spec)
    print('wrote %d string tables and %d fonts to %s' % (len(LANGS), len(FONTS), RES))


if __name__ == '__main__':
    sys.exit(main())
