"""Resource pack writer: builds the /res/*.bin chunk packs the game reads.

Format (the Java code defines it; see ResourceLoader/ResourceFile/GameState javadoc):
  pack file  = header (big-endian ints: chunkCount; per chunk: id, absolute offset,
               childCount, childCount x child chunk id) + chunk bodies.
  chunk body = byte 0, int 0 (skip list), int slotCount, int poolSize, slotCount values.
  value      = varshort r: 0 inline (type byte if "typed", then payload; numbered into the
               pool in pre-order), 1 null, r >= 2 index r-2 into the children's slots
               (children in header order) and then into this chunk's pool.
  varshort   = 1-3 bytes, bit 0 = "more", bits 1-7 = 7 data bits, low group first,
               last byte signed.
Chunk n has id n * 8193.  Language packs: de 9, en 11, es 12, fr 14, it 19
(/res/<code>.bin); the loader looks in the language pack, then /res/11.bin, then
/res/common.bin.  A chunk whose values contain a per-language Text ({lang: str}) is written
into every language pack (missing languages fall back to 'en'); other chunks go to
common.bin.  pack.chunk(n, ..., lang='de') defines a chunk for one language only (it
overrides the generic definition of chunk n in that language's pack).

Usage in a tools/chunks_*.py module:

    from resources import *
    def define(pack):
        pack.chunk(22, {0: Text({'en': 'Play', 'de': 'Spielen'}), 5: Int(3)})
        pack.chunk(23, [Group(0, 0, 360, 640, children=[
            TextBox(10, 10, 200, 20, text=Text('Hi'), style=Ref(19, 31)),
            Picture(10, 40, 32, 32, image=Image.solid(32, 32, (200, 0, 0)))])])
        pack.table(-2146672611, [1, 2, 3])        # numeric table: slots are Ints

Plain Python values in slots/fields are converted: int -> Int, bool -> Bool,
str/dict -> Text, None -> null, bytes -> Bytes.
"""

import os
import struct
import zlib

LANGS = {'de': 9, 'en': 11, 'es': 12, 'fr': 14, 'it': 19}
LANG_ORDER = ['de', 'en', 'es', 'fr', 'it']


def chunk_id(n):
    """Resource id of chunk n (GameController.combineKey): n * 8193."""
    return n * 8193


# ---------------------------------------------------------------------------------------------
# low-level writer

class Writer:
    """Byte writer for one chunk body; knows the language being written and the pool."""

    def __init__(self, lang, ref_base, shared):
        self.buf = bytearray()
        self.lang = lang            # language key being written ('en', ...)
        self.pool = 0               # inline values written so far (= pool index of the next)
        self.ref_base = ref_base    # function Ref -> absolute index (children's slots)
        self.child_slots = 0        # total slot count of the children (set by the pack)
        self.shared = shared        # id(value) -> pool index for dedupe

    def byte(self, v):
        self.buf += struct.pack('>b', v if v < 128 else v - 256)

    def ubyte(self, v):
        self.buf.append(v & 255)

    def flag(self, v):
        self.buf.append(1 if v else 0)

    def int(self, v):
        self.buf += struct.pack('>i', _s32(v))

    def raw(self, data):
        self.buf += bytes(data)

    def short(self, v):
        """Variable-length short (GameState.readShortRaw)."""
        v = _s16(v)
        if -64 <= v <= 63:
            self.buf.append((v << 1) & 255)
        elif -8192 <= v <= 8191:
            self.buf.append(((v & 127) << 1) | 1)
            self.buf.append(((v >> 7) << 1) & 255)
        else:
            self.buf.append(((v & 127) << 1) | 1)
            self.buf.append((((v >> 7) & 127) << 1) | 1)
            self.buf.append(((v >> 14) << 1) & 255)

    def shorts(self, values):
        for v in values:
            self.short(v)

    def value(self, v, typed=True):
        """A value slot: null, a Ref, or an inline value (typed = with its type byte)."""
        v = wrap(v)
        if v is None:
            self.short(1)
            return
        if isinstance(v, Ref):
            self.short(self.ref_base(v) + 2)
            return
        if v.share and id(v) in self.shared:
            self.short(self.child_slots + self.shared[id(v)][0] + 2)
            return
        self.short(0)
        if typed:
            self.byte(v.tag)
        index = self.pool
        self.pool += 1
        v.write(self)
        if v.share:
            # registered after its payload: the Java pool entry is set once the value is read.
            # The object is kept referenced so that its id() stays unique.
            self.shared[id(v)] = (index, v)


