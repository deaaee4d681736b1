"""Chunks of a game in progress.

  20 (163860)      game menu and cards (GameScreen): root, card list, card clips and animations
  22 (180246)      question panel and HUD (BoardScreen, GameLogic.charStringAt, SlotPair, StatusPage,
                   MainScreen): answer cell surfaces, tick/cross, category names, square labels
  25 (204825)      the 3D board layout = game scene of layout 0 (ModelView(30, 204825)): scene root,
                   board pictures and square highlights (Board), die (ControlPanel), players' bar
                   (SkillBar), pieces, shadows and wedges (InventorySlot)
  27 (221211)      the flat board layout = game scene of layout 1: BoardRenderer square images,
                   level HUD (ScoreDisplay), popup texts (Popup), level intro text (slot 96),
                   pieces for layout 1 (InventorySlot reads GameController.currentState())
  30 (245790)      timing table (GameLogic.selectTimed: slot level + 1)
  -2146672611      level targets (GameController.readStateValue(level), level 0..24)
  -2146631622      stat table (StatBlock.lookupStatic: slot 6 + block)

Geometry: screen 360x612.  The 3D board lives in board space (GameController.projectPoint of
the Grid layout); Board draws its square highlight frames at (-540, -366) + (cellX, cellY), so
the board art here is made with the same projection.
"""

import math

from resources import *
from chunks_common import CATEGORY_COLOURS, WHITE, BLACK, YELLOW, GREY, art

PACK = None   # the pack being defined (for art())

STYLE = Ref(19, 32)          # default text style (white)
STYLE_ALT = Ref(19, 33)      # grey text style

NONE_COLOUR = (150, 150, 160)            # "category" 6: roll again / no category
CATS = list(CATEGORY_COLOURS) + [NONE_COLOUR]
PLAYER_COLOURS = [(200, 40, 40), (40, 40, 40), (235, 235, 235), (120, 60, 200)]
TABLE_COLOUR = (16, 40, 28)

# Board origin of the highlight surface (Board.paint / Board.spritePoint).
ORIGIN_X, ORIGIN_Y = -540, -366


# ---------------------------------------------------------------------------------------------
# small helpers

def track(times, values, linear=True, period=0):
    """Keyframe track in GameController.sampleTrack form: header [keys, channels, width 2, 0,
    time shift 0, linear, period, cached -1], key times, then channels values per key."""
    ch = len(values[0])
    out = [len(times), ch, 2, 0, 0, 1 if linear else 0, period, -1] + list(times)
    for v in values:
        out += list(v)
    return out


def pil():
    from PIL import Image as PILImage, ImageDraw, ImageFont
    return PILImage, ImageDraw, ImageFont


def font(size, bold=True):
    _, _, ImageFont = pil()
    name = 'DejaVuSans-Bold.ttf' if bold else 'DejaVuSans.ttf'
    return ImageFont.truetype('/usr/share/fonts/truetype/dejavu/' + name, size)


def canvas(w, h, fill=(0, 0, 0, 0)):
    PILImage, ImageDraw, _ = pil()
    img = PILImage.new('RGBA', (w, h), fill)
    return img, ImageDraw.Draw(img)


def darker(c, f=0.55):
    return tuple(int(v * f) for v in c)


def lighter(c, f=0.5):
    return tuple(int(v + (255 - v) * f) for v in c)


def artimg(pil_image):
    """A PIL image as an Image stored once in the art chunk (returns a Ref)."""
    return art(PACK, Image.from_pil(pil_image))


def shared(v):
    """Marks a sprite that is referenced from two places of a chunk (written once, then
    referenced through the pool)."""
    v.share = True
    return v


def strip_surface(images):
    """One Surface of equally treated frames laid side by side: images = list of PIL images."""
    PILImage, _, _ = pil()
    w = sum(i.size[0] for i in images)
    h = max(i.size[1] for i in images)
    sheet = PILImage.new('RGBA', (w, h), (0, 0, 0, 0))
    frames = []
    x = 0
    for i in images:
        sheet.paste(i, (x, 0))
        frames.append((x, 0, i.size[0], i.size[1]))
        x += i.size[0]
    return art(PACK, Surface(Image.from_pil(sheet), frames))


def atlas_surface(items, width=1024):
    """Surface of frames with their own cell offsets: items = list of (PIL image, cellX, cellY)."""
    PILImage, _, _ = pil()
    placed = []
    x = y = rowh = 0
    for img, cx, cy in items:
        w, h = img.size
        if x + w > width:
            x, y, rowh = 0, y + rowh, 0
        placed.append((img, x, y, w, h, cx, cy))
        x += w
        rowh = max(rowh, h)
    sheet = PILImage.new('RGBA', (width, y + rowh), (0, 0, 0, 0))
    frames = []
    for img, x, y, w, h, cx, cy in placed:
        sheet.paste(img, (x, y))
        frames.append((x, y, w, h, cx, cy, w, 0))
    return art(PACK, Surface(Image.from_pil(sheet), frames))


# ---------------------------------------------------------------------------------------------
# the round board (Grid kind 1) and its projection (GameController.projectPoint)

def project(x, y):
    """Board-plane point in Layout units (GameController.projectPoint(x << 8, y << 8, 0)) ->
    board-space screen point (float)."""
    X = x / 256.0
    Y = y / 256.0
    focal = 14614 / 65536.0
    px = -X
    py = 46361 / 65536.0 * Y
    pz = -693460 / 65536.0 - 46361 / 65536.0 * Y
    sx = 2377 * (px / pz) / focal / 2
    sy = 2377 * (py / pz) / focal / 2
    return sx, sy


RING_R = 226.0
SPOKE_R = [58, 88, 117, 148, 178]
# category (Grid.rawCategory) of the 73 squares: 0..5, 6 = roll again (ring) / hub
SQUARE_CATS = [6, 5, 1, 4, 0, 3, 2, 4, 3, 5, 0, 1, 3, 0, 2, 5, 4, 0, 5, 1, 2, 3, 5, 2, 4, 1, 0, 2,
               1, 3, 4, 2, 3, 6, 4, 5, 6, 0, 1, 0, 6, 3, 2, 6, 5, 4, 5, 6, 0, 1, 6, 2, 3, 2, 6, 5,
               4, 6, 1, 0, 1, 6, 2, 3, 6, 4, 5, 4, 6, 1, 0, 6, 3]
