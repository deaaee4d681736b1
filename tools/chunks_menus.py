"""Chunks of the start-up and menu screens.

Every screen is built from one chunk; Screen.initContent takes slot 0 as the layout root and
DialogScreen takes slot 1 as its menu list (every DialogScreen chunk needs a ListView there).
Other slots are read by the screen classes (see each chunk below).  The screens are laid out
for the 360x612 host area; the start-up scene of chunk 0 stays under every screen as the
background, so the screen roots are transparent.

Menu items are ToggleControls of group -1 whose child 0 is the label TextBox (GameController
.applyToggleStyle gives the hovered item style 19/32, the others style 19/33) and whose state
is the command the item runs (DialogScreen.applyEffect(-106) -> AppHost.getRoot().handle).

Texts: en, de, es, fr, it, written for this project.
"""

from resources import *
from chunks_common import art

W, H = 360, 612           # host area
HOVER = Ref(19, 32)       # GameController.getDefaultPlayer(): hovered item, titles
NORMAL = Ref(19, 33)      # GameController.getAltPlayer(): normal item, body text
LINE = 18                 # line height of the styles (DejaVu 13 px + gap; for centring labels)

PLATE = 0x1d4a80          # button plate colour
ARROW = 0xf0c040          # list scroll arrows

# product ids of the more-games list (chunk 15) and the catalogue (chunk 2)
MORE_GAMES = ['game1', 'game2', 'game3', 'game4']

# language codes in the order of GameLogic.localeCodes (the language list follows it)
LANG_CODES = [9, 11, 12, 14, 19]

# captions of the statistics rows after the six categories (chunk 23)
STATS_ROWS = ['st_answered', 'st_right', 'st_rate', 'st_streak', 'st_best', 'st_weakest']


def shared(v):
    """Marks a sprite that is used twice in a chunk (in the tree and in a slot or item list):
    it is written once and referenced through the pool afterwards."""
    v.share = True
    return v


def T(en, de, es, fr, it):
    return Text({'en': en, 'de': de, 'es': es, 'fr': fr, 'it': it})


# ---------------------------------------------------------------------------------------------
# texts