def _s16(v):
    v = int(v) & 0xffff
    return v - 0x10000 if v >= 0x8000 else v


def _s32(v):
    v = int(v) & 0xffffffff
    return v - 0x100000000 if v >= 0x80000000 else v


# ---------------------------------------------------------------------------------------------
# values

class Value:
    """Base of every inline value. tag = the type byte GameController.readValue switches on.
    share = True (default; Text: False): the same Python object used twice in one chunk is
    written inline once and afterwards referenced through the pool, so the Java side gets the
    very same object (e.g. ListView items that are also children of its viewport group, or a
    slot naming a sprite of the tree in another slot).  The first use in write order (slots in
    order, fields in reader order, pre-order) must not lie inside the object itself.
    Text(s, share=True) shares a text too."""
    tag = 0
    share = True

    def write(self, w):
        raise NotImplementedError

    def has_lang(self):
        """True when the value (or something inside it) differs per language."""
        return any(_has_lang(c) for c in self.parts())

    def parts(self):
        return ()


def _has_lang(v):
    v = wrap(v)
    return isinstance(v, Value) and v.has_lang()


def wrap(v):
    """Converts plain Python values to Value objects (see module doc)."""
    if v is None or isinstance(v, (Value, Ref)):
        return v
    if isinstance(v, bool):
        return Bool(v)
    if isinstance(v, int):
        return Int(v)
    if isinstance(v, (str, dict)):
        return Text(v)
    if isinstance(v, (bytes, bytearray)):
        return Bytes(v)
    raise TypeError('cannot store %r' % (v,))


class Ref:
    """Back-reference to slot `slot` of chunk `chunk` (chunk number n; raw=True: chunk is a raw
    resource id, e.g. a numeric table).  The writer lists that chunk as a child of the chunk
    being written; the Java side then shares the very same object."""

    def __init__(self, chunk, slot, raw=False):
        self.id = chunk if raw else chunk_id(chunk)
        self.slot = slot

    def __repr__(self):
        return 'Ref(id=%d, slot=%d)' % (self.id, self.slot)


class Null(Value):
    """Explicit null (same as None)."""
    tag = 0


class Bool(Value):
    """java.lang.Boolean (tag 1)."""
    tag = 1

    def __init__(self, v):
        self.v = v

    def write(self, w):
        w.flag(self.v)


class Byte(Value):
    """java.lang.Byte (tag 2)."""
    tag = 2

    def __init__(self, v):
        self.v = v

    def write(self, w):
        w.byte(self.v)


class Short(Value):
    """java.lang.Short (tag 3)."""
    tag = 3

    def __init__(self, v):
        self.v = v

    def write(self, w):
        w.short(self.v)


class Int(Value):
    """java.lang.Integer (tag 5)."""
    tag = 5

    def __init__(self, v):
        self.v = v

    def write(self, w):
        w.int(self.v)


class OptBytes(Value):
    """byte[] with a varshort length (tag 33, GameController.readOptionalBytes)."""
    tag = 33

    def __init__(self, data):
        self.data = bytes(data)

    def write(self, w):
        w.short(len(self.data))
        w.raw(self.data)


class Text(Value):
    """CharString (tag 35): varshort length + one varshort per char, the last being the 0 that
    ends every CharString array (written by the builder).  Text('x') is the same in
    every language; Text({'en': 'Play', 'de': 'Spielen', ...}) is per language (missing
    languages use 'en')."""
    tag = 35
    share = False

    def __init__(self, s, share=False):
        self.s = s
        self.share = share

    def has_lang(self):
        return isinstance(self.s, dict)

    def text(self, lang):
        if isinstance(self.s, dict):
            return self.s.get(lang, self.s.get('en', ''))
        return self.s

    def write(self, w):
        s = self.text(w.lang)
        assert '\0' not in s
        w.short(len(s) + 1)               # CharString arrays end with a 0 (size() scans for it)
        w.shorts(ord(c) for c in s)
        w.short(0)


class Sound(Value):
    """Sound (tag 36, MediaPlayer kind 3): kind 0 midi, 1 wav, 2 amr; the file bytes."""
    tag = 36
    share = True

    def __init__(self, data, kind=0):
        self.data = bytes(data)
        self.kind = kind

    def write(self, w):
        w.byte(self.kind)
        w.int(len(self.data))
        w.raw(self.data)