HQ_SQUARES = (31, 38, 45, 52, 59, 66)
# Layout positions of the ring squares 31..72 (Grid kind 1, Layout units): the ring polygons
# are cut halfway between neighbours so that the pieces (placed at these points) sit on them.
RING_XY = [(226, 0), (221, 44), (214, 73), (203, 99), (187, 126), (169, 149), (148, 170), (112, 196),
           (73, 214), (44, 221), (13, 225), (-14, 225), (-45, 221), (-74, 214), (-113, 196),
           (-149, 170), (-170, 149), (-188, 126), (-204, 99), (-215, 73), (-222, 44), (-227, 0),
           (-222, -45), (-215, -74), (-204, -100), (-188, -127), (-170, -150), (-149, -171),
           (-113, -197), (-74, -215), (-45, -222), (-14, -226), (13, -226), (44, -222), (73, -215),
           (112, -197), (148, -171), (169, -150), (187, -127), (203, -100), (214, -74), (221, -45)]


def ring_angle(k):
    x, y = RING_XY[k % 42]
    return math.atan2(y, x)


def ring_bounds(k):
    """Start and end angle of ring square k (halfway to its neighbours)."""
    a = ring_angle(k)
    prev = ring_angle(k - 1)
    nxt = ring_angle(k + 1)
    while prev > a:
        prev -= 2 * math.pi
    while nxt < a:
        nxt += 2 * math.pi
    return (a + prev) / 2, (a + nxt) / 2


def square_polygon(i):
    """Polygon of square i in Layout units."""
    if i == 0:
        return [(44 * math.cos(math.radians(a)), 44 * math.sin(math.radians(a)))
                for a in range(0, 360, 15)]
    if i <= 30:
        spoke = (i - 1) // 5
        r = SPOKE_R[(i - 1) % 5]
        a = math.radians(-60 * spoke)      # spoke 0 along +x, then clockwise in y (+y = near)
        a = -a
        ux, uy = math.cos(a), math.sin(a)
        vx, vy = -uy, ux
        r0, r1, hw = r - 14, r + 14, 17
        return [(ux * r0 + vx * hw, uy * r0 + vy * hw), (ux * r1 + vx * hw, uy * r1 + vy * hw),
                (ux * r1 - vx * hw, uy * r1 - vy * hw), (ux * r0 - vx * hw, uy * r0 - vy * hw)]
    k = i - 31
    a0, a1 = ring_bounds(k)
    r0, r1 = RING_R - 19, RING_R + 19
    pts = []
    for j in range(5):
        a = a0 + (a1 - a0) * j / 4
        pts.append((r1 * math.cos(a), r1 * math.sin(a)))
    for j in range(5):
        a = a1 - (a1 - a0) * j / 4
        pts.append((r0 * math.cos(a), r0 * math.sin(a)))
    return pts


def square_colour(i):
    c = SQUARE_CATS[i]
    if c == 6:
        return (235, 235, 235) if i else (90, 90, 100)
    return CATS[c]


def board_pictures(strips=5):
    """The board art (Board: slots 67..71): the projected squares, cut into horizontal strips
    (board-space Pictures)."""
    PILImage, ImageDraw, _ = pil()
    polys = [[project(x, y) for x, y in square_polygon(i)] for i in range(73)]
    allx = [p[0] for poly in polys for p in poly]
    ally = [p[1] for poly in polys for p in poly]
    x0, y0 = int(min(allx)) - 24, int(min(ally)) - 24
    x1, y1 = int(max(allx)) + 24, int(max(ally)) + 24
    w, h = x1 - x0, y1 - y0
    img = PILImage.new('RGBA', (w, h), (0, 0, 0, 0))
    d = ImageDraw.Draw(img)
    # the board plate: a projected disc a bit larger than the ring
    plate = [project(252 * math.cos(a / 40.0 * math.pi), 252 * math.sin(a / 40.0 * math.pi))
             for a in range(80)]
    d.polygon([(x - x0, y - y0) for x, y in plate], fill=(30, 70, 50, 255), outline=(200, 200, 200, 255))
    for i, poly in enumerate(polys):
        pts = [(x - x0, y - y0) for x, y in poly]
        d.polygon(pts, fill=square_colour(i) + (255,), outline=(20, 20, 20, 255))
        if i in HQ_SQUARES:
            cx = sum(p[0] for p in pts) / len(pts)
            cy = sum(p[1] for p in pts) / len(pts)
            d.ellipse((cx - 9, cy - 6, cx + 9, cy + 6), fill=(255, 255, 255, 255), outline=(20, 20, 20, 255))
        elif SQUARE_CATS[i] == 6 and i:
            cx = sum(p[0] for p in pts) / len(pts)
            cy = sum(p[1] for p in pts) / len(pts)
            d.rectangle((cx - 5, cy - 5, cx + 5, cy + 5), fill=(40, 40, 40, 255))
            d.point((cx, cy), fill=(255, 255, 255, 255))
    # the hub: six coloured slices
    for s in range(6):
        a0 = s * 60 - 30
        pts = [project(0, 0)] + [project(40 * math.cos(math.radians(a0 + t)), 40 * math.sin(math.radians(a0 + t)))
                                 for t in range(0, 61, 10)]
        d.polygon([(x - x0, y - y0) for x, y in pts], fill=CATS[s] + (255,), outline=(20, 20, 20, 255))
    pics = []
    sh = (h + strips - 1) // strips
    for k in range(strips):
        part = img.crop((0, k * sh, w, min(h, (k + 1) * sh)))
        pw, ph = part.size
        pics.append(Picture(x0, y0 + k * sh, pw, ph, image=artimg(part)))
    return pics


