"""Chunk 19 (id 155667): the font, the text styles and the shared small images.

Slots the code reads (GameController.buildStyledPlayer/fetchPlayer, GameLogic.applyFrame,
StatBlock.getCounterText):
  19..24  category images (GameLogic.applyFrame, frame 0..5), 25..30 the same in the second
          style (groups with layer -7)
  31      base text style (createPlayerWith copies it and puts glyph image 38 + i in)
  32      default text style (white): Screen/Panel/Popup/BoardCell texts, hovered menu items
  33      alternative text style (grey): not hovered items of dialog screens
  38..41  glyph sheet colours: 38 white, 39 black, 40 yellow, 41 grey
  61      text shown for an unset counter ("-")
Other modules: use Ref(19, 32) (default) or Ref(19, 33) for TextBox styles, and the helpers
below (CATEGORY_COLOURS, box(), disc(), art()) for placeholder art.  art(pack, value) puts
language-free art into chunk 90 (common.bin) and returns a Ref: use it for big images in
chunks that also hold texts (those are copied into all five language packs).
"""

from resources import *

FONT_FILE = '/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf'
FONT_SIZE = 13
LINE_GAP = 2
SHEET_WIDTH = 256
ALPHA_LEVELS = 16

WHITE = (255, 255, 255)
BLACK = (0, 0, 0)
YELLOW = (255, 220, 60)
GREY = (170, 170, 185)

# category colours (order of the six categories)
CATEGORY_COLOURS = [(40, 110, 220), (230, 80, 160), (240, 200, 40), (130, 80, 50),
                    (60, 170, 70), (240, 130, 30)]

CHARS = ''.join(chr(c) for c in range(32, 127)) + \
    '\u00a1\u00ab\u00b0\u00bb\u00bf' \
    '\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1' \
    '\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df' \
    '\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1' \
    '\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00ff\u0152\u0153' \
    '\u2013\u2014\u2018\u2019\u201c\u201d\u201e\u2026\u20ac'


def build_font(size=FONT_SIZE, chars=CHARS):
    """Renders the glyph sheet.  Returns (Font, Image white keep=True, row height).
    Glyph record = (srcX, srcY, w, h, 0, cellY, advance, code), sorted by code; a glyph is
    drawn with its sheet box at (penX, lineTop + cellY); cellX (offset 4) is 0 because the
    reader adds it to the advance of every glyph but the first."""
    from PIL import Image as PILImage, ImageDraw, ImageFont
    font = ImageFont.truetype(FONT_FILE, size)
    ascent, descent = font.getmetrics()
    row = ascent + descent
    glyphs = []
    for ch in sorted(set(chars), key=ord):
        adv = int(round(font.getlength(ch)))
        box = font.getbbox(ch)     # relative to the left/ascender origin
        x1, y0, y1 = box[2], max(0, box[1]), min(row, box[3])
        if ch == ' ' or x1 <= 0 or y1 <= y0:
            glyphs.append((ch, adv, 0, 0, 0, None))
            continue
        # the box starts at the pen (blank columns left of the ink are kept; ink left of the
        # pen is cut) and spans the ink rows
        img = PILImage.new('L', (x1, row), 0)
        ImageDraw.Draw(img).text((0, 0), ch, font=font, fill=255)
        glyphs.append((ch, adv, y0, x1, y1 - y0, img.crop((0, y0, x1, y1))))
    # shelf packing
    x = y = shelf = 0
    records = []
    placed = []
    for ch, adv, y0, w, h, img in glyphs:
        if img is None:
            records.append((0, 0, 0, 0, 0, 0, adv, ord(ch)))
            continue
        if x + w > SHEET_WIDTH:
            x, y, shelf = 0, y + shelf + 1, 0
        placed.append((img, x, y))
        records.append((x, y, w, h, 0, y0, adv, ord(ch)))
        x += w + 1
        shelf = max(shelf, h)
    sheet = PILImage.new('L', (SHEET_WIDTH, y + shelf), 0)
    for img, px, py in placed:
        sheet.paste(img, (px, py))
    levels = ALPHA_LEVELS
    data = bytes(min(levels - 1, (v * (levels - 1) + 127) // 255) for v in sheet.getdata())
    image = Image(data, SHEET_WIDTH, sheet.size[1], [WHITE] * levels,
                  [i * 255 // (levels - 1) for i in range(levels)], keep=True)
    return Font(records, bytes(17)), image, row


ART_CHUNK = 90     # no code opens chunk 90: it only holds shared, language-free art
_art_index = {}


def art(pack, value):
    """Stores value (an Image, Surface, sprite... without per-language Text) once in the
    language-free art chunk 90 (common.bin) and returns a Ref to it.  Use it for big images in
    chunks that also hold texts: those chunks are written into all five language packs, the
    art chunk only once.  The same object given twice returns the same Ref."""
    assert not (isinstance(value, Value) and value.has_lang()), 'art must not hold per-language Text'
    key = (id(pack), id(value))
    if key not in _art_index:
        c = pack.chunk(ART_CHUNK)
        c.set(len(c.slots), value)
        _art_index[key] = (Ref(ART_CHUNK, len(c.slots) - 1), value)
    return _art_index[key][0]


def box(w, h, rgb, border=None):
    """A filled placeholder image (optional 1-px border colour)."""
    if border is None:
        return Image.solid(w, h, rgb)
    idx = bytes(1 if (x in (0, w - 1) or y in (0, h - 1)) else 0
                for y in range(h) for x in range(w))
    return Image(idx, w, h, [rgb, border])


def disc(d, rgb, border=None):
    """A round placeholder image of diameter d on transparent ground."""
    r = d / 2.0
    idx = bytearray()
    for y in range(d):
        for x in range(d):
            dist = ((x + 0.5 - r) ** 2 + (y + 0.5 - r) ** 2) ** 0.5
            idx.append(0 if dist > r else (2 if border is not None and dist > r - 1.5 else 1))
    pal = [(0, 0, 0), rgb] + ([border] if border is not None else [])
    return Image(bytes(idx), d, d, pal, [0])


def define(pack):
    font, white, row = build_font()
    styles = {
        31: Style(font, white, row, LINE_GAP),
        32: Style(font, white, row, LINE_GAP),
        33: Style(font, Recolor(white, [GREY] * ALPHA_LEVELS), row, LINE_GAP),
    }
    slots = {}
    for i, c in enumerate(CATEGORY_COLOURS):
        slots[19 + i] = disc(24, c, WHITE)
        slots[25 + i] = box(24, 24, c, WHITE)
    slots.update(styles)
    slots[38] = white
    slots[39] = Recolor(white, [BLACK] * ALPHA_LEVELS)
    slots[40] = Recolor(white, [YELLOW] * ALPHA_LEVELS)
    slots[41] = Recolor(white, [GREY] * ALPHA_LEVELS)
    slots[61] = Text('-')
    pack.chunk(19, slots)