class Bytes(Value):
    """byte[] with an int length (tag 41)."""
    tag = 41

    def __init__(self, data):
        self.data = bytes(data)

    def write(self, w):
        w.int(len(self.data))
        w.raw(self.data)


class Shorts(Value):
    """short[] (tag 89): varshort count + varshorts (also animation tracks)."""
    tag = 89

    def __init__(self, values):
        self.values = list(values)

    def write(self, w):
        w.short(len(self.values))
        w.shorts(self.values)


class Ints(Value):
    """int[] (tag 111): varshort count + ints."""
    tag = 111

    def __init__(self, values):
        self.values = list(values)

    def write(self, w):
        w.short(len(self.values))
        for v in self.values:
            w.int(v)


class Glyphs(Value):
    """Glyph records (tag 52, GameLogic.readShortsFrom): int count, then count*8 varshorts.
    records: list of 8-tuples."""
    tag = 52
    share = True

    def __init__(self, records):
        self.records = [tuple(r) for r in records]

    def write(self, w):
        w.int(len(self.records))
        for r in self.records:
            assert len(r) == 8
            w.shorts(r)


# Image, Surface, Font, Style are defined in the image section below.

# ---------------------------------------------------------------------------------------------
# sprites (Sprite.readFrom: x, y, w, h, visible, active, imageId)

class Sprite(Value):
    """Base sprite fields: x, y, w, h, visible=True, active=True, image_id=0 (Sprite.imageId)."""

    def __init__(self, x=0, y=0, w=0, h=0, visible=True, active=True, image_id=0):
        self.x, self.y, self.w, self.h = x, y, w, h
        self.visible, self.active, self.image_id = visible, active, image_id

    def write(self, w):
        w.short(self.x)
        w.short(self.y)
        w.short(self.w)
        w.short(self.h)
        w.flag(self.visible)
        w.flag(self.active)
        w.short(self.image_id)


class Group(Sprite):
    """SpriteGroup (tag 68): sprite fields + offset_x, offset_y, clip, layer, children (typed
    values: sprites or Refs to sprites)."""
    tag = 68

    def __init__(self, x=0, y=0, w=0, h=0, children=(), offset_x=0, offset_y=0, clip=False,
                 layer=-1, **kw):
        Sprite.__init__(self, x, y, w, h, **kw)
        self.children = list(children)
        self.offset_x, self.offset_y, self.clip, self.layer = offset_x, offset_y, clip, layer

    def parts(self):
        return self.children

    def write(self, w):
        Sprite.write(self, w)
        w.short(self.offset_x)
        w.short(self.offset_y)
        w.flag(self.clip)
        w.byte(self.layer)
        w.short(len(self.children))
        for c in self.children:
            w.value(c)


class TextBox(Sprite):
    """TextBox (tag 71): sprite fields + style (typed: Ref(19, 31) or a Style), color (0xRRGGBB),
    align (byte, see TextBox), wrap, text (Text, untyped)."""
    tag = 71

    def __init__(self, x=0, y=0, w=0, h=0, text='', style=None, color=0xffffff, align=0,
                 wrap=False, **kw):
        Sprite.__init__(self, x, y, w, h, **kw)
        self.text, self.style, self.color, self.align, self.wrap = text, style, color, align, wrap
        if self.style is None:
            self.style = Ref(19, 31)

    def parts(self):
        return (self.text, self.style)

    def write(self, w):
        Sprite.write(self, w)
        w.value(self.style)
        w.int(self.color)
        w.byte(self.align)
        w.flag(self.wrap)
        w.value(self.text, typed=False)


class Picture(Sprite):
    """Picture (tag 76): sprite fields + image (typed: Image or Ref)."""
    tag = 76

    def __init__(self, x=0, y=0, w=0, h=0, image=None, **kw):
        Sprite.__init__(self, x, y, w, h, **kw)
        self.image = image

    def parts(self):
        return (self.image,)

    def write(self, w):
        Sprite.write(self, w)
        w.value(self.image)


class FrameSprite(Sprite):
    """FrameSprite (tag 90): sprite fields + surface (untyped Surface or Ref), frame."""
    tag = 90

    def __init__(self, x=0, y=0, w=0, h=0, surface=None, frame=0, **kw):
        Sprite.__init__(self, x, y, w, h, **kw)
        self.surface, self.frame = surface, frame

    def parts(self):
        return (self.surface,)

    def write(self, w):
        Sprite.write(self, w)
        w.value(self.surface, typed=False)
        w.short(self.frame)