def square_highlights():
    """Board slot 72: 73 frames, one highlight per square at its place (cellX/cellY relative to
    the board origin (-540, -366))."""
    PILImage, ImageDraw, _ = pil()
    items = []
    for i in range(73):
        poly = [project(x, y) for x, y in square_polygon(i)]
        minx = int(math.floor(min(p[0] for p in poly))) - 2
        miny = int(math.floor(min(p[1] for p in poly))) - 2
        maxx = int(math.ceil(max(p[0] for p in poly))) + 2
        maxy = int(math.ceil(max(p[1] for p in poly))) + 2
        img = PILImage.new('RGBA', (maxx - minx, maxy - miny), (0, 0, 0, 0))
        d = ImageDraw.Draw(img)
        pts = [(x - minx, y - miny) for x, y in poly]
        d.polygon(pts, fill=(255, 255, 160, 110), outline=(255, 255, 0, 255))
        d.line(pts + [pts[0]], fill=(255, 255, 0, 255), width=3)
        items.append((img, minx - ORIGIN_X, miny - ORIGIN_Y))
    return atlas_surface(items)


# ---------------------------------------------------------------------------------------------
# pieces (InventorySlot): body 33+slot, shadow 37+slot, wedge group 78+slot, wedges 82+6*slot+k

PIECE_W, PIECE_H = 60, 50
PIECE_CX, PIECE_CY, PIECE_RX, PIECE_RY = 30, 28, 22, 15


def piece_body(colour):
    img, d = canvas(PIECE_W, PIECE_H)
    # the side of the piece
    d.rectangle((PIECE_CX - PIECE_RX, PIECE_CY, PIECE_CX + PIECE_RX, PIECE_CY + 10), fill=darker(colour, 0.7) + (255,))
    d.ellipse((PIECE_CX - PIECE_RX, PIECE_CY + 10 - PIECE_RY, PIECE_CX + PIECE_RX, PIECE_CY + 10 + PIECE_RY),
              fill=darker(colour, 0.7) + (255,), outline=(0, 0, 0, 255))
    d.rectangle((PIECE_CX - PIECE_RX + 1, PIECE_CY, PIECE_CX + PIECE_RX - 1, PIECE_CY + 10), fill=darker(colour, 0.7) + (255,))
    # the top with six empty wedge places
    d.ellipse((PIECE_CX - PIECE_RX, PIECE_CY - PIECE_RY, PIECE_CX + PIECE_RX, PIECE_CY + PIECE_RY),
              fill=colour + (255,), outline=(0, 0, 0, 255))
    for k in range(6):
        a = math.radians(k * 60 - 90)
        d.line((PIECE_CX, PIECE_CY, PIECE_CX + PIECE_RX * math.cos(a), PIECE_CY + PIECE_RY * math.sin(a)),
               fill=(0, 0, 0, 255))
    return img


def wedge_image(k):
    img, d = canvas(PIECE_W, PIECE_H)
    a0 = k * 60 - 90
    pts = [(PIECE_CX, PIECE_CY)]
    for t in range(0, 61, 6):
        a = math.radians(a0 + t)
        pts.append((PIECE_CX + (PIECE_RX - 3) * math.cos(a), PIECE_CY + (PIECE_RY - 2) * math.sin(a)))
    d.polygon(pts, fill=CATS[k] + (255,), outline=(0, 0, 0, 255))
    return img


def shadow_image():
    img, d = canvas(56, 44)
    d.ellipse((6, 30, 50, 44), fill=(0, 0, 0, 110))
    return img


def pieces(slots, with_wedges=True):
    """Fills slots 33..40 (and 78..105 when with_wedges) of a scene chunk."""
    shadow = artimg(shadow_image())
    wedges = [artimg(wedge_image(k)) for k in range(6)]
    for p in range(4):
        slots[33 + p] = Picture(0, 0, PIECE_W, PIECE_H, image=artimg(piece_body(PLAYER_COLOURS[p])))
        slots[37 + p] = Picture(0, 0, 56, 44, image=shadow)
        if with_wedges:
            ws = [shared(Picture(0, 0, PIECE_W, PIECE_H, image=wedges[k], visible=False)) for k in range(6)]
            slots[78 + p] = Group(0, 0, PIECE_W, PIECE_H, children=ws)
            for k in range(6):
                slots[82 + p * 6 + k] = ws[k]


# ---------------------------------------------------------------------------------------------
# die (ControlPanel 57/58/59, BoardScreen 66/67): RotaryDial = textured face + pips

def pip_surface():
    """Nine pip sizes, widest first (RotaryDial picks one by the dial size)."""
    imgs = []
    for k in range(9):
        d_ = 40 - 4 * k
        img, d = canvas(d_, d_)
        d.ellipse((0, 0, d_ - 1, d_ - 1), fill=(20, 20, 20, 255))
        imgs.append(img)
    return strip_surface(imgs)


def face_surface():
    img, d = canvas(8, 8, (250, 250, 245, 255))
    return strip_surface([img])


def die_icon():
    img, d = canvas(64, 64)
    d.rounded_rectangle((2, 2, 61, 61), 10, fill=(250, 250, 245, 255), outline=(0, 0, 0, 255), width=2)
    for cx, cy in ((18, 18), (46, 46), (32, 32), (46, 18), (18, 46)):
        d.ellipse((cx - 5, cy - 5, cx + 5, cy + 5), fill=(20, 20, 20, 255))
    return img


# ---------------------------------------------------------------------------------------------
# texts (en, de, es, fr, it)