TX = {
    'main': T('Main menu', 'Hauptmenü', 'Menú principal', 'Menu principal', 'Menu principale'),
    'classic': T('Classic game', 'Klassisches Spiel', 'Partida clásica', 'Partie classique',
                 'Partita classica'),
    'duel': T('Levels', 'Level', 'Niveles', 'Niveaux', 'Livelli'),
    'custom': T('Custom game', 'Eigenes Spiel', 'Partida a medida', 'Partie sur mesure',
                'Partita su misura'),
    'options': T('Options', 'Optionen', 'Opciones', 'Options', 'Opzioni'),
    'language': T('Language', 'Sprache', 'Idioma', 'Langue', 'Lingua'),
    'stats': T('Statistics', 'Statistik', 'Estadísticas', 'Statistiques', 'Statistiche'),
    'help': T('Help', 'Hilfe', 'Ayuda', 'Aide', 'Aiuto'),
    'about': T('About', 'Info', 'Acerca de', 'À propos', 'Informazioni'),
    'more': T('More games', 'Mehr Spiele', 'Más juegos', 'Plus de jeux', 'Altri giochi'),
    'reset': T('Reset', 'Zurücksetzen', 'Reiniciar', 'Réinitialiser', 'Azzera'),
    'exit': T('Exit', 'Beenden', 'Salir', 'Quitter', 'Esci'),
    'back': T('Back', 'Zurück', 'Volver', 'Retour', 'Indietro'),
    'ok': T('OK', 'OK', 'Aceptar', 'OK', 'OK'),
    'yes': T('Yes', 'Ja', 'Sí', 'Oui', 'Sì'),
    'no': T('No', 'Nein', 'No', 'Non', 'No'),
    'pause': T('Pause', 'Pause', 'Pausa', 'Pause', 'Pausa'),
    'continue': T('Continue', 'Weiter', 'Continuar', 'Continuer', 'Continua'),
    'restart': T('Restart', 'Neu starten', 'Empezar de nuevo', 'Recommencer', 'Ricomincia'),
    'savequit': T('Save and go to menu', 'Speichern, zum Menü', 'Guardar e ir al menú',
                  'Sauver, aller au menu', 'Salva e vai al menu'),
    'quit': T('Go to menu', 'Zum Menü', 'Ir al menú', 'Aller au menu', 'Vai al menu'),
    'saveexit': T('Save and exit', 'Speichern und beenden', 'Guardar y salir',
                  'Sauver et quitter', 'Salva ed esci'),
    'sound_on': T('Sound on', 'Ton an', 'Sonido sí', 'Son activé', 'Audio sì'),
    'sound_off': T('Sound off', 'Ton aus', 'Sonido no', 'Son coupé', 'Audio no'),
    'vib_on': T('Vibration on', 'Vibration an', 'Vibración sí', 'Vibreur activé',
                'Vibrazione sì'),
    'vib_off': T('Vibration off', 'Vibration aus', 'Vibración no', 'Vibreur coupé',
                 'Vibrazione no'),
    'sound': T('Sound', 'Ton', 'Sonido', 'Son', 'Audio'),
    'sound_q': T('Play with sound?', 'Mit Ton spielen?', '¿Jugar con sonido?',
                 'Jouer avec le son ?', 'Giocare con l\'audio?'),
    'setup': T('Game set-up', 'Spiel einrichten', 'Preparar partida', 'Préparer la partie',
               'Prepara la partita'),
    'tokens': T('Tokens', 'Steine', 'Fichas', 'Jetons', 'Gettoni'),
    'players': T('Players', 'Spieler', 'Jugadores', 'Joueurs', 'Giocatori'),
    'corners': T('Corners only', 'Nur Eckfelder', 'Solo esquinas', 'Angles seuls',
                 'Solo angoli'),
    'any_square': T('Any square', 'Jedes Feld', 'Toda casilla', 'Toute case', 'Ogni casella'),
    'start': T('Start', 'Los geht\'s', 'Empezar', 'Commencer', 'Inizia'),
    'next': T('Next', 'Weiter', 'Siguiente', 'Suivant', 'Avanti'),
    'mode1_text': T('Answer questions to move round the board. Win one token of each '
                    'colour, then reach the centre and answer one last question.',
                    'Beantworte Fragen, um über das Brett zu ziehen. Hol dir einen Stein '
                    'jeder Farbe, dann geh in die Mitte und beantworte die letzte Frage.',
                    'Responde preguntas para moverte por el tablero. Gana una ficha de cada '
                    'color, llega al centro y responde una última pregunta.',
                    'Réponds aux questions pour avancer sur le plateau. Gagne un jeton de '
                    'chaque couleur, puis va au centre et réponds à une dernière question.',
                    'Rispondi alle domande per muoverti sul tabellone. Vinci un gettone di '
                    'ogni colore, poi raggiungi il centro e rispondi all\'ultima domanda.'),
    'mode2_text': T('25 levels on a small board: reach the centre and answer the final '
                    'question in about as many questions as the level\'s target, and the '
                    'next level follows. Your best result of each level is kept.',
                    '25 Level auf einem kleinen Brett: Erreiche die Mitte und beantworte die '
                    'Schlussfrage mit etwa so vielen Fragen wie das Ziel des Levels, dann '
                    'folgt das nächste. Dein bestes Ergebnis jedes Levels bleibt gespeichert.',
                    '25 niveles en un tablero pequeño: llega al centro y responde la pregunta '
                    'final con unas tantas preguntas como el objetivo del nivel, y sigue el '
                    'siguiente. Se guarda tu mejor resultado de cada nivel.',
                    '25 niveaux sur un petit plateau : atteins le centre et réponds à la '
                    'question finale en à peu près autant de questions que l\'objectif du '
                    'niveau, et le suivant arrive. Ton meilleur résultat de chaque niveau est '
                    'gardé.',
                    '25 livelli su un piccolo tabellone: raggiungi il centro e rispondi alla '
                    'domanda finale con circa tante domande quante l\'obiettivo del livello, '
                    'e segue il successivo. Il tuo miglior risultato di ogni livello resta '
                    'salvato.'),
    'st_answered': T('Questions answered', 'Beantwortete Fragen', 'Preguntas respondidas',
                     'Questions répondues', 'Domande risposte'),
    'st_right': T('Right answers', 'Richtige Antworten', 'Respuestas correctas',
                  'Bonnes réponses', 'Risposte esatte'),
    'st_rate': T('Rate', 'Quote', 'Acierto', 'Taux', 'Percentuale'),
    'st_streak': T('Best streak', 'Beste Serie', 'Mejor racha', 'Meilleure série',
                   'Serie migliore'),
    'st_best': T('Best', 'Stärkste', 'Mejor', 'Meilleure', 'Migliore'),
    'st_weakest': T('Weakest', 'Schwächste', 'Peor', 'Plus faible', 'Più debole'),
    'help_text': T('Roll the die and pick a square. Each colour is a subject. Answer '
                   'right to play again; on a coloured corner square you win that token. '
                   'With all six tokens, go to the centre and answer the final question.\n'
                   'Keys: 2/8 or up/down move, 5 or fire selects, right soft key goes back.\n'
                   'Subjects: places (blue), screen and music (pink), past times (yellow), '
                   'words and arts (brown), nature and science (green), games and sports '
                   '(orange).\n'
                   'Levels: reach the centre of a small board in about the level\'s '
                   'target of questions to open the next of 25 levels.\n'
                   'Custom game: before you start, choose the number of players and where '
                   'a right answer wins a token: only on the corner squares, or on any '
                   'square, the centre too.\n'
                   'Statistics: the menu shows how many questions you answered, how many '
                   'were right and your best streak.\n'
                   'A game in progress is saved when you leave it from the pause menu.',
                   'Würfle und wähle ein Feld. Jede Farbe ist ein Thema. Bei richtiger '
                   'Antwort spielst du weiter; auf einem Eckfeld gewinnst du den Stein. '
                   'Mit allen sechs Steinen geh in die Mitte zur Schlussfrage.\n'
                   'Tasten: 2/8 bewegen, 5 wählt, rechte Softtaste zurück.\n'
                   'Themen: Orte (blau), Bildschirm und Musik (rosa), Vergangene Zeiten '
                   '(gelb), Wörter und Künste (braun), Natur und Wissenschaft (grün), Spiel '
                   'und Sport (orange).\n'
                   'Level: Erreiche die Mitte eines kleinen Bretts mit etwa so vielen Fragen '
                   'wie das Ziel, dann öffnet sich das nächste der 25 Level.\n'
                   'Eigenes Spiel: Wähle vor dem Start die Zahl der Spieler und wo eine '
                   'richtige Antwort einen Stein bringt: nur auf den Eckfeldern oder auf '
                   'jedem Feld, auch in der Mitte.\n'
                   'Statistik: Das Menü zeigt, wie viele Fragen du beantwortet hast, wie '
                   'viele richtig waren und deine beste Serie.\n'
                   'Ein laufendes Spiel wird gespeichert, wenn du es über das Pausenmenü '
                   'verlässt.',
                   'Tira el dado y elige una casilla. Cada color es un tema. Si aciertas, '
                   'vuelves a jugar; en una casilla de esquina ganas la ficha. Con las seis '
                   'fichas, ve al centro y responde la pregunta final.\n'
                   'Teclas: 2/8 mover, 5 elegir, tecla derecha volver.\n'
                   'Temas: lugares (azul), pantalla y música (rosa), otros tiempos '
                   '(amarillo), palabras y artes (marrón), naturaleza y ciencia (verde), '
                   'juegos y deportes (naranja).\n'
                   'Niveles: llega al centro de un tablero pequeño con unas tantas preguntas '
                   'como el objetivo para abrir el siguiente de los 25 niveles.\n'
                   'Partida a medida: antes de empezar, elige el número de jugadores y '
                   'dónde una respuesta correcta gana una ficha: solo en las casillas de '
                   'esquina o en toda casilla, también el centro.\n'
                   'Estadísticas: el menú muestra cuántas preguntas respondiste, cuántas '
                   'acertaste y tu mejor racha.\n'
                   'Una partida en curso se guarda al salir desde el menú de pausa.',
                   'Lance le dé et choisis une case. Chaque couleur est un thème. Bonne '
                   'réponse : tu rejoues ; sur une case d\'angle tu gagnes le jeton. Avec '
                   'les six jetons, va au centre pour la question finale.\n'
                   'Touches : 2/8 déplacer, 5 choisir, touche droite retour.\n'
                   'Thèmes : lieux (bleu), écran et musique (rose), temps passés (jaune), '
                   'mots et arts (brun), nature et sciences (vert), jeux et sports '
                   '(orange).\n'
                   'Niveaux : atteins le centre d\'un petit plateau en à peu près autant de '
                   'questions que l\'objectif pour ouvrir le suivant des 25 niveaux.\n'
                   'Partie sur mesure : avant de commencer, choisis le nombre de joueurs et '
                   'où une bonne réponse gagne un jeton : seulement sur les cases d\'angle, '
                   'ou sur toute case, le centre aussi.\n'
                   'Statistiques : le menu montre combien de questions tu as répondues, '
                   'combien étaient justes et ta meilleure série.\n'
                   'Une partie en cours est sauvegardée quand tu la quittes par le menu '
                   'pause.',
                   'Lancia il dado e scegli una casella. Ogni colore è un tema. Se rispondi '
                   'bene giochi ancora; su una casella d\'angolo vinci il gettone. Con tutti '
                   'e sei, vai al centro per la domanda finale.\n'
                   'Tasti: 2/8 muovi, 5 scegli, tasto destro indietro.\n'
                   'Temi: luoghi (blu), schermo e musica (rosa), tempi passati (giallo), '
                   'parole e arti (marrone), natura e scienza (verde), giochi e sport '
                   '(arancione).\n'
                   'Livelli: raggiungi il centro di un piccolo tabellone con circa tante '
                   'domande quante l\'obiettivo per aprire il successivo dei 25 livelli.\n'
                   'Partita su misura: prima di iniziare, scegli il numero di giocatori e '
                   'dove una risposta esatta vince un gettone: solo sulle caselle d\'angolo '
                   'o su ogni casella, anche il centro.\n'
                   'Statistiche: il menu mostra quante domande hai risposto, quante erano '
                   'esatte e la tua serie migliore.\n'
                   'Una partita in corso viene salvata quando la lasci dal menu di pausa.'),
    'about_text': T('A quiz board game for mobile phones.\nQuestions, texts and pictures '
                    'were made for this project.',
                    'Ein Quiz-Brettspiel für Mobiltelefone.\nFragen, Texte und Bilder '
                    'wurden für dieses Projekt gemacht.',
                    'Un juego de tablero de preguntas para móviles.\nPreguntas, textos e '
                    'imágenes hechos para este proyecto.',
                    'Un jeu de plateau de questions pour mobiles.\nQuestions, textes et '
                    'images faits pour ce projet.',
                    'Un gioco da tavolo a quiz per cellulari.\nDomande, testi e immagini '
                    'creati per questo progetto.'),
    'splash1': T('QUIZ', 'QUIZ', 'QUIZ', 'QUIZ', 'QUIZ'),
    'splash2': T('The board game of questions', 'Das Brettspiel der Fragen',
                 'El juego de tablero de preguntas', 'Le jeu de plateau des questions',
                 'Il gioco da tavolo delle domande'),
    'logo': T('Get ready!', 'Mach dich bereit!', '¡Prepárate!', 'Prépare-toi !', 'Preparati!'),
    'choice_title': T('More games', 'Mehr Spiele', 'Más juegos', 'Plus de jeux',
                      'Altri giochi'),
    'choice_text': T('The catalogue is not available now.', 'Der Katalog ist gerade nicht '
                     'verfügbar.', 'El catálogo no está disponible ahora.',
                     'Le catalogue n\'est pas disponible pour le moment.',
                     'Il catalogo non è disponibile ora.'),
    'choice_help': T('Press back to return.', 'Zurück mit der rechten Taste.',
                     'Pulsa volver para regresar.', 'Appuie sur retour pour revenir.',
                     'Premi indietro per tornare.'),
    'version': T('Version', 'Version', 'Versión', 'Version', 'Versione'),
    'buy': T('Get it', 'Holen', 'Obtener', 'Obtenir', 'Scarica'),
    'info': T('Info', 'Info', 'Info', 'Infos', 'Info'),
}