class Shape(Sprite):
    """ShapeSprite: Shape(..., color=0xRRGGBB) = filled rectangle (tag 43);
    Shape(..., fill=Image|Surface|Ref) = image/texture shape (tag 91)."""

    def __init__(self, x=0, y=0, w=0, h=0, color=None, fill=None, **kw):
        Sprite.__init__(self, x, y, w, h, **kw)
        self.color, self.fill = color, fill
        self.tag = 43 if fill is None else 91

    def parts(self):
        return (self.fill,)

    def write(self, w):
        Sprite.write(self, w)
        if self.tag == 43:
            w.int(self.color or 0)
        else:
            w.value(self.fill)


class SceneNode(Group):
    """SceneNode (tag 53): Group fields + frame_time (ms, 0 = still group), loop."""
    tag = 53

    def __init__(self, x=0, y=0, w=0, h=0, children=(), frame_time=0, loop=True, **kw):
        Group.__init__(self, x, y, w, h, children, **kw)
        self.frame_time, self.loop = frame_time, loop

    def write(self, w):
        Group.write(self, w)
        w.short(self.frame_time)
        w.flag(self.loop)


class Gauge(Group):
    """Gauge (tag 86): Group fields + value, max, color."""
    tag = 86

    def __init__(self, x=0, y=0, w=0, h=0, children=(), value=0, max=100, color=0xffffff, **kw):
        Group.__init__(self, x, y, w, h, children, **kw)
        self.value, self.max, self.color = value, max, color

    def write(self, w):
        Group.write(self, w)
        w.short(self.value)
        w.short(self.max)
        w.int(self.color)


class Toggle(Group):
    """ToggleControl (tag 97): Group fields + target (typed sprite/Ref or None), enabled_flag
    (ToggleControl.active), group (byte), state (short), enabled."""
    tag = 97

    def __init__(self, x=0, y=0, w=0, h=0, children=(), target=None, on=False, group=0,
                 state=0, enabled=True, **kw):
        Group.__init__(self, x, y, w, h, children, **kw)
        self.target, self.on, self.group, self.state, self.enabled = \
            target, on, group, state, enabled

    def parts(self):
        return list(self.children) + [self.target]

    def write(self, w):
        Group.write(self, w)
        w.value(self.target)
        w.flag(self.on)
        w.byte(self.group)
        w.short(self.state)
        w.flag(self.enabled)


class ListView(Group):
    """ListView (tag 96): Group fields (children: 0 viewport group, 1 arrows group with two
    Toggles) + items (typed Toggles), cyclic, selected."""
    tag = 96

    def __init__(self, x=0, y=0, w=0, h=0, children=(), items=(), cyclic=False, selected=0, **kw):
        Group.__init__(self, x, y, w, h, children, **kw)
        self.items, self.cyclic, self.selected = list(items), cyclic, selected

    def parts(self):
        return list(self.children) + self.items

    def write(self, w):
        Group.write(self, w)
        w.short(len(self.items))
        for it in self.items:
            w.value(it)
        w.flag(self.cyclic)
        w.short(self.selected)


class TextView(Group):
    """TextView (tag 98): Group fields + contents (typed TextBoxes)."""
    tag = 98

    def __init__(self, x=0, y=0, w=0, h=0, children=(), contents=(), **kw):
        Group.__init__(self, x, y, w, h, children, **kw)
        self.contents = list(contents)

    def parts(self):
        return list(self.children) + self.contents

    def write(self, w):
        Group.write(self, w)
        w.short(len(self.contents))
        for c in self.contents:
            w.value(c)


class Anim(Value):
    """Animation / Dialog channel (tag 88): property (short), target (typed: sprite/Ref),
    track (list of shorts, untyped short[]: GameController.sampleTrack format)."""
    tag = 88

    def __init__(self, prop, target, track):
        self.prop, self.target, self.track = prop, target, track

    def parts(self):
        return (self.target,)

    def write(self, w):
        w.short(self.prop)
        w.value(self.target)
        w.value(None if self.track is None else Shorts(self.track), typed=False)