CATEGORY_NAMES = [
    {'en': 'Places', 'de': 'Orte', 'es': 'Lugares', 'fr': 'Lieux', 'it': 'Luoghi'},
    {'en': 'Screen & Music', 'de': 'Film & Musik', 'es': 'Cine y música', 'fr': 'Écran et musique',
     'it': 'Schermo e musica'},
    {'en': 'Past Times', 'de': 'Vergangenes', 'es': 'Tiempos pasados', 'fr': 'Temps passés',
     'it': 'Tempi passati'},
    {'en': 'Words & Arts', 'de': 'Wort & Kunst', 'es': 'Letras y artes', 'fr': 'Lettres et arts',
     'it': 'Lettere e arti'},
    {'en': 'Nature & Science', 'de': 'Natur & Wissen', 'es': 'Naturaleza y ciencia',
     'fr': 'Nature et science', 'it': 'Natura e scienza'},
    {'en': 'Games & Sports', 'de': 'Spiel & Sport', 'es': 'Juegos y deportes', 'fr': 'Jeux et sports',
     'it': 'Giochi e sport'},
    {'en': 'Centre', 'de': 'Mitte', 'es': 'Centro', 'fr': 'Centre', 'it': 'Centro'},
]

# BoardScreen.setTurn(idx): slot 141 + idx (141 is also charStringAt(6), the centre)
TURN_LABELS = {
    142: {'en': 'Roll again', 'de': 'Nochmal würfeln', 'es': 'Tira otra vez', 'fr': 'Rejouez',
          'it': 'Tira ancora'},
    143: {'en': 'Start', 'de': 'Start', 'es': 'Salida', 'fr': 'Départ', 'it': 'Partenza'},
    144: {'en': 'Centre: choose a category', 'de': 'Mitte: Kategorie wählen',
          'es': 'Centro: elige una categoría', 'fr': 'Centre : choisissez une catégorie',
          'it': 'Centro: scegli una categoria'},
    145: {'en': 'Free choice', 'de': 'Freie Wahl', 'es': 'Elección libre', 'fr': 'Choix libre',
          'it': 'Scelta libera'},
    146: {'en': 'Final question', 'de': 'Schlussfrage', 'es': 'Pregunta final', 'fr': 'Question finale',
          'it': 'Domanda finale'},
}

# SlotPair labels (chunk 22 slot 3 + i)
SLOT_LABELS = [
    {'en': 'Player 1', 'de': 'Spieler 1', 'es': 'Jugador 1', 'fr': 'Joueur 1', 'it': 'Giocatore 1'},
    {'en': 'Player 2', 'de': 'Spieler 2', 'es': 'Jugador 2', 'fr': 'Joueur 2', 'it': 'Giocatore 2'},
    {'en': 'Player 3', 'de': 'Spieler 3', 'es': 'Jugador 3', 'fr': 'Joueur 3', 'it': 'Giocatore 3'},
    {'en': 'Player 4', 'de': 'Spieler 4', 'es': 'Jugador 4', 'fr': 'Joueur 4', 'it': 'Giocatore 4'},
]


def _ended_on(kind):
    """The trophy of a level that ends on a square of the given type (GameLogic.rewardForLevel)."""
    texts = {'en': 'Trophy: a level ended on a type %d square!',
             'de': 'Pokal: Level auf einem Feld vom Typ %d beendet!',
             'es': 'Trofeo: ¡nivel acabado en una casilla de tipo %d!',
             'fr': 'Trophée : niveau fini sur une case de type %d !',
             'it': 'Trofeo: livello finito su una casella di tipo %d!'}
    return {lang: t % kind for lang, t in texts.items()}


# Popup.show(m): chunk 27 slot 100 + m
POPUP = {
    0: {'en': 'Correct!', 'de': 'Richtig!', 'es': '¡Correcto!', 'fr': 'Bonne réponse !', 'it': 'Esatto!'},
    1: {'en': 'Wrong answer.', 'de': 'Leider falsch.', 'es': 'Respuesta incorrecta.',
        'fr': 'Mauvaise réponse.', 'it': 'Risposta sbagliata.'},
    2: {'en': 'Roll again!', 'de': 'Nochmal würfeln!', 'es': '¡Tira otra vez!', 'fr': 'Rejouez !',
        'it': 'Tira ancora!'},
    3: {'en': 'You won a wedge!', 'de': 'Du hast ein Tortenstück!', 'es': '¡Has ganado un quesito!',
        'fr': 'Vous gagnez une part !', 'it': 'Hai vinto uno spicchio!'},
    4: {'en': 'Now go to the centre!', 'de': 'Jetzt ab in die Mitte!', 'es': '¡Ahora ve al centro!',
        'fr': 'Direction le centre !', 'it': 'Ora vai al centro!'},
    5: {'en': 'Game over', 'de': 'Spiel vorbei', 'es': 'Fin de la partida', 'fr': 'Partie terminée',
        'it': 'Partita finita'},
    6: {'en': 'You win!', 'de': 'Gewonnen!', 'es': '¡Has ganado!', 'fr': 'Vous avez gagné !',
        'it': 'Hai vinto!'},
    7: {'en': 'Choose a category', 'de': 'Wähle eine Kategorie', 'es': 'Elige una categoría',
        'fr': 'Choisissez une catégorie', 'it': 'Scegli una categoria'},
    # trophies (GameLogic.showLevelReward / showQuestionReward / showDefaultReward): each names
    # what its reward number is won for (rewardForLevel, rewardForQuestion, rewardDefault); the
    # "type" of a level square is its kind byte (Grid.cellType), its "subject" the value byte
    8: _ended_on(8),
    9: {'en': 'Trophy: your first classic game!', 'de': 'Pokal: dein erstes klassisches Spiel!',
        'es': 'Trofeo: ¡tu primera partida clásica!', 'fr': 'Trophée : votre première partie classique !',
        'it': 'Trofeo: la tua prima partita classica!'},
    10: {'en': 'Trophy: a move in a mode 1 classic game!',
         'de': 'Pokal: ein Zug in einem klassischen Spiel im Modus 1!',
         'es': 'Trofeo: ¡una jugada en una partida clásica de modo 1!',
         'fr': 'Trophée : un coup dans une partie classique en mode 1 !',
         'it': 'Trofeo: una mossa in una partita classica in modo 1!'},
    11: {'en': 'Trophy: a level move onto a type 1 square!',
         'de': 'Pokal: im Level auf ein Feld vom Typ 1 gezogen!',
         'es': 'Trofeo: ¡en un nivel, a una casilla de tipo 1!',
         'fr': 'Trophée : dans un niveau, sur une case de type 1 !',
         'it': 'Trofeo: in un livello, su una casella di tipo 1!'},
    12: {'en': 'Bonus question!', 'de': 'Bonusfrage!', 'es': '¡Pregunta extra!', 'fr': 'Question bonus !',
         'it': 'Domanda bonus!'},
    13: {'en': 'Trophy: your first level game!', 'de': 'Pokal: dein erstes Level-Spiel!',
         'es': 'Trofeo: ¡tu primera partida de niveles!', 'fr': 'Trophée : votre première partie de niveaux !',
         'it': 'Trofeo: la tua prima partita a livelli!'},
    14: {'en': 'Trophy: a level board with subject 7 or 8 squares!',
         'de': 'Pokal: ein Level-Brett mit Feldern des Themas 7 oder 8!',
         'es': 'Trofeo: ¡un tablero de nivel con casillas de tema 7 u 8!',
         'fr': 'Trophée : un plateau de niveau avec des cases de thème 7 ou 8 !',
         'it': 'Trofeo: un tabellone di livello con caselle di tema 7 o 8!'},
    15: _ended_on(4),
    16: _ended_on(9),
    17: _ended_on(3),
    18: _ended_on(6),
    19: {'en': 'Trophy won!', 'de': 'Pokal gewonnen!', 'es': '¡Trofeo conseguido!', 'fr': 'Trophée gagné !',
         'it': 'Trofeo vinto!'},
}