# ConfirmScreen texts: chunk 12 slot textId (see GameController.buildItem / buildStoreItem)
CONFIRM = {
    10: T('Exit the game?', 'Spiel beenden?', '¿Salir del juego?', 'Quitter le jeu ?',
          'Uscire dal gioco?'),
    11: T('Delete all saved games, statistics and settings?',
          'Alle Spielstände, Statistiken und Einstellungen löschen?',
          '¿Borrar partidas guardadas, estadísticas y ajustes?',
          'Effacer parties, statistiques et réglages ?',
          'Cancellare partite salvate, statistiche e impostazioni?'),
    12: T('Save the game and exit?', 'Spiel speichern und beenden?',
          '¿Guardar la partida y salir?', 'Sauvegarder la partie et quitter ?',
          'Salvare la partita e uscire?'),
    13: T('Save the game and go to the main menu?', 'Spiel speichern und zum Hauptmenü?',
          '¿Guardar la partida e ir al menú principal?',
          'Sauvegarder la partie et aller au menu principal ?',
          'Salvare la partita e andare al menu principale?'),
    14: T('A saved game was found. Continue it?', 'Es gibt ein gespeichertes Spiel. '
          'Fortsetzen?', 'Hay una partida guardada. ¿Continuarla?',
          'Une partie sauvegardée existe. La continuer ?',
          'C\'è una partita salvata. Continuarla?'),
    15: T('Close this message?', 'Diese Meldung schließen?', '¿Cerrar este mensaje?',
          'Fermer ce message ?', 'Chiudere questo messaggio?'),
    16: T('Restart this game from the beginning?', 'Dieses Spiel neu beginnen?',
          '¿Empezar esta partida de nuevo?', 'Recommencer cette partie ?',
          'Ricominciare questa partita?'),
    17: T('Go to the main menu? The game will not be saved.',
          'Zum Hauptmenü? Das Spiel wird nicht gespeichert.',
          '¿Ir al menú principal? La partida no se guardará.',
          'Aller au menu principal ? La partie ne sera pas sauvegardée.',
          'Andare al menu principale? La partita non sarà salvata.'),
    18: T('Exit without saving the game?', 'Beenden, ohne zu speichern?',
          '¿Salir sin guardar la partida?', 'Quitter sans sauvegarder ?',
          'Uscire senza salvare?'),
    22: T('This opens the web browser and may close the game. Go on?',
          'Dies öffnet den Browser und kann das Spiel schließen. Weiter?',
          'Se abrirá el navegador y el juego puede cerrarse. ¿Seguir?',
          'Le navigateur va s\'ouvrir et le jeu peut se fermer. Continuer ?',
          'Si aprirà il browser e il gioco potrebbe chiudersi. Continuare?'),
}