class Curve(Value):
    """Curve (tag 85): list of Anim channels (untyped)."""
    tag = 85

    def __init__(self, channels):
        self.channels = list(channels)

    def parts(self):
        return self.channels

    def write(self, w):
        w.short(len(self.channels))
        for c in self.channels:
            w.value(c, typed=False)


# ---------------------------------------------------------------------------------------------
# images, surfaces, fonts, text styles

def _png_chunk(name, data):
    body = name + data
    return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xffffffff)


class Image(Value):
    """Palette image (tag 73, PngImage.readFrom kind 0).

    Image(indices, width, height, palette, alpha=None, keep=False)
      indices: bytes/list of palette indices, row by row; palette: list of (r, g, b);
      alpha: list of per-entry alpha 0..255 (tRNS) or None; keep=True keeps the PNG bytes
      in memory so that Recolor (tag 74) variants can be made of it.
    Helpers: Image.solid(w, h, rgb), Image.from_pil(pil_image, keep=False) (RGBA is
    quantized to <= 256 colours, fully transparent pixels share one entry).

    Stored form: int rawLength, varshort paletteCount, varshort alphaLength, flag keep, then
    the raw bytes [IHDR data+crc (17)] [tRNS data+crc, if alpha] [IDAT length (4)]
    [IDAT data+crc], then the palette as an untyped tag-33 value (varshort length + rgb
    bytes); the Java side rebuilds the PNG around them."""
    tag = 73
    share = True

    def __init__(self, indices, width, height, palette, alpha=None, keep=False):
        self.indices = bytes(indices)
        self.width, self.height = width, height
        self.palette = [tuple(c) for c in palette]
        self.alpha = None if alpha is None else list(alpha)
        self.keep = keep
        assert len(self.indices) == width * height
        assert 1 <= len(self.palette) <= 256

    @staticmethod
    def solid(w, h, rgb, alpha=255):
        return Image(bytes(w * h), w, h, [rgb], None if alpha == 255 else [alpha])

    @staticmethod
    def from_pil(img, keep=False):
        img = img.convert('RGBA')
        w, h = img.size
        px = list(img.getdata())
        colours = {}
        order = []
        for p in px:
            key = (0, 0, 0, 0) if p[3] == 0 else p
            if key not in colours:
                colours[key] = len(order)
                order.append(key)
        if len(order) > 256:
            q = img.quantize(255)
            pal = q.getpalette()[:255 * 3]
            qi = list(q.getdata())
            order = [tuple(pal[i * 3:i * 3 + 3]) + (255,) for i in range(255)] + [(0, 0, 0, 0)]
            idx = bytes(255 if p[3] < 128 else qi[i] for i, p in enumerate(px))
        else:
            idx = bytes(colours[(0, 0, 0, 0) if p[3] == 0 else p] for p in px)
        alpha = [c[3] for c in order]
        if all(a == 255 for a in alpha):
            alpha = None
        else:
            while alpha and alpha[-1] == 255:
                alpha.pop()
        return Image(idx, w, h, [c[:3] for c in order], alpha, keep)

    def bit_depth(self):
        n = len(self.palette)
        return 1 if n <= 2 else 2 if n <= 4 else 4 if n <= 16 else 8

    def idat(self):
        depth = self.bit_depth()
        per = 8 // depth
        rows = bytearray()
        for y in range(self.height):
            rows.append(0)
            row = self.indices[y * self.width:(y + 1) * self.width]
            if depth == 8:
                rows += row
            else:
                for i in range(0, self.width, per):
                    b = 0
                    for j in range(per):
                        v = row[i + j] if i + j < self.width else 0
                        b |= v << (8 - depth * (j + 1))
                    rows.append(b)
        return zlib.compress(bytes(rows), 9)

    def png(self):
        """The equivalent plain PNG file (for checks)."""
        ihdr = struct.pack('>IIBBBBB', self.width, self.height, self.bit_depth(), 3, 0, 0, 0)
        out = b'\x89PNG\r\n\x1a\n' + _png_chunk(b'IHDR', ihdr)
        out += _png_chunk(b'PLTE', bytes(v for c in self.palette for v in c))
        if self.alpha:
            out += _png_chunk(b'tRNS', bytes(self.alpha))
        out += _png_chunk(b'IDAT', self.idat()) + _png_chunk(b'IEND', b'')
        return out

    def write(self, w):
        ihdr = _png_chunk(b'IHDR', struct.pack('>IIBBBBB', self.width, self.height,
                                                self.bit_depth(), 3, 0, 0, 0))[8:]  # data+crc
        raw = bytearray(ihdr)
        if self.alpha:
            raw += _png_chunk(b'tRNS', bytes(self.alpha))[8:]
        idat = _png_chunk(b'IDAT', self.idat())
        raw += idat[:4] + idat[8:]
        w.int(len(raw))
        w.short(len(self.palette))
        w.short(len(self.alpha) if self.alpha else 0)
        w.flag(self.keep)
        w.raw(raw)
        w.value(OptBytes(bytes(v for c in self.palette for v in c)), typed=False)