def _turn(n, lang):
    names = {'en': 'Player %d, your turn!', 'de': 'Spieler %d, du bist dran!',
             'es': 'Jugador %d, te toca.', 'fr': 'Joueur %d, à vous !', 'it': 'Giocatore %d, tocca a te!'}
    return names[lang] % n


def _cpu(n, lang):
    names = {'en': 'Computer %d is playing', 'de': 'Computer %d ist dran', 'es': 'Juega el ordenador %d',
             'fr': 'L\'ordinateur %d joue', 'it': 'Gioca il computer %d'}
    return names[lang] % n


LANGS_ = ['en', 'de', 'es', 'fr', 'it']

# Popup.showScore(slot): chunk 27 slot 120 + slot (+4 when player 2 is a computer)
SCORE_TEXTS = {}
for _i in range(4):
    SCORE_TEXTS[120 + _i] = {l: _turn(_i + 1, l) for l in LANGS_}
SCORE_TEXTS[124] = {'en': 'Your turn!', 'de': 'Du bist dran!', 'es': '¡Te toca!', 'fr': 'À vous !',
                    'it': 'Tocca a te!'}
for _i in range(1, 4):
    SCORE_TEXTS[124 + _i] = {l: _cpu(_i, l) for l in LANGS_}

WEDGES_TO_GO = {'en': '%Z wedges to go', 'de': 'Noch %Z Stücke', 'es': 'Faltan %Z quesitos',
                'fr': 'Encore %Z parts', 'it': 'Mancano %Z spicchi'}
LEVEL_INTRO = {'en': 'Level %Z: reach the centre and answer the final question!',
               'de': 'Level %Z: Erreiche die Mitte und beantworte die Schlussfrage!',
               'es': 'Nivel %Z: ¡llega al centro y responde la pregunta final!',
               'fr': 'Niveau %Z : atteignez le centre et répondez à la question finale !',
               'it': 'Livello %Z: raggiungi il centro e rispondi alla domanda finale!'}
CPU = {'en': 'CPU', 'de': 'CPU', 'es': 'CPU', 'fr': 'IA', 'it': 'CPU'}
STEP_NAMES = [
    {'en': 'Bronze', 'de': 'Bronze', 'es': 'Bronce', 'fr': 'Bronze', 'it': 'Bronzo'},
    {'en': 'Silver', 'de': 'Silber', 'es': 'Plata', 'fr': 'Argent', 'it': 'Argento'},
    {'en': 'Gold', 'de': 'Gold', 'es': 'Oro', 'fr': 'Or', 'it': 'Oro'},
]
BEST = {'en': 'Best!', 'de': 'Bestwert!', 'es': '¡Récord!', 'fr': 'Record !', 'it': 'Record!'}
STREAK = {'en': 'Streak', 'de': 'Serie', 'es': 'Racha', 'fr': 'Série', 'it': 'Serie'}


# ---------------------------------------------------------------------------------------------
# chunk 22 (180246): question panel

CELL_W, CELL_H, ICON_W = 304, 92, 32


def cell_background(c):
    img, d = canvas(CELL_W, CELL_H)
    d.rounded_rectangle((0, 0, CELL_W - 1, CELL_H - 1), 12, fill=darker(c, 0.6) + (235,))
    return img


def cell_frame(colour, width, inset=0, alpha=255):
    img, d = canvas(CELL_W, CELL_H)
    d.rounded_rectangle((inset, inset, CELL_W - 1 - inset, CELL_H - 1 - inset), 12,
                        outline=colour + (alpha,), width=width)
    return img


def cell_icons(c):
    imgs = []
    for letter in 'ABC':
        img, d = canvas(ICON_W, CELL_H)
        d.rounded_rectangle((2, 2, ICON_W - 1, CELL_H - 3), 8, fill=c + (255,))
        f = font(20)
        tw = d.textlength(letter, font=f)
        d.text(((ICON_W - tw) / 2, CELL_H / 2 - 12), letter, font=f, fill=(255, 255, 255, 255))
        imgs.append(img)
    return strip_surface(imgs)


def category_icons(size=28):
    imgs = []
    for c in CATS:
        img, d = canvas(size, size)
        d.ellipse((1, 1, size - 2, size - 2), fill=c + (255,), outline=(255, 255, 255, 255), width=2)
        imgs.append(img)
    return strip_surface(imgs)


def tick_image():
    img, d = canvas(40, 40)
    d.ellipse((1, 1, 38, 38), fill=(30, 160, 60, 255), outline=(255, 255, 255, 255), width=2)
    d.line((10, 21, 17, 28, 30, 12), fill=(255, 255, 255, 255), width=4)
    return img


