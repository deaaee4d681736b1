"""Chunk 40 (id 327720): the question pool.

Pool (GameData.pool = new Pool(3), dealt by Pool.deal into the match's TurnInfo) reads one copy
per language (GameController.openState picks the pack by Counter.getLanguage()).  Slot layout
(Pool's javadoc):
  0                    Int   number of categories C (6)
  1 .. C               Int   number of questions of category 0 .. C-1
  then, category 0 first, one record of 2 + ANSWERS (3) slots per question:
    +0                 Int   info: bits 0-3 correct answer index, bits 4-7 number of answers
                             (2 or 3), bit 8 = bonus question
    +1                 Text  question
    +2 .. +1+ANSWERS   Text  answers in display order; unused trailing answers are null
Category ids (TurnInfo.id, chunk 22 slot 135 + id names them, chunks_common.CATEGORY_COLOURS
colours them): 0 places, 1 screen & music, 2 past times, 3 words & arts, 4 nature & science,
5 games & sports.

The question panel's title (BoardScreen's Panel, 353 wide) does not wrap: slots() breaks every
question into lines of at most LINE_WIDTH pixels of the game font (line feeds, which TextBox
breaks at).

The questions are readable text in tools/texts/questions_<lang>.txt (format in the header of
questions_en.txt).  Every language must have the same questions in the same order with the
correct answer in the same place; the loader below checks that, and that the font of chunk 19
(chunks_common.CHARS) has every character.
"""

import os

from resources import *
from chunks_common import CHARS, FONT_FILE, FONT_SIZE

CHUNK = 40
CATEGORIES = 6
ANSWERS = 3          # Pool(3): answer slots per record (TurnInfo.MAX_ANSWERS)
LINE_WIDTH = 330     # question line width in pixels (Panel 353 wide, a little margin)
TEXTS = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'texts')


def read_questions(lang):
    """Parses questions_<lang>.txt: a list of CATEGORIES lists of
    (question, [answers], correct index, bonus)."""
    path = os.path.join(TEXTS, 'questions_%s.txt' % lang)
    cats = []
    where = path
    with open(path, encoding='utf-8') as f:
        for no, line in enumerate(f, 1):
            line = line.rstrip('\n').rstrip()
            where = '%s:%d' % (path, no)
            if not line or line.startswith('#'):
                continue
            tag, _, text = line.partition(' ')
            text = text.strip()
            if tag == '==':
                assert int(text.split()[0]) == len(cats), where + ': categories out of order'
                cats.append([])
            elif tag in ('?', '?+'):
                assert cats, where + ': question before a category'
                cats[-1].append([text, [], None, tag == '?+'])
            elif tag in ('*', '-'):
                assert cats and cats[-1], where + ': answer before a question'
                q = cats[-1][-1]
                if tag == '*':
                    assert q[2] is None, where + ': two correct answers'
                    q[2] = len(q[1])
                q[1].append(text)
            else:
                raise AssertionError(where + ': unknown line')
            bad = set(text) - set(CHARS)
            assert not bad, '%s: characters the font lacks: %r' % (where, sorted(bad))
    assert len(cats) == CATEGORIES, path + ': %d categories' % len(cats)
    for c, qs in enumerate(cats):
        assert qs, '%s: category %d is empty' % (path, c)
        for q in qs:
            assert 2 <= len(q[1]) <= ANSWERS, '%s: %r needs 2..%d answers' % (path, q[0], ANSWERS)
            assert q[2] is not None, '%s: %r has no correct answer' % (path, q[0])
    return [[tuple(q) for q in qs] for qs in cats]


def shape(cats):
    """What must agree between languages: per question (answer count, correct index, bonus)."""
    return [[(len(a), k, b) for _, a, k, b in qs] for qs in cats]


def break_lines(text, width=LINE_WIDTH):
    """Puts line feeds between words so that no line is wider than width in the game font
    (advances rounded per glyph, as the glyph records of chunk 19 hold them).  The lines are
    balanced (the narrowest width giving the same line count), and a lone French '?', '!', ':'
    or closing quote stays with the word before it."""
    from PIL import ImageFont
    font = ImageFont.truetype(FONT_FILE, FONT_SIZE)

    def px(s):
        return sum(int(round(font.getlength(c))) for c in s)
    words = []
    for word in text.split(' '):
        if words and word in ('?', '!', ':', ';', '\u00bb', '\u201d'):
            words[-1] += ' ' + word
        else:
            words.append(word)

    def fill(w):
        lines = []
        for word in words:
            if lines and px(lines[-1] + ' ' + word) <= w:
                lines[-1] += ' ' + word
            else:
                lines.append(word)
        return lines
    count = len(fill(width))
    w = width
    while w > 0 and len(fill(w - 1)) == count:
        w -= 1
    return '\n'.join(fill(w))


def slots(cats):
    """The chunk's slot list for one language."""
    out = [Int(len(cats))] + [Int(len(qs)) for qs in cats]
    for qs in cats:
        for question, answers, correct, bonus in qs:
            out.append(Int(correct | len(answers) << 4 | (256 if bonus else 0)))
            out.append(Text(break_lines(question)))
            for i in range(ANSWERS):
                out.append(Text(answers[i]) if i < len(answers) else None)
    return out


def define(pack):
    base = shape(read_questions('en'))
    for lang in LANG_ORDER:
        cats = read_questions(lang)
        assert shape(cats) == base, 'questions_%s.txt differs from questions_en.txt in shape' % lang
        pack.chunk(CHUNK, slots(cats), lang=lang)