# ---------------------------------------------------------------------------------------------
# layout helpers

def label(x, y, w, text, style=NORMAL, align=1, h=LINE, wrap=True):
    return TextBox(x, y, w, h, text=text, style=style, align=align, wrap=wrap)


def title(text, y=36):
    return label(10, y, W - 20, text, style=HOVER)


def arrows(w, h, ah=16):
    """The arrow group of a list: child 0 previous (top), child 1 next (bottom); shown by
    ListView.relayout only when the items do not fit. The group itself is inactive, so that it
    lets taps through to the items under it."""
    aw = 48
    prev = Toggle((w - aw) // 2, -ah - 2, aw, ah, visible=False, on=True,
                  children=[Shape(0, 0, aw, ah, color=ARROW)])
    nxt = Toggle((w - aw) // 2, h + 2, aw, ah, visible=False, on=True,
                 children=[Shape(0, 0, aw, ah, color=ARROW)])
    return Group(0, 0, w, h, active=False, children=[prev, nxt])


def item(w, h, text, action, group=-1, style=NORMAL, extra=()):
    """One list entry: a toggle running `action`, child 0 its label."""
    return shared(Toggle(0, 0, w, h, on=True, group=group, state=action,
                         children=[label(0, (h - LINE) // 2, w, text, style)] + list(extra)))


def menu(x, y, w, entries, row=40, gap=6, plates=True, max_h=None, selected=-1):
    """A vertical ListView of (text, action) entries with button plates behind the items."""
    toggles = []
    kids = []
    for i, (text, action) in enumerate(entries):
        t = item(w, row, text, action)
        t.y = i * (row + gap)
        if plates:
            kids.append(Shape(0, t.y, w, row, color=PLATE))
        toggles.append(t)
    h = len(entries) * (row + gap) - gap
    if max_h is not None and h > max_h:
        h = max_h
    viewport = Group(0, 0, w, h, clip=True, children=kids + toggles)
    return shared(ListView(x, y, w, h, children=[viewport, arrows(w, h)], items=toggles,
                           selected=selected))


def screen(*children):
    return shared(Group(0, 0, W, H, children=list(children)))


def text_view(x, y, w, h, text, style=NORMAL):
    """TextView: child 0 viewport group holding the text box, child 1 the arrow group,
    content 0 the wrapped TextBox."""
    box = shared(TextBox(0, 0, w, h, text=text, style=style, align=0, wrap=True))
    viewport = Group(0, 0, w, h, clip=True, children=[box])
    return shared(TextView(x, y, w, h, children=[viewport, arrows(w, h)], contents=[box]))


def dialog_chunk(pack, n, head, entries, extra=None, list_y=None, row=40):
    """A DialogScreen chunk: slot 0 root (head sprites + list), slot 1 the list."""
    if list_y is None:
        list_y = H - 40 - len(entries) * (row + 6)
    lst = menu(30, list_y, W - 60, entries, row=row)
    root = screen(*(list(head) + [lst]))
    slots = {0: root, 1: lst}
    if extra:
        slots.update(extra)
    pack.chunk(n, slots)
    return root, lst


# ---------------------------------------------------------------------------------------------
# images (plain placeholder art)

def _logo_strip():
    """Chunk 5 slot 3: three 160x160 frames side by side (dim, flash, final logo)."""
    from PIL import Image as PImage, ImageDraw, ImageFont
    fw = 160
    img = PImage.new('RGBA', (fw * 3, fw), (0, 0, 0, 0))
    d = ImageDraw.Draw(img)
    try:
        font = ImageFont.truetype('/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf', 96)
    except OSError:
        font = ImageFont.load_default()
    looks = [((40, 60, 110, 255), (120, 140, 200, 255)),
             ((255, 255, 255, 255), (255, 230, 120, 255)),
             ((230, 120, 30, 255), (255, 255, 255, 255))]
    for i, (fill, ink) in enumerate(looks):
        x0 = i * fw
        d.ellipse((x0 + 8, 8, x0 + fw - 8, fw - 8), fill=fill)
        bb = d.textbbox((0, 0), '?', font=font)
        tw, th = bb[2] - bb[0], bb[3] - bb[1]
        d.text((x0 + (fw - tw) // 2 - bb[0], (fw - th) // 2 - bb[1]), '?', font=font,
               fill=ink)
    return Surface(Image.from_pil(img), [(i * fw, 0, fw, fw) for i in range(3)])


def _badge(rgb):
    return Image.solid(64, 64, rgb)


# ---------------------------------------------------------------------------------------------
# chunks

def define(pack):
    # chunk 0: start-up scene (GameController.applyMenuAttached: slot 0 = SceneNode attached to
    # the host under every screen; frame time 0 = still group, all children shown)
    pack.chunk(0, [SceneNode(0, 0, W, 640, frame_time=0, children=[
        Shape(0, 0, W, 640, color=0x0b2545),
        Shape(0, 0, W, 6, color=0xe0a030),
        Shape(0, 606, W, 6, color=0xe0a030),
        Shape(0, 96, W, 2, color=0x2d6cb5),
    ])])

    # chunk 2: more-games catalogue (PurchaseManager.loadCategories: slot 0 = comma list of
    # product ids, the same as in chunk 15; unused while MG_PRODUCTS is NULL)
    pack.chunk(2, [Text(','.join(MORE_GAMES))])

    # chunk 3: splash (TimedScreen 3000 ms; slot 0 root)
    pack.chunk(3, [screen(
        label(0, 220, W, TX['splash1'], style=HOVER),
        Shape(80, 260, 200, 3, color=0xe0a030),
        label(20, 280, W - 40, TX['splash2']),
    )])

    # chunk 5: logo (ScoreScreen 3000 ms; slot 3 = FrameSprite with 3 frames, switched at
    # 1450 and 1550 ms)
    logo = shared(FrameSprite((W - 160) // 2, 200, 160, 160, surface=art(pack, _logo_strip()), frame=0))
    pack.chunk(5, {0: screen(logo, label(0, 380, W, TX['logo'])), 1: None, 2: None, 3: logo})

    # chunk 6: language list (TextScreen: item i selects GameLogic.localeCodes[i]; the native
    # names are the same in every pack)
    names = ['Deutsch', 'English', 'Español', 'Français', 'Italiano']
    dialog_chunk(pack, 6, [title(TX['language'])],
                 [(Text(n), code) for n, code in zip(names, LANG_CODES)], list_y=150)

    # chunk 7: main menu (LevelScreen: MenuBase with the highlight box, so no plates; rows
    # without gaps because GameController.removeItem re-places the rows at index * height when
    # it takes the more-games entry (-42) out while the store is off; the reset -122 is in the
    # options only: its -123 closes two screens, the prompt and the one below it)
    lst = menu(30, 110, W - 60, [
        (TX['classic'], -1),
        (TX['duel'], -10),
        (TX['custom'], -4),
        (TX['options'], -30),
        (TX['language'], -28),
        (TX['stats'], -7),
        (TX['help'], -37),
        (TX['about'], -38),
        (TX['more'], -42),
        (TX['exit'], -39),
    ], row=42, gap=0, plates=False)
    pack.chunk(7, {0: screen(title(TX['main'], y=44), lst), 1: lst})

    # chunks 8 (about, -38, NoticeScreen) and 9 (help, -37, InfoScreen): text screens; slot 2
    # the TextView (up/down scroll it while it is longer than its view), chunk 8 slot 3 the
    # label NoticeScreen puts GameLogic.versionCheck() into
    about = text_view(24, 112, W - 48, 300, TX['about_text'])
    version = shared(label(24, 440, W - 48, Text('')))
    dialog_chunk(pack, 8, [title(TX['about']), about, label(24, 420, W - 48, TX['version'],
                                                            style=HOVER), version],
                 [(TX['back'], -79)], extra={2: about, 3: version})
    helptext = text_view(20, 112, W - 40, 320, TX['help_text'])
    dialog_chunk(pack, 9, [title(TX['help']), helptext], [(TX['back'], -79)],
                 extra={2: helptext})

    # chunk 10: in-game menu (DialogScreen type 16, command -36)
    dialog_chunk(pack, 10, [title(TX['pause'], y=60)], [
        (TX['continue'], -79),
        (TX['restart'], -8),
        (TX['savequit'], -40),
        (TX['quit'], -20),
        (TX['saveexit'], -13),
        (TX['exit'], -21),
    ], list_y=150)

    # chunk 11: choice (ChoiceScreen: texts 12 (title), 13 (text), 6 (help) go into the first
    # three text sprites in slot order: slots 2, 3, 4)
    c_title = shared(label(10, 40, W - 20, Text(''), style=HOVER))
    c_text = shared(label(24, 120, W - 48, Text('')))
    c_help = shared(label(24, 420, W - 48, Text('')))
    dialog_chunk(pack, 11, [c_title, c_text, c_help], [(TX['back'], -79)], extra={
        2: c_title, 3: c_text, 4: c_help,
        6: TX['choice_help'], 12: TX['choice_title'], 13: TX['choice_text']})

    # chunk 12: confirm dialogs (ConfirmScreen: text slot textId into the first text sprite
    # (slot 2); list item 0 = yes, item 1 = no)
    q = shared(label(24, 200, W - 48, Text('')))
    extra = {2: q}
    extra.update(CONFIRM)
    dialog_chunk(pack, 12, [q], [(TX['yes'], 0), (TX['no'], 0)], extra=extra, list_y=360)

    # chunk 13: options (DialogScreen type 7)
    dialog_chunk(pack, 13, [title(TX['options'], y=56)], [
        (TX['sound_on'], -69),
        (TX['sound_off'], -70),
        (TX['vib_on'], -76),
        (TX['vib_off'], -77),
        (TX['language'], -28),
        (TX['reset'], -122),
        (TX['ok'], -79),
    ], list_y=130)

    # chunk 14: sound prompt (SoundScreen: the item's action, then -79)
    dialog_chunk(pack, 14, [title(TX['sound'], y=150), label(20, 210, W - 40, TX['sound_q'])],
                 [(TX['yes'], -69), (TX['no'], -70)], list_y=300)

    # chunk 23: statistics (DetailScreen type 13, command -7): captions, and the value boxes that
    # DetailScreen.refresh fills: 2 + i category i (right / answered), 8 answered, 9 right,
    # 10 rate, 11 best streak, 12 best category, 13 weakest category
    from chunks_game import CATEGORY_NAMES
    rows = [Text(t) for t in CATEGORY_NAMES[:6]] + [TX[k] for k in STATS_ROWS]
    head, values = [title(TX['stats'])], {}
    for i, caption in enumerate(rows):
        y = 130 + i * 26 + (16 if i >= 6 else 0)
        values[2 + i] = shared(label(150 if i >= 10 else 200, y, 186 if i >= 10 else 136,
                                     Text('-'), align=2, wrap=False))
        head += [label(24, y, 180, caption, align=0, wrap=False), values[2 + i]]
    dialog_chunk(pack, 23, head, [(TX['back'], -79)], extra=values)

    # chunk 24: game set-up (MenuScreen: slot 1 menu list of rows; slot 4 = the token option
    # list (actor.level = its selection; Grid.isRoundOpen: 0 wins tokens on the corner squares
    # only, any other value on every square but the roll-again ones), slot 5 = the player option
    # list (selection + 2 players))
    define_setup(pack)

    # chunks 26 / 28: mode screens (-16 for actor kind 0 / other kinds)
    dialog_chunk(pack, 26, [title(TX['classic']), text_view(24, 112, W - 48, 300,
                                                            TX['mode1_text'])], [
        (TX['start'], -84),
        (TX['custom'], -5),
        (TX['back'], -79),
    ])
    dialog_chunk(pack, 28, [title(TX['duel']), text_view(24, 112, W - 48, 300,
                                                         TX['mode2_text'])], [
        (TX['start'], -84),
        (TX['back'], -79),
    ])

    # chunk 15: more-games list (LevelScreen2)
    define_more_games(pack)


def option_list(texts, w=120, h=LINE + 8):
    """Horizontal option list of a set-up row (GameController.layoutScrollList /
    layoutMenuList place it): items side by side, arrows left and right."""
    toggles = []
    for i, t in enumerate(texts):
        tg = item(w, h, t, 0)
        tg.x = i * w
        toggles.append(tg)
    viewport = Group(0, 0, w, h, clip=True, children=toggles)
    prev = Toggle(0, 0, 24, h, on=True, children=[Shape(0, 4, 24, h - 8, color=ARROW)])
    nxt = Toggle(w + 30, 0, 24, h, on=True, children=[Shape(0, 4, 24, h - 8, color=ARROW)])
    arr = Group(0, 0, w + 54, h, active=False, children=[prev, nxt])
    return shared(ListView(0, 0, w + 54, h, children=[viewport, arr], items=toggles,
                           cyclic=False, selected=-1))


def define_setup(pack):
    w = W - 40
    levels = option_list([TX['corners'], TX['any_square']])
    players = option_list([Text('2'), Text('3'), Text('4')])
    rows = []
    for text, opts in ((TX['tokens'], levels), (TX['players'], players)):
        rows.append(shared(Toggle(0, 0, w, 52, on=True, group=-12, state=0, children=[
            label(0, 14, 140, text, align=0), opts])))
    rows.append(item(w, 52, TX['start'], -16))
    rows.append(item(w, 52, TX['back'], -79))
    for i, r in enumerate(rows):
        r.y = i * 52
    h = len(rows) * 52 + 1
    viewport = Group(0, 0, w, h, clip=True, children=rows)
    lst = shared(ListView(20, 140, w, 400, children=[viewport, arrows(w, 400)], items=rows,
                          selected=-1))
    root = screen(title(TX['setup'], y=56), lst)
    pack.chunk(24, {0: root, 1: lst, 4: levels, 5: players})


def define_more_games(pack):
    """Chunk 15 (LevelScreen2, MenuBase type 18): slot 1 the product list (item child 0 =
    Picture), slot 4 the list of action buttons, 5/6 the buy and info buttons (inserted into
    list 4 when the store allows them), 7 caption TextBox, 8 the group whose children scroll in
    the marquee panel, 9 info TextBox, 10 count (<= 4), 11+i sku, 15+i tag, 19+i rating,
    23+i description, 28+i Picture, 32..36 the badge images (default, fr, de, it, es)."""
    n = len(MORE_GAMES)
    rh = 72
    prods = []
    for i in range(n):
        # state -61: fire on a product runs the selected entry of the button list (slot 4); a row
        # is only its picture (LevelScreen2.refresh puts the listed products' pictures into the
        # rows in MG_PRODUCTS order; caption 7 and info 9 name the selected one)
        t = shared(Toggle(0, i * rh, 320, rh, on=True, group=0, state=-61, children=[
            Picture(4, 4, 64, 64, image=_badge((60 + 40 * i, 90, 160)))]))
        prods.append(t)
    viewport = Group(0, 0, 320, n * rh, clip=True, children=prods)
    plist = shared(ListView(20, 104, 320, n * rh, children=[viewport, arrows(320, n * rh)],
                            items=prods, selected=-1))
    buy = shared(item(200, 36, TX['buy'], 0))
    info = shared(item(200, 36, TX['info'], 0))
    info.y = 36
    bview = Group(0, 0, 200, 80, clip=True, children=[buy, info])
    blist = shared(ListView(80, 510, 200, 80, children=[bview, arrows(200, 80)],
                            items=[buy, info], selected=-1))
    caption = shared(label(20, 400, W - 40, Text(''), style=HOVER))
    holder = shared(Group(20, 424, W - 40, 24, children=[label(0, 0, W - 40, Text(''))]))
    infobox = shared(label(20, 450, W - 40, Text('')))
    pics = [shared(Picture(0, 0, 64, 64, image=_badge((200, 60 + 40 * i, 60)))) for i in range(n)]
    root = screen(title(TX['more']), plist, caption, holder, infobox, blist)
    slots = {0: root, 1: plist, 4: blist, 5: buy, 6: info, 7: caption, 8: holder, 9: infobox,
             10: Int(n)}
    for i in range(n):
        slots[11 + i] = Text(MORE_GAMES[i])
        slots[15 + i] = T('Game %d' % (i + 1), 'Spiel %d' % (i + 1), 'Juego %d' % (i + 1),
                          'Jeu %d' % (i + 1), 'Gioco %d' % (i + 1))
        slots[19 + i] = Text('*' * (3 + i % 3))
        slots[23 + i] = T('Another quiz game.', 'Noch ein Quizspiel.', 'Otro juego de '
                          'preguntas.', 'Un autre jeu de questions.', 'Un altro gioco a quiz.')
        slots[28 + i] = pics[i]
    for j, rgb in enumerate([(200, 40, 40), (40, 40, 200), (40, 40, 40), (40, 160, 40),
                             (220, 180, 0)]):
        slots[32 + j] = _badge(rgb)
    pack.chunk(15, slots)