def cross_image():
    img, d = canvas(40, 40)
    d.ellipse((1, 1, 38, 38), fill=(200, 40, 40, 255), outline=(255, 255, 255, 255), width=2)
    d.line((12, 12, 28, 28), fill=(255, 255, 255, 255), width=4)
    d.line((28, 12, 12, 28), fill=(255, 255, 255, 255), width=4)
    return img


# StatusPage (the results page, chunk 22): hero captions 150 + stars index (150 best), 154 also
# when a computer won, 155 a level's new best, 156 the winner of a game of several humans
RESULT_CAPTIONS = {
    150: {'en': 'Brilliant!', 'de': 'Brillant!', 'es': '¡Brillante!', 'fr': 'Brillant !', 'it': 'Brillante!'},
    151: {'en': 'Excellent!', 'de': 'Ausgezeichnet!', 'es': '¡Excelente!', 'fr': 'Excellent !',
          'it': 'Eccellente!'},
    152: {'en': 'Well done!', 'de': 'Gut gemacht!', 'es': '¡Bien hecho!', 'fr': 'Bien joué !', 'it': 'Ben fatto!'},
    153: {'en': 'Not bad!', 'de': 'Nicht schlecht!', 'es': '¡No está mal!', 'fr': 'Pas mal !', 'it': 'Niente male!'},
    154: {'en': 'Better luck next time!', 'de': 'Nächstes Mal klappt es!', 'es': '¡Suerte la próxima vez!',
          'fr': 'Ce sera pour la prochaine fois !', 'it': 'Andrà meglio la prossima volta!'},
    155: {'en': 'New best!', 'de': 'Neuer Bestwert!', 'es': '¡Nuevo récord!', 'fr': 'Nouveau record !',
          'it': 'Nuovo record!'},
    156: {'en': 'Player %Z wins!', 'de': 'Spieler %Z gewinnt!', 'es': '¡Gana el jugador %Z!',
          'fr': 'Le joueur %Z gagne !', 'it': 'Vince il giocatore %Z!'},
}
RESULT_ROWS = {
    'rate': {'en': 'Right answers (%)', 'de': 'Richtige Antworten (%)', 'es': 'Aciertos (%)',
             'fr': 'Bonnes réponses (%)', 'it': 'Risposte esatte (%)'},
    'asked': {'en': 'Questions', 'de': 'Fragen', 'es': 'Preguntas', 'fr': 'Questions', 'it': 'Domande'},
    'streak': {'en': 'Best streak', 'de': 'Beste Serie', 'es': 'Mejor racha', 'fr': 'Meilleure série',
               'it': 'Serie migliore'},
    'squares': {'en': 'Squares per question', 'de': 'Felder pro Frage', 'es': 'Casillas por pregunta',
                'fr': 'Cases par question', 'it': 'Caselle per domanda'},
    'next': {'en': 'Fire: go on', 'de': 'Feuer: weiter', 'es': 'Fuego: seguir', 'fr': 'Feu : continuer',
             'it': 'Fuoco: avanti'},
}


def results_page(s):
    """StatusPage: body 85 (placed under the window at y 262) with the game's box 97 (values 86
    rate, 87 questions, 88 best streak) and the level's box 98 (90 questions, 92 squares per
    question, 94 best streak, 96 GameLogic.charStringAt(level)), the star rows 99 + phase
    (phase 0: three stars .. 3: none; placed in the window), the stars' shine 15 (shown with a
    star) and the captions."""
    def rows(names, slots):
        out = []
        for i, (name, slot) in enumerate(zip(names, slots)):
            y = 8 + i * 24
            s[slot] = TextBox(250, y, 90, 20, text=Text('-'), style=STYLE, align=2)
            out += [TextBox(12, y, 230, 20, text=Text(RESULT_ROWS[name]), style=STYLE_ALT), s[slot]]
        return out
    game_box = rows(['rate', 'asked', 'streak'], [86, 87, 88])
    level_box = rows(['asked', 'squares', 'streak'], [90, 92, 94])
    s[96] = TextBox(12, 80, 329, 20, text=Text('-'), style=STYLE, align=1)   # charStringAt(level)
    level_box.append(s[96])
    s[97] = Group(0, 0, 353, 104, children=game_box)
    s[98] = Group(0, 0, 353, 104, children=level_box)
    s[15] = Picture(8, 104, 24, 24, image=artimg(star_image()))
    s[85] = Group(0, 262, 353, 130, children=[
        Shape(0, 0, 353, 130, color=0x203040), s[97], s[98], s[15],
        TextBox(0, 106, 353, 20, text=Text(RESULT_ROWS['next']), style=STYLE, align=1)])
    for phase in range(4):
        stars = [Shape(0, 0, 160, 48, color=0x203040)]
        for k in range(3):
            img = star_image() if k < 3 - phase else star_image().convert('LA').convert('RGBA')
            stars.append(Picture(8 + k * 52, 12, 24, 24, image=artimg(img)))
        s[99 + phase] = Group(96, 120, 160, 48, children=stars)
    for i, t in RESULT_CAPTIONS.items():
        s[i] = Text(t)


def star_image():
    img, d = canvas(24, 24)
    pts = []
    for k in range(10):
        r = 11 if k % 2 == 0 else 5
        a = math.radians(k * 36 - 90)
        pts.append((12 + r * math.cos(a), 12 + r * math.sin(a)))
    d.polygon(pts, fill=(255, 220, 60, 255), outline=(120, 80, 0, 255))
    return img