class Recolor(Value):
    """Palette variant of another image (tag 74, PngImage kind 1): base (typed: an Image with
    keep=True, or a Ref to one) and a new palette (same number of (r, g, b) entries)."""
    tag = 74
    share = True

    def __init__(self, base, palette):
        self.base, self.palette = base, [tuple(c) for c in palette]

    def parts(self):
        return (self.base,)

    def write(self, w):
        w.value(self.base)
        w.value(OptBytes(bytes(v for c in self.palette for v in c)), typed=False)


class Surface(Value):
    """Surface (tag 37): image (typed: Image/Recolor/Ref) + frames.  A frame is
    (x, y, w, h) or (x, y, w, h, cellX, cellY, advance, code) (defaults 0, 0, w, 0)."""
    tag = 37
    share = True

    def __init__(self, image, frames):
        self.image = image
        self.frames = []
        for f in frames:
            f = tuple(f)
            if len(f) == 4:
                f = f + (0, 0, f[2], 0)
            assert len(f) == 8
            self.frames.append(f)

    def parts(self):
        return (self.image,)

    def write(self, w):
        w.value(self.image)
        w.short(len(self.frames))
        for f in self.frames:
            w.shorts(f)


class Font(Value):
    """Font metrics table (tag 51, TableBase.read): glyph records (untyped tag 52: list of
    8-tuples), an int, a 17-byte header, and (when the header's limit > 3) kerning pair lists
    (each an untyped tag-111 int list).  See chunks_common.py for how the records are built."""
    tag = 51
    share = True

    def __init__(self, records, header, value=0, pairs=None):
        self.records = records if isinstance(records, (Glyphs, Ref)) else Glyphs(records)
        self.header = bytes(header)
        assert len(self.header) == 17
        self.value = value
        self.pairs = pairs

    def write(self, w):
        w.value(self.records, typed=False)
        w.int(self.value)
        w.raw(self.header)
        if self.pairs is not None:
            w.short(len(self.pairs))
            for p in self.pairs:
                w.value(Ints(p), typed=False)


class Style(Value):
    """Text style (tag 83, MediaPlayer kind 2): font (typed Font/Ref), glyph image (typed
    Image/Recolor/Ref), row height (varshort), line gap (byte)."""
    tag = 83
    share = True

    def __init__(self, font, image, row_height, gap=0):
        self.font, self.image, self.row_height, self.gap = font, image, row_height, gap

    def parts(self):
        return (self.font, self.image)

    def write(self, w):
        w.value(self.font)
        w.value(self.image)
        w.short(self.row_height)
        w.byte(self.gap)


# ---------------------------------------------------------------------------------------------
# chunks and packs

class Chunk:
    """One chunk: a resource id and its slot values (list; dict slots {index: value} are
    expanded with None in the gaps).  chunk.set(i, v) adds/overwrites a slot."""

    def __init__(self, rid, slots, lang):
        self.id, self.lang = rid, lang
        self.slots = []
        self.update(slots)

    def update(self, slots):
        if isinstance(slots, dict):
            for i, v in slots.items():
                self.set(i, v)
        else:
            for i, v in enumerate(slots):
                self.set(i, v)

    def set(self, i, v):
        while len(self.slots) <= i:
            self.slots.append(None)
        self.slots[i] = v

    def has_lang(self):
        return any(_has_lang(v) for v in self.slots)