def define_22(pack):
    s = {}
    for i, t in enumerate(SLOT_LABELS):
        s[3 + i] = Text(t)
    s[49] = strip_surface([cell_frame((255, 220, 60), 5)])          # selected box
    s[50] = strip_surface([cell_frame((255, 255, 255), 2)])         # box
    for k in range(6):
        s[51 + k] = strip_surface([cell_background(CATS[k])])
        s[60 + k] = cell_icons(CATS[k])
    s[59] = strip_surface([cell_frame((255, 255, 255), 3, inset=5)])  # blinking mark
    # tick (57) and cross (58): toggles that are moved onto the answer cells
    s[57] = Toggle(0, 0, 40, 40, children=[Picture(0, 0, 40, 40, image=artimg(tick_image()))])
    s[58] = Toggle(0, 0, 40, 40, children=[Picture(0, 0, 40, 40, image=artimg(cross_image()))])
    s[66] = pip_surface()
    s[67] = face_surface()
    s[68] = FrameSprite(4, 4, 28, 28, surface=category_icons(), frame=0)
    # timers 6 (the answer stays revealed) and 7 (BoardScreen binds them): pure timers
    # timer 6 shows the tick on the right answer (BoardScreen.markAnswer hides it) while it runs
    s[69] = Anim(2, s[57], track([0, 1500], [[1], [1]], False))
    s[71] = SceneNode(0, 0, 40, 40)
    s[72] = SceneNode(0, 0, 40, 40)
    s[73] = Anim(2, None, track([0, 800], [[1], [1]], False))
    s[75] = SceneNode(0, 0, CELL_W, CELL_H)
    for i, t in enumerate(CATEGORY_NAMES):
        s[135 + i] = Text(t)
    for i, t in TURN_LABELS.items():
        s[i] = Text(t)
    s[167] = Group(0, 0, 24, 24, children=[Picture(0, 0, 24, 24, image=artimg(star_image()))])
    results_page(s)
    pack.chunk(22, s)


# ---------------------------------------------------------------------------------------------
# chunk 25 (204825): 3D board scene

def players_bar(s):
    """SkillBar: centre group 54, player slots 41..44 (child 2 = label TextBox 50 + i, children
    3..8 = wedges won), computer label 49, slide clip 55."""
    wedge_icons = []
    for k in range(6):
        im, d = canvas(12, 12)
        d.pieslice((0, 0, 11, 11), k * 60 - 90, k * 60 - 30, fill=CATS[k] + (255,), outline=(0, 0, 0, 255))
        wedge_icons.append(artimg(im))
    for p in range(4):
        label = shared(TextBox(40, 10, 26, 20, text=Text({'en': 'P%d' % (p + 1), 'de': 'S%d' % (p + 1),
                                                            'es': 'J%d' % (p + 1), 'fr': 'J%d' % (p + 1),
                                                            'it': 'G%d' % (p + 1)}),
                               style=STYLE, visible=False))
        tok, d = canvas(28, 28)
        d.ellipse((1, 1, 26, 26), fill=PLAYER_COLOURS[p] + (255,), outline=(255, 255, 255, 255), width=2)
        children = [Shape(0, 0, 66, 40, color=0x203040),
                    Picture(6, 6, 28, 28, image=artimg(tok)),
                    label]
        for k in range(6):
            children.append(Picture(14, 14, 12, 12, image=wedge_icons[k], visible=False))
        s[41 + p] = Group(0, 0, 66, 40, children=children)
        s[50 + p] = label
    s[49] = Text(CPU)
    s[54] = Group(0, 0, 360, 40)
    s[55] = None


def scene_root(colour=TABLE_COLOUR):
    """Slots 0 (the scene screen's root) and 1 (its scene node, ModelView.model)."""
    node = shared(SceneNode(0, 0, 360, 612, children=[
        Shape(0, 0, 360, 612, color=(colour[0] << 16) | (colour[1] << 8) | colour[2])]))
    return Group(0, 0, 360, 612, children=[node]), node


def define_25(pack):
    s = {}
    s[0], s[1] = scene_root()
    pieces(s)
    players_bar(s)
    s[57] = pip_surface()
    s[58] = face_surface()
    s[59] = FrameSprite(148, 532, 64, 64, surface=strip_surface([die_icon()]), frame=0)
    # TopBar's button (slot 56): a toggle running its state, the in-game menu (-36), on a tap
    s[56] = Toggle(6, 574, 80, 32, on=True, state=-36, children=[
        Shape(0, 0, 80, 32, color=0x203040),
        TextBox(0, 7, 80, 18, text=Text({'en': 'Menu', 'de': 'Menü', 'es': 'Menú', 'fr': 'Menu',
                                         'it': 'Menu'}), style=STYLE, align=1)])
    # dice timers (GameController.applySetup binds timers 14/15): 14 = the die spins until fire,
    # 15 = the die settles (the roll state waits for its end); pure timers without a target
    s[60] = Anim(2, None, track([0, 1000], [[1], [1]], False))
    s[61] = Anim(2, None, track([0, 600], [[1], [1]], False))
    # board theme animations (GameController.applySetup): colour index tracks
    s[65] = Anim(2, None, track([0], [[0]], False))
    s[66] = Anim(2, None, track([0], [[0]], False))
    for i, pic in enumerate(board_pictures()):
        s[67 + i] = pic
    s[72] = square_highlights()
    pack.chunk(25, s)


# ---------------------------------------------------------------------------------------------
# chunk 27 (221211): flat board scene, level HUD, popup texts

def renderer_images():
    """BoardRenderer: 28 images (slots 51..78)."""
    out = []
    for i in range(28):
        c = CATS[i % 7]
        img, d = canvas(32, 32)
        d.rounded_rectangle((1, 1, 30, 30), 5, fill=c + (255,), outline=(20, 20, 20, 255))
        out.append(art(PACK, Image.from_pil(img)))
    return out


def medal_surface():
    imgs = []
    for c in [(150, 150, 150), (205, 127, 50), (192, 192, 200), (255, 210, 60), (120, 220, 255)]:
        img, d = canvas(48, 48)
        d.ellipse((2, 2, 45, 45), fill=c + (255,), outline=(255, 255, 255, 255), width=2)
        imgs.append(img)
    return strip_surface(imgs)


def define_27(pack):
    s = {}
    s[0], s[1] = scene_root((0, 0, 0))
    pieces(s, with_wedges=False)
    # ScoreDisplay (level HUD)
    number = shared(TextBox(4, 4, 60, 20, text=Text('0'), style=STYLE))
    hint = shared(TextBox(68, 4, 60, 20, text=Text('0'), style=STYLE))
    hint_button = shared(TextBox(132, 4, 100, 20, text=Text(BEST), style=STYLE, visible=False))
    step = shared(TextBox(236, 4, 120, 20, text=Text(STEP_NAMES[0]), style=STYLE))
    s[41] = Group(0, 40, 360, 28, children=[Shape(0, 0, 360, 28, color=0x202840), number, hint,
                                            hint_button, step])
    s[42], s[43], s[44], s[45] = number, hint, hint_button, step
    for k in range(3):
        s[46 + k] = Text(STEP_NAMES[k])
    s[50] = Group(0, 0, 200, 40, children=[TextBox(0, 0, 200, 40, text=Text(STREAK), style=STYLE, align=1)])
    for i, img in enumerate(renderer_images()):
        s[51 + i] = img
    medals = medal_surface()
    s[82] = FrameSprite(0, 0, 48, 48, surface=medals, frame=3, visible=False)
    s[83] = FrameSprite(0, 0, 48, 48, surface=medals, frame=0, visible=False)
    s[96] = Text(LEVEL_INTRO)
    for m, t in POPUP.items():
        s[100 + m] = Text(t)
    for i, t in SCORE_TEXTS.items():
        s[i] = Text(t)
    s[130] = Text(WEDGES_TO_GO)
    pack.chunk(27, s)


# ---------------------------------------------------------------------------------------------
# chunk 20 (163860): game menu and cards (GameScreen)

def define_20(pack):
    s = {}
    s[0] = Group(0, 0, 360, 612)
    for k in range(7):
        s[30 + k] = Anim(2, None, track([0, 300], [[1], [1]], False))
    s[28] = Anim(2, None, track([0, 300], [[1], [1]], False))
    s[29] = Anim(2, None, track([0, 300], [[1], [1]], False))
    for k in range(13):
        c = CATS[k % 7]
        img, d = canvas(259, 37)
        d.rounded_rectangle((0, 0, 258, 36), 8, fill=darker(c, 0.7) + (255,), outline=(255, 255, 255, 255))
        if 38 + k not in (44, 45):
            s[38 + k] = strip_surface([img])
    arrows = []
    for up in (True, False):
        img, d = canvas(24, 12)
        d.polygon([(0, 11), (12, 0), (23, 11)] if up else [(0, 0), (12, 11), (23, 0)], fill=(255, 255, 255, 255))
        arrows.append(img)
    s[44] = FrameSprite(115, 0, 24, 12, surface=strip_surface([arrows[0]]), visible=False)
    s[45] = FrameSprite(115, 0, 24, 12, surface=strip_surface([arrows[1]]), visible=False)
    pack.chunk(20, s)


# ---------------------------------------------------------------------------------------------

def define(pack):
    global PACK
    PACK = pack
    define_20(pack)
    define_22(pack)
    define_25(pack)
    define_27(pack)
    # chunk 30: time allowed per question (ms) by level (GameLogic.selectTimed: slot level + 1)
    pack.chunk(30, [Int(25)] + [Int(30000 - 800 * lv) for lv in range(25)])
    # level targets: slot level (0..24) = the target the level's streak is measured against
    pack.table(-2146672611, [3 + lv // 3 for lv in range(25)])
    # stat table: StatBlock.lookupStatic(block) = slot 6 + block
    pack.table(-2146631622, [0, 0, 0, 0, 0, 0, 5, 10, 20, 50, 100, 200])
    # chunk 29: the table board of level games (GameController.newVersusBattle -> Grid.records)
    pack.chunk(29, [Bytes(level_board())])


def level_board(side=6):
    """Grid kind 3 record table (little endian, see Grid.java).  Header words: 2 cell count,
    4/6/8 the corner words (Grid.headerWord4/6/8: x from word 4 + 1 to count-1, y from word
    6 + 1 to word 8 + 1); cell record offsets from byte 16.  Record: x, y (words, board units: screen = (74x - 36y, 20x + 70y)),
    kind byte (Grid.cellType: 0 plain, 2 question square), value byte (question category
    0..5; -1 draws nothing), link count byte, the links (linkedCell), then the findNeighbor links
    (GameController.neighborMode of the kind: 2 forward + back, else 1).  Cell 1 is the centre
    (Grid.centreCell): the pieces start there and a level ends with a right answer there
    (BattleState.canChainAction); the track is a loop from the centre back to it.  Cells 2.. are
    sorted by y (BoardRenderer and GameLogic.closestOption search them by y); cell 0 is unused."""
    import struct

    def cell(k):                            # loop square k (0..2*side-1) -> cell number
        y = k if k < side else 2 * side - 1 - k
        return 2 + 2 * y + (0 if k < side else 1)

    n = 2 * side
    cells = {}
    for k in range(n):
        y = k if k < side else n - 1 - k
        x = (y * 36 + 37) // 74 + (0 if k < side else 3)
        prev = cell(k - 1) if k > 0 else 1
        nxt = cell(k + 1) if k < n - 1 else 1
        cells[cell(k)] = (x, y, 2, k % 6, [nxt, prev], [nxt])
    cells[1] = (1, -1, 0, 5, [cell(0), cell(n - 1)], [cell(0), cell(n - 1)])
    cells[0] = (1, -1, 2, -1, [], [1])
    count = len(cells)
    body = bytearray()
    offsets = []
    for c in range(count):
        x, y, kind, value, links, nbrs = cells[c]
        offsets.append(16 + 2 * count + len(body))
        body += struct.pack('<hhbbb', x, y, kind, value, len(links))
        for m in links + nbrs:
            body += struct.pack('<h', m)
    head = struct.pack('<hhhhhhhh', 0, count, -2, -3, side + 1, 0, 0, 0)
    return bytes(head + struct.pack('<%dh' % count, *offsets) + body)