class Pack:
    """All chunks of the game.  chunk()/table() define, write(dir) writes the .bin files."""

    def __init__(self):
        self.chunks = {}   # (id, lang or None) -> Chunk

    def chunk(self, n, slots=(), lang=None, raw=False):
        """Defines (or extends) chunk n (id n*8193; raw=True: n is the id itself).  lang=None:
        the generic chunk (common.bin, or every language pack when it holds per-language Text);
        lang='de' etc.: only in that language's pack.  Returns the Chunk."""
        rid = n if raw else chunk_id(n)
        assert lang is None or lang in LANGS, lang
        key = (rid, lang)
        if key in self.chunks:
            self.chunks[key].update(slots)
        else:
            self.chunks[key] = Chunk(rid, slots, lang)
        return self.chunks[key]

    def table(self, raw_id, ints, lang=None):
        """Numeric table under a raw (bit-31) id: slot i = Int(ints[i])."""
        return self.chunk(raw_id, [Int(v) for v in ints], lang, raw=True)

    def find(self, rid, lang):
        """The chunk the loader would find for rid in language lang (None if none)."""
        generic = self.chunks.get((rid, None))
        if (rid, lang) in self.chunks:
            return self.chunks[(rid, lang)]
        if generic is not None and generic.has_lang():
            return generic
        return self.chunks.get((rid, 'en')) or generic

    def _body(self, c, lang):
        kids = []

        def run(fixed):
            def ref_base(ref):
                if ref.id not in kids:
                    assert not fixed, 'late child'
                    kids.append(ref.id)
                base = 0
                for k in kids:
                    target = self.find(k, lang)
                    assert target is not None, 'Ref to undefined chunk id %d' % k
                    if k == ref.id:
                        assert ref.slot < len(target.slots), \
                            '%r: chunk has %d slots' % (ref, len(target.slots))
                        return base + ref.slot
                    base += len(target.slots)
            w = Writer(lang, ref_base, {})
            w.child_slots = sum(len(self.find(k, lang).slots) for k in kids) if fixed else 0
            body = Writer(lang, ref_base, w.shared)
            body.child_slots = w.child_slots
            for v in c.slots:
                body.value(v)
            return body

        run(False)
        body = run(True)
        if c.lang is None and not c.has_lang():
            # written once into common.bin: the children must have the same slot counts in
            # every language, or the reference indexes would differ
            for k in kids:
                counts = set(len(self.find(k, l).slots) for l in LANG_ORDER)
                assert len(counts) == 1, 'chunk id %d: child %d has per-language slot counts %s' \
                    % (c.id, k, sorted(counts))
        head = bytearray(b'\x00') + struct.pack('>iii', 0, len(c.slots), body.pool)
        return bytes(head + body.buf), kids

    def files(self):
        """{file name: [(chunk, lang)]} per pack file."""
        out = {'common.bin': []}
        for l in LANG_ORDER:
            out['%d.bin' % LANGS[l]] = []
        for (rid, lang), c in sorted(self.chunks.items(), key=lambda kv: (kv[0][0], kv[0][1] or '')):
            if lang is not None:
                out['%d.bin' % LANGS[lang]].append((c, lang))
            elif c.has_lang():
                for l in LANG_ORDER:
                    if (rid, l) not in self.chunks:
                        out['%d.bin' % LANGS[l]].append((c, l))
            else:
                out['common.bin'].append((c, 'en'))
        return out

    def write(self, outdir):
        """Writes every pack file into outdir; returns {file name: size}."""
        os.makedirs(outdir, exist_ok=True)
        sizes = {}
        for name, entries in self.files().items():
            bodies = [self._body(c, lang) + (c.id,) for c, lang in entries]
            head = 4 + sum(12 + 4 * len(kids) for _, kids, _ in bodies)
            header = bytearray(struct.pack('>i', len(bodies)))
            data = bytearray()
            for body, kids, rid in bodies:
                header += struct.pack('>iii', _s32(rid), head + len(data), len(kids))
                for k in kids:
                    header += struct.pack('>i', _s32(k))
                data += body
            path = os.path.join(outdir, name)
            with open(path, 'wb') as f:
                f.write(header + data)
            sizes[name] = len(header) + len(data)
        return sizes


__all__ = ['LANGS', 'LANG_ORDER', 'chunk_id', 'Writer', 'Value', 'Ref', 'Null', 'Bool', 'Byte',
           'Short', 'Int', 'OptBytes', 'Text', 'Sound', 'Bytes', 'Shorts', 'Ints', 'Glyphs',
           'Sprite', 'Group', 'TextBox', 'Picture', 'FrameSprite', 'Shape', 'SceneNode', 'Gauge',
           'Toggle', 'ListView', 'TextView', 'Anim', 'Curve', 'Image', 'Recolor', 'Surface', 'Font',
           'Style', 'Chunk', 'Pack', 'wrap']
