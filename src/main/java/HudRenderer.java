import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the menu screen, the loading screens and every text of the game, from one text table per
 * language. PoolCanvas keeps the game's state in static fields, so the HUD reads and sets them
 * through the class.
 */
class HudRenderer {

  /**
   * Frames in which drawHudFrame repaints the whole menu screen. PoolCanvas sets it when the
   * canvas is shown again; since every menu frame is drawn whole, it only counts down.
   */
  public int redrawFrames;
  /**
   * Bit 0x2 hides the aim guide and bit 0x4 turns the shot hint off.
   */
  public int hudFlags;
  /**
   * 0 English, 1 French, 2 German, 3 Italian, 4 Spanish, the order of PoolCanvas's suffixes.
   */
  public int languageIndex;
  /**
   * [0] is the height of the soft-key bar and [1] the height of a message line.
   */
  public int[] textHeights = new int[2];

  // Text ids. 0..24, 41, 48 and 49 are fixed by PoolCanvas; the others are the menu's own.
  private static final int TEXT_LOADING = 25;
  private static final int TEXT_SELECT = 26;
  private static final int TEXT_BACK = 27;
  private static final int TEXT_MAIN_ITEMS = 28;
  private static final int TEXT_GAMES = 34;
  private static final int TEXT_LEVELS = 37;
  private static final int TEXT_CHALLENGES = 31;
  private static final int TEXT_OPTIONS = 32;
  private static final int TEXT_CHOOSE_GAME = 40;
  private static final int TEXT_DIFFICULTY = 42;
  private static final int TEXT_CHALLENGE = 43;
  private static final int TEXT_ON = 51;
  private static final int TEXT_OFF = 52;
  private static final int TEXT_LANGUAGE_NAME = 53;
  private static final int TEXT_TABLE_COLORS = 54;
  private static final int TEXT_GAME_MENU_ITEMS = 58;
  private static final int TEXT_SETTINGS = 59;
  private static final int TEXT_MAIN_MENU = 65;
  private static final int TEXT_STATS = 66;
  private static final int TEXT_OBJECTIVE = 72;
  private static final int TEXT_BEST = 73;
  private static final int TEXT_PRESS_START = 74;
  private static final int TEXT_PRESS_BACK = 75;
  private static final int TEXT_PASSED = 76;
  private static final int TEXT_SPIN_PROMPT = 77;
  private static final int TEXT_POWER_PROMPT = 78;

  // Menu pages and their item counts.
  private static final int PAGE_MAIN = 0;
  private static final int PAGE_GAME = 1;
  private static final int PAGE_DIFFICULTY = 2;
  private static final int PAGE_CHALLENGES = 3;
  private static final int PAGE_OPTIONS = 4;
  private static final int[] PAGE_ITEMS = {6, 3, 3, 21, 5};
  private static final int[] PAGE_TITLES = {TEXT_MAIN_MENU, TEXT_CHOOSE_GAME, TEXT_DIFFICULTY, TEXT_CHALLENGES, TEXT_OPTIONS};
  // The first item text of the main, game and difficulty pages.
  private static final int[] PAGE_FIRST_TEXTS = {TEXT_MAIN_ITEMS, TEXT_GAMES, TEXT_LEVELS};

  // Settings, by the text id of their label.
  private static final int SETTING_SOUND = 44;
  private static final int SETTING_LANGUAGE = 45;
  private static final int SETTING_TABLE = 46;
  private static final int SETTING_AIM = 47;
  private static final int SETTING_HINT = 50;
  private static final int[] MENU_SETTINGS = {SETTING_SOUND, SETTING_LANGUAGE, SETTING_TABLE, SETTING_AIM, SETTING_HINT};
  // The game's settings screen puts them at cursor 0, 2, 4 and 6.
  private static final int[] GAME_SETTINGS = {SETTING_SOUND, SETTING_AIM, SETTING_HINT, SETTING_LANGUAGE};

  private static final int MENU_COLOR = 0x004030;
  private static final int TITLE_COLOR = 0xFFD040;
  private static final int LOCKED_COLOR = 0x808080;

  private static final String[][] TEXTS = {
    { // English
      "Foul!", "Player 1 wins!", "Player 2 wins!", "Player 1", "Player 2", "to break", "Statistics",
      "Illegal break!", "Choose your group", "Stripes", "Solids",
      "Player 1: the other player broke illegally", "Player 2: the other player broke illegally",
      "Play the table as it lies", "Re-rack and break", "Re-rack, the other player breaks",
      "Player 1: push out?", "Player 2: push out?", "Yes", "No",
      "The other player pushed out. Hand the shot back?", "The computer hands the shot back",
      "Suggested shot", "Reds", "Yellows",
      // 25
      "Loading...", "Select", "Back", "Play the computer", "Two players", "Practice", "Challenges",
      "Options", "Quit", "UK eight-ball", "US eight-ball", "Nine-ball", "Easy", "Medium", "Hard",
      "Choose a game", "Challenge failed", "Difficulty", "Challenge", "Sound", "Language",
      "Table colour", "Aim guide", "You win!", "The computer wins", "Shot hint", "On", "Off",
      "English", "Green", "Blue", "Purple", "Red",
      // 58
      "Continue", "Settings", "Restart", "Objective", "Replay", "Quit game", "Retry", "Main menu",
      "Shots", "Potting shots", "Success %", "Balls potted", "Fouls", "Best run",
      "Pot the balls of your group, then the black, within the shots shown at the top right.",
      "Best:", "Press 5 to start", "Press 5 to go back", "Challenge passed!",
      "Set the spin, then press 5", "Press 5 to charge, again to shoot"
    },
    { // French
      "Faute !", "Le joueur 1 gagne !", "Le joueur 2 gagne !", "Joueur 1", "Joueur 2", "\u00e0 la casse",
      "Statistiques", "Casse irr\u00e9guli\u00e8re !", "Choisissez votre groupe", "Ray\u00e9es", "Pleines",
      "Joueur 1 : casse irr\u00e9guli\u00e8re de l'adversaire",
      "Joueur 2 : casse irr\u00e9guli\u00e8re de l'adversaire",
      "Jouer la table en l'\u00e9tat", "Replacer et casser", "Replacer, l'adversaire casse",
      "Joueur 1 : push out ?", "Joueur 2 : push out ?", "Oui", "Non",
      "L'adversaire a fait un push out. Lui rendre le coup ?", "L'ordinateur vous rend le coup",
      "Coup conseill\u00e9", "Rouges", "Jaunes",
      // 25
      "Chargement...", "Choisir", "Retour", "Contre l'ordinateur", "Deux joueurs",
      "Entra\u00eenement", "D\u00e9fis", "Options", "Quitter", "Billard 8 (UK)", "Billard 8 (US)",
      "Billard 9", "Facile", "Moyen", "Difficile", "Choisissez un jeu", "D\u00e9fi \u00e9chou\u00e9",
      "Difficult\u00e9", "D\u00e9fi", "Son", "Langue", "Couleur du tapis", "Ligne de vis\u00e9e",
      "Vous gagnez !", "L'ordinateur gagne", "Aide au tir", "Oui", "Non", "Fran\u00e7ais", "Vert",
      "Bleu", "Violet", "Rouge",
      // 58
      "Continuer", "R\u00e9glages", "Recommencer", "Objectif", "Revoir", "Quitter la partie",
      "R\u00e9essayer", "Menu principal", "Coups", "Coups gagnants", "R\u00e9ussite %",
      "Billes empoch\u00e9es", "Fautes", "Meilleure s\u00e9rie",
      "Empochez les billes de votre groupe, puis la noire, avec les coups indiqu\u00e9s en haut \u00e0 droite.",
      "Record :", "Appuyez sur 5 pour commencer", "Appuyez sur 5 pour revenir",
      "D\u00e9fi r\u00e9ussi !", "R\u00e9glez l'effet, puis 5", "5 pour doser, 5 pour tirer"
    },
    { // German
      "Foul!", "Spieler 1 gewinnt!", "Spieler 2 gewinnt!", "Spieler 1", "Spieler 2", "st\u00f6\u00dft an",
      "Statistik", "Ung\u00fcltiger Ansto\u00df!", "W\u00e4hle deine Gruppe", "Halbe", "Volle",
      "Spieler 1: ung\u00fcltiger Ansto\u00df des Gegners",
      "Spieler 2: ung\u00fcltiger Ansto\u00df des Gegners",
      "Weiterspielen, wie es liegt", "Neu aufbauen und ansto\u00dfen", "Neu aufbauen, Gegner st\u00f6\u00dft an",
      "Spieler 1: Push-out?", "Spieler 2: Push-out?", "Ja", "Nein",
      "Der Gegner hat einen Push-out gespielt. Sto\u00df zur\u00fcckgeben?",
      "Der Computer gibt den Sto\u00df zur\u00fcck", "Vorgeschlagener Sto\u00df", "Rote", "Gelbe",
      // 25
      "L\u00e4dt...", "W\u00e4hlen", "Zur\u00fcck", "Gegen den Computer", "Zwei Spieler", "Training",
      "Herausforderungen", "Optionen", "Beenden", "8-Ball (UK)", "8-Ball (US)", "9-Ball", "Leicht",
      "Mittel", "Schwer", "Spiel w\u00e4hlen", "Herausforderung verloren", "Schwierigkeit",
      "Herausforderung", "Ton", "Sprache", "Tischfarbe", "Ziellinie", "Du gewinnst!",
      "Der Computer gewinnt", "Sto\u00dfhilfe", "An", "Aus", "Deutsch", "Gr\u00fcn", "Blau", "Lila", "Rot",
      // 58
      "Weiter", "Einstellungen", "Neu starten", "Ziel", "Wiederholung", "Spiel beenden", "Nochmal",
      "Hauptmen\u00fc", "St\u00f6\u00dfe", "Erfolgreiche St\u00f6\u00dfe", "Erfolg %", "Versenkte Kugeln",
      "Fouls", "Beste Serie",
      "Versenke die Kugeln deiner Gruppe, dann die Schwarze, mit den St\u00f6\u00dfen oben rechts.",
      "Bestwert:", "Dr\u00fccke 5 zum Starten", "Dr\u00fccke 5 f\u00fcr zur\u00fcck", "Herausforderung geschafft!",
      "Effet w\u00e4hlen, dann 5", "5 zum Aufladen, 5 zum Sto\u00dfen"
    },
    { // Italian
      "Fallo!", "Vince il giocatore 1!", "Vince il giocatore 2!", "Giocatore 1", "Giocatore 2",
      "spacca", "Statistiche", "Spaccata irregolare!", "Scegli il tuo gruppo", "Rigate", "Piene",
      "Giocatore 1: spaccata irregolare dell'avversario",
      "Giocatore 2: spaccata irregolare dell'avversario",
      "Gioca il tavolo cos\u00ec com'\u00e8", "Rimetti le bilie e spacca",
      "Rimetti le bilie, spacca l'avversario", "Giocatore 1: push out?", "Giocatore 2: push out?",
      "S\u00ec", "No", "L'avversario ha fatto push out. Restituire il colpo?",
      "Il computer ti restituisce il colpo", "Colpo consigliato", "Rosse", "Gialle",
      // 25
      "Caricamento...", "Scegli", "Indietro", "Contro il computer", "Due giocatori", "Allenamento",
      "Sfide", "Opzioni", "Esci", "Palla 8 (UK)", "Palla 8 (US)", "Palla 9", "Facile", "Medio",
      "Difficile", "Scegli un gioco", "Sfida fallita", "Difficolt\u00e0", "Sfida", "Suono", "Lingua",
      "Colore del tavolo", "Linea di mira", "Hai vinto!", "Vince il computer", "Suggerimento",
      "S\u00ec", "No", "Italiano", "Verde", "Blu", "Viola", "Rosso",
      // 58
      "Continua", "Impostazioni", "Ricomincia", "Obiettivo", "Replay", "Abbandona", "Riprova",
      "Menu principale", "Colpi", "Colpi a segno", "Successo %", "Bilie imbucate", "Falli",
      "Serie migliore",
      "Imbuca le bilie del tuo gruppo, poi la nera, entro i colpi indicati in alto a destra.",
      "Record:", "Premi 5 per iniziare", "Premi 5 per tornare", "Sfida superata!",
      "Scegli l'effetto, poi 5", "5 per caricare, 5 per tirare"
    },
    { // Spanish
      "\u00a1Falta!", "\u00a1Gana el jugador 1!", "\u00a1Gana el jugador 2!", "Jugador 1", "Jugador 2",
      "saca", "Estad\u00edsticas", "\u00a1Saque ilegal!", "Elige tu grupo", "Rayadas", "Lisas",
      "Jugador 1: saque ilegal del rival", "Jugador 2: saque ilegal del rival",
      "Jugar la mesa como est\u00e1", "Recolocar y sacar", "Recolocar, saca el rival",
      "Jugador 1: \u00bfpush out?", "Jugador 2: \u00bfpush out?", "S\u00ed", "No",
      "El rival hizo push out. \u00bfDevolverle el tiro?", "El ordenador te devuelve el tiro",
      "Tiro sugerido", "Rojas", "Amarillas",
      // 25
      "Cargando...", "Elegir", "Atr\u00e1s", "Contra el ordenador", "Dos jugadores", "Pr\u00e1ctica",
      "Desaf\u00edos", "Opciones", "Salir", "Bola 8 (UK)", "Bola 8 (US)", "Bola 9", "F\u00e1cil",
      "Normal", "Dif\u00edcil", "Elige un juego", "Desaf\u00edo fallido", "Dificultad", "Desaf\u00edo",
      "Sonido", "Idioma", "Color de la mesa", "L\u00ednea de tiro", "\u00a1Has ganado!",
      "Gana el ordenador", "Ayuda de tiro", "S\u00ed", "No", "Espa\u00f1ol", "Verde", "Azul", "Morado",
      "Rojo",
      // 58
      "Continuar", "Ajustes", "Reiniciar", "Objetivo", "Repetici\u00f3n", "Abandonar", "Reintentar",
      "Men\u00fa principal", "Tiros", "Tiros con bola", "Acierto %", "Bolas metidas", "Faltas",
      "Mejor serie",
      "Mete las bolas de tu grupo y luego la negra, con los tiros indicados arriba a la derecha.",
      "R\u00e9cord:", "Pulsa 5 para empezar", "Pulsa 5 para volver", "\u00a1Desaf\u00edo superado!",
      "Elige el efecto y pulsa 5", "5 para cargar, 5 para tirar"
    }
  };

  private Font font;
  private Font smallFont;
  private String[] texts;
  private int page;
  private int cursor;
  private int scroll;
  /**
   * The menu page and cursor from which the last game was started, and the game mode that the
   * game page was entered for.
   */
  private int startPage;
  private int startCursor;
  private int chosenMode;
  /**
   * The highest challenge level index that is open.
   */
  private int highestLevel;
  private String[] levelLines = new String[16];
  private int levelLineCount;
  /**
   * Counts the frames of the blinking prompts.
   */
  private int promptFrames;
  private String[] lineBuffer = new String[16];
  private String[] entryBuffer = new String[21];

  public HudRenderer(PoolCanvas canvas) {
  }

  /**
   * Prepares one stage of what the menu needs. By stage 8 the menu shows the page that set names:
   * 2 the first page, 5 the page the last game was started from, 11 the same with the next
   * challenge level selected.
   */
  public void loadSprite(int stage, int set) {
    // Stages must run in order. Stage 1 reads the font that stage 0 gets, and stage 2 reads
    // languageIndex, so the language must be set before stage 2.
    switch (stage) {
    case 0:
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      break;
    case 1:
      // The soft-key bar is 2 pixels taller than a line. drawHudOverlay adds one more pixel.
      textHeights[0] = font.getHeight() + 2;
      textHeights[1] = font.getHeight();
      break;
    case 2:
      texts = TEXTS[languageIndex];
      break;
    case 8:
      if (set == 2) {
        page = PAGE_MAIN;
        cursor = 0;
      } else {
        page = startPage;
        cursor = startCursor;
        if ((set == 11) && (page == PAGE_CHALLENGES)) {
          // This selects the level after the one just played and stops at index 20, the last of
          // the 21 levels. Playing index 0 gives cursor 1. Whether that level is open is left to
          // select().
          cursor = Math.min(PoolCanvas.levelIndex + 1, 20);
        }
      }
      scroll = 0;
      break;
    }
  }

  /**
   * Drops what the menu prepared, so that the next loadSprite run starts clean.
   */
  public void resetHud() {
    // startPage, startCursor, chosenMode and highestLevel are kept, so that stage 8 can return to
    // where the last game started.
    page = PAGE_MAIN;
    cursor = 0;
    scroll = 0;
    levelLineCount = 0;
    promptFrames = 0;
  }

  /**
   * After this, texts and the fonts are null, so loadSprite stages 0 to 2 must run again before
   * anything is drawn.
   */
  public void releaseResources() {
    resetHud();
    font = null;
    smallFont = null;
    texts = null;
  }

  /**
   * For a challenge, opens the level after the one just played.
   */
  public void recordWin() {
    // Only a one-player game raises the open level, and only up to index 20. A replayed lower
    // level never lowers it.
    if ((PoolCanvas.playerCount == 1) && (PoolCanvas.levelIndex + 1 > highestLevel) && (PoolCanvas.levelIndex < 20)) {
      highestLevel = PoolCanvas.levelIndex + 1;
    }
  }

  /**
   * Draws the whole menu screen and acts on the key bits, which PoolCanvas hands over once.
   */
  public void drawHudFrame(Graphics g, int keyState) {
    // Counts down only and stops at 0.
    if (redrawFrames > 0) {
      redrawFrames--;
    }
    // Keys are acted on before drawing, so this frame already shows their result.
    if (keyState != 0) {
      trackSequences(keyState);
      menuKey(keyState);
    }
    // Every draw here assumes the 208 by 208 screen.
    g.setClip(0, 0, 208, 208);
    g.setColor(MENU_COLOR);
    g.fillRect(0, 0, 208, 208);
    int count = PAGE_ITEMS[page];
    int first = 0;
    int enabled = count;
    if (page == PAGE_CHALLENGES) {
      // The levels are listed in a window that follows the cursor; the closed ones are grey.
      int visible = (197 - textHeights[0]) / textHeights[1] - 1;
      // This keeps the cursor inside the window. With 10 visible and the cursor at 12, scroll
      // becomes 3 and levels 3 to 12 are shown.
      if (cursor < scroll) {
        scroll = cursor;
      }
      if (cursor >= scroll + visible) {
        scroll = cursor - visible + 1;
      }
      first = scroll;
      count = visible;
      if (!PoolCanvas.unlocked[0]) {
        // This is counted from the window's first entry. With highestLevel 4 and scroll 3, the
        // first two entries are open. A negative value greys them all.
        enabled = highestLevel + 1 - first;
      }
    }
    for (int i = 0; i < count; i++) {
      if (page == PAGE_OPTIONS) {
        // Built every frame, so a change of language or value shows at once.
        entryBuffer[i] = texts[MENU_SETTINGS[i]] + ": " + settingValue(MENU_SETTINGS[i]);
      } else if (page == PAGE_CHALLENGES) {
        entryBuffer[i] = challengeName(first + i);
      } else {
        entryBuffer[i] = texts[PAGE_FIRST_TEXTS[page] + i];
      }
    }
    // The cursor is passed relative to the window.
    drawList(g, texts[PAGE_TITLES[page]], entryBuffer, count, cursor - first, enabled, MENU_COLOR);
    drawHudOverlay(g);
  }

  private void menuKey(int key) {
    int count = PAGE_ITEMS[page];
    // Bit 0x4 moves up and bit 0x8 moves down. The cursor does not wrap at either end.
    if (((key & 4) != 0) && (cursor > 0)) {
      cursor--;
    }
    if (((key & 8) != 0) && (cursor < count - 1)) {
      cursor++;
    }
    // Left and right change a setting only on the options page. Bit 0x1 steps back.
    if ((page == PAGE_OPTIONS) && ((key & 3) != 0)) {
      changeSetting(MENU_SETTINGS[cursor], (key & 1) != 0 ? -1 : 1);
    }
    // Back puts the cursor on the main item that led here. Practice is mode 3 but item 2. The
    // challenges and options pages have the same numbers as their main items. Back on the main
    // page does nothing.
    if ((key & 0x20) != 0) {
      SoundPlayer.queueAmr(2, false);
      if ((page == PAGE_GAME) || (page == PAGE_CHALLENGES) || (page == PAGE_OPTIONS)) {
        cursor = (page == PAGE_GAME) ? (chosenMode == 3 ? 2 : chosenMode) : page;
        page = PAGE_MAIN;
      } else if (page == PAGE_DIFFICULTY) {
        page = PAGE_GAME;
        cursor = PoolCanvas.matchType;
      }
    }
    // Back is handled first, so a key state holding both back and select selects on the page that
    // back led to.
    if ((key & 0x50) != 0) {
      SoundPlayer.queueAmr(2, false);
      select();
    }
  }

  private void select() {
    switch (page) {
    case PAGE_MAIN:
      if (cursor < 3) {
        // Play the computer, two players and practice are game modes 0, 1 and 3.
        chosenMode = (cursor == 2) ? 3 : cursor;
        page = PAGE_GAME;
        cursor = 0;
      } else if (cursor == 3) {
        page = PAGE_CHALLENGES;
        cursor = 0;
      } else if (cursor == 4) {
        page = PAGE_OPTIONS;
        cursor = 0;
      } else {
        // The last item, Quit.
        PoolCanvas.setScreen(7);
      }
      break;
    case PAGE_GAME:
      // TEXT_GAMES + matchType names the game elsewhere, so matchType stays 0 to 2.
      PoolCanvas.matchType = cursor;
      if (chosenMode == 0) {
        page = PAGE_DIFFICULTY;
        cursor = 0;
      } else {
        startGame(chosenMode, 2);
      }
      break;
    case PAGE_DIFFICULTY:
      // One row per game type and difficulty. For US eight-ball, hard, that is row 1 * 3 + 2 = 5.
      // Nine values are copied.
      System.arraycopy(PoolCanvas.levelSettings[PoolCanvas.matchType * 3 + cursor], 0, PoolCanvas.levelParams, 0, 9);
      startGame(0, 2);
      break;
    case PAGE_CHALLENGES:
      // A closed level ignores select unless unlocked[0] is set.
      if ((cursor <= highestLevel) || PoolCanvas.unlocked[0]) {
        PoolCanvas.levelIndex = cursor;
        // One player marks a challenge for recordWin, drawMenuItems and drawScores.
        startGame(0, 1);
      }
      break;
    default:
      changeSetting(MENU_SETTINGS[cursor], 1);
    }
  }

  private void startGame(int gameMode, int playerCount) {
    PoolCanvas.gameMode = gameMode;
    PoolCanvas.playerCount = playerCount;
    // loadSprite stage 8 returns to this page and cursor.
    startPage = page;
    startCursor = cursor;
    PoolCanvas.returnScreen = 4;
    PoolCanvas.setScreen(3);
  }

  /**
   * Moves each key sequence of PoolCanvas.keySequences on, or starts it again; a finished sequence
   * sets its unlocked flag.
   */
  private void trackSequences(int key) {
    // Each sequence must end in -1, and unlocked needs a flag for each sequence. The whole key
    // state is compared, so only a lone key matches a step.
    for (int i = 0; i < PoolCanvas.keySequences.length; i++) {
      byte[] sequence = PoolCanvas.keySequences[i];
      if (sequence[PoolCanvas.sequenceProgress[i]] == key) {
        PoolCanvas.sequenceProgress[i]++;
      } else {
        // A key that breaks a sequence can still be its first step.
        PoolCanvas.sequenceProgress[i] = (byte)(sequence[0] == key ? 1 : 0);
      }
      // The flag stays set; only the progress starts again.
      if (sequence[PoolCanvas.sequenceProgress[i]] == -1) {
        PoolCanvas.unlocked[i] = true;
        PoolCanvas.sequenceProgress[i] = 0;
      }
    }
  }

  /**
   * Changes a setting one step in direction (-1 or 1).
   */
  private void changeSetting(int setting, int direction) {
    switch (setting) {
    case SETTING_SOUND:
      // Sound, aim guide and shot hint toggle whichever way is pressed.
      SoundPlayer.setSoundEnabled(!SoundPlayer.isSoundEnabled());
      break;
    case SETTING_LANGUAGE:
      // Adding 5 keeps the sum positive when stepping back: 0 + 5 - 1 gives 4.
      languageIndex = (languageIndex + 5 + direction) % 5;
      texts = TEXTS[languageIndex];
      break;
    case SETTING_TABLE:
      // There are four table colours, texts 54 to 57. Stepping back from 0 gives 3.
      PoolCanvas.tableVariant = (PoolCanvas.tableVariant + 4 + direction) % 4;
      break;
    case SETTING_AIM:
      hudFlags ^= 2;
      break;
    // This catches SETTING_HINT and any other id.
    default:
      hudFlags ^= 4;
    }
  }

  private String settingValue(int setting) {
    switch (setting) {
    case SETTING_SOUND:
      return texts[SoundPlayer.isSoundEnabled() ? TEXT_ON : TEXT_OFF];
    case SETTING_LANGUAGE:
      return texts[TEXT_LANGUAGE_NAME];
    case SETTING_TABLE:
      return texts[TEXT_TABLE_COLORS + PoolCanvas.tableVariant];
    case SETTING_AIM:
      // A set bit means off.
      return texts[(hudFlags & 2) == 0 ? TEXT_ON : TEXT_OFF];
    default:
      return texts[(hudFlags & 4) == 0 ? TEXT_ON : TEXT_OFF];
    }
  }

  /**
   * The loading screen: a frame, the loading text and a bar filled stage / 12.
   */
  public void drawLoadingFrame(Graphics g, int stage) {
    g.setClip(0, 0, 208, 208);
    g.setColor(0xFFFFFF);
    g.drawRect(24, 76, 159, 55);
    g.setFont(font);
    g.drawString(texts[TEXT_LOADING], 104, 84, Graphics.TOP | Graphics.HCENTER);
    g.drawRect(34, 112, 139, 9);
    if (stage > 0) {
      // At stage 12 the bar is 136 pixels wide; later stages are held at 12. Stage 3 gives 136 * 3
      // / 12 = 34. Multiplying first keeps the precision.
      g.fillRect(36, 114, 136 * (stage > 12 ? 12 : stage) / 12, 6);
    }
  }

  /**
   * Draws the text of id centred on x with its top at y, in a box of the felt colour.
   */
  public void drawMessage(Graphics g, int id, int x, int y) {
    // The box is kept on the screen: the lines are no wider than twice the distance to its nearer
    // side.
    int lines = wrap(texts[id], font, Math.min(x, 208 - x) * 2 - 12, lineBuffer, 0);
    // With x 87, as drawPrompt uses, lines are up to 87 * 2 - 12 = 162 wide. The box is at most
    // 170 wide and starts at x 2.
    int width = 0;
    for (int i = 0; i < lines; i++) {
      width = Math.max(width, font.stringWidth(lineBuffer[i]));
    }
    width += 8;
    // 2 pixels above and below the lines.
    drawFrame(g, x - (width >> 1), y, width, lines * textHeights[1] + 4, PoolCanvas.backgroundColor);
    g.setFont(font);
    for (int i = 0; i < lines; i++) {
      g.drawString(lineBuffer[i], x, y + 2 + i * textHeights[1], Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * All entries are enabled. firstId to firstId + count - 1 must be text ids, and count is at most
   * 21.
   */
  public void drawOptionList(Graphics g, int titleId, int firstId, int count, int cursor) {
    for (int i = 0; i < count; i++) {
      entryBuffer[i] = texts[firstId + i];
    }
    drawList(g, texts[titleId], entryBuffer, count, cursor, count, PoolCanvas.backgroundColor);
  }

  /**
   * The game menu. items hold 0 continue, 1 settings, 2 restart, 3 objective, 4 replay, 5 quit,
   * 6 retry and 7 main menu.
   */
  public void drawMenuItems(Graphics g, int playerCount, int cursor, int[] items, int count) {
    for (int i = 0; i < count; i++) {
      entryBuffer[i] = texts[TEXT_GAME_MENU_ITEMS + items[i]];
    }
    String title;
    // In a challenge the title is the level name, otherwise the game type.
    if (playerCount == 1) {
      title = challengeName(PoolCanvas.levelIndex);
    } else {
      title = texts[TEXT_GAMES + PoolCanvas.matchType];
    }
    drawList(g, title, entryBuffer, count, cursor, count, PoolCanvas.backgroundColor);
  }

  /**
   * The game's settings, two lines each at cursor 0, 2, 4 and 6. Left and right in
   * PoolCanvas.keyState change the one under the cursor.
   */
  public void drawSetting(Graphics g, int cursor, int x, int width) {
    // The cursor is even, 0 to 6; each setting takes two lines.
    int setting = GAME_SETTINGS[cursor >> 1];
    if ((PoolCanvas.keyState & 3) != 0) {
      changeSetting(setting, (PoolCanvas.keyState & 1) != 0 ? -1 : 1);
      // Both sets are reloaded for the new language.
      if (setting == SETTING_LANGUAGE) {
        PoolCanvas.loadLocalizedAssets(languageIndex, false);
        PoolCanvas.loadLocalizedAssets(languageIndex, true);
      }
      // Keys are acted on while drawing. Clearing them makes one press change one step, not one
      // step per frame.
      PoolCanvas.keyState = 0;
    }
    int lineHeight = textHeights[1];
    // Nine lines: the title and four settings of two lines each. With 16-pixel lines, top is (208
    // - 144 - 8) / 2 = 28.
    int top = (208 - 9 * lineHeight - 8) >> 1;
    drawFrame(g, x, top, width, 9 * lineHeight + 8, PoolCanvas.backgroundColor);
    g.fillRect(x + 2, top + 4 + (cursor + 1) * lineHeight, width - 4, 2 * lineHeight);
    g.setFont(font);
    g.setColor(TITLE_COLOR);
    g.drawString(texts[TEXT_SETTINGS], x + (width >> 1), top + 2, Graphics.TOP | Graphics.HCENTER);
    for (int i = 0; i < 4; i++) {
      int y = top + 4 + (2 * i + 1) * lineHeight;
      String value = settingValue(GAME_SETTINGS[i]);
      // The selected setting is black on the white bar.
      g.setColor(2 * i == cursor ? 0 : 0xFFFFFF);
      g.drawString(texts[GAME_SETTINGS[i]], x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
      g.drawString(2 * i == cursor ? "< " + value + " >" : value, x + (width >> 1), y + lineHeight, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * The statistics of PoolCanvas.stats, under the heading that PoolCanvas draws at y 52: one
   * column in a challenge, two otherwise.
   */
  public void drawScores(Graphics g) {
    int columns = (PoolCanvas.playerCount == 1) ? 1 : 2;
    int lineHeight = smallFont.getHeight() + 1;
    int top = 52 + textHeights[1] + 8;
    // Seven lines: the column heads and six statistics.
    drawFrame(g, 4, top, 200, 7 * lineHeight + 4, PoolCanvas.backgroundColor);
    g.setFont(smallFont);
    int y = top + 2;
    if (columns == 2) {
      // The columns are headed by the player's number, as the names do not fit side by side.
      g.drawString("1", 148, y, Graphics.TOP | Graphics.HCENTER);
      g.drawString("2", 182, y, Graphics.TOP | Graphics.HCENTER);
    }
    for (int row = 0; row < 6; row++) {
      y += lineHeight;
      g.drawString(texts[TEXT_STATS + row], 8, y, Graphics.TOP | Graphics.LEFT);
      for (int p = 0; p < columns; p++) {
        // Each row holds two values, player 1 then player 2. A challenge shows only player 1's
        // value, at x 182.
        g.drawString(String.valueOf(PoolCanvas.stats[row * 2 + p]), columns == 1 ? 182 : 148 + 34 * p, y, Graphics.TOP | Graphics.HCENTER);
      }
    }
    drawHudOverlay(g);
  }

  /**
   * Builds the objective lines of a challenge, wrapped to width: its number, what to do and its
   * best.
   */
  public void prepareLevel(int levelIndex, int width) {
    levelLines[0] = challengeName(levelIndex);
    levelLineCount = wrap(texts[TEXT_OBJECTIVE], font, width - 8, levelLines, 1);
    levelLines[levelLineCount++] = texts[TEXT_BEST] + " " + PoolCanvas.levelBest[levelIndex];
  }

  /**
   * Draws the prepared lines from line cursor on, then the prompt to start (starting) or to go
   * back.
   */
  public void drawLevelList(Graphics g, int levelIndex, int cursor, int x, int y, int width, boolean starting) {
    // cursor is the first line shown and must not exceed levelLineCount. The prompt always follows
    // the last line.
    int count = levelLineCount - cursor;
    System.arraycopy(levelLines, cursor, entryBuffer, 0, count);
    entryBuffer[count] = texts[starting ? TEXT_PRESS_START : TEXT_PRESS_BACK];
    // Bit 3 of the counter shows the prompt for 8 frames and hides it for 8. The box keeps its
    // height meanwhile.
    drawBox(g, entryBuffer, count + 1, x, y, width, (promptFrames++ & 8) == 0 ? count + 1 : count);
  }

  /**
   * The passed challenge: the level and its best.
   */
  public void drawLevelPreview(Graphics g, int levelIndex, int x, int y, int width) {
    entryBuffer[0] = challengeName(levelIndex);
    entryBuffer[1] = texts[TEXT_PASSED];
    entryBuffer[2] = texts[TEXT_BEST] + " " + PoolCanvas.levelBest[levelIndex];
    drawBox(g, entryBuffer, 3, x, y, width, 3);
    drawHudOverlay(g);
  }

  /**
   * The soft-key bar along the bottom, textHeights[0] + 1 high: select on the left, back on the
   * right.
   */
  public void drawHudOverlay(Graphics g) {
    // The bar sits at the bottom, textHeights[0] + 1 pixels high.
    int top = 208 - (textHeights[0] + 1);
    g.setColor(0);
    g.fillRect(0, top, 208, textHeights[0] + 1);
    g.setColor(0xFFFFFF);
    g.setFont(font);
    g.drawString(texts[TEXT_SELECT], 2, top + 2, Graphics.TOP | Graphics.LEFT);
    g.drawString(texts[TEXT_BACK], 206, top + 2, Graphics.TOP | Graphics.RIGHT);
  }

  /**
   * The prompt of the spin (phase 4) or power (phase 5) panel, blinking.
   */
  public void drawPrompt(Graphics g) {
    // This uses the same blink as drawLevelList and shares its counter.
    if ((promptFrames++ & 8) == 0) {
      drawMessage(g, PoolCanvas.phase == 4 ? TEXT_SPIN_PROMPT : TEXT_POWER_PROMPT, 87, 24);
    }
  }

  private String challengeName(int levelIndex) {
    // Levels are shown numbered from 1.
    return texts[TEXT_CHALLENGE] + " " + (levelIndex + 1);
  }

  /**
   * Draws a titled list in a box centred on the screen, the entry at cursor marked and those from
   * enabled on in grey.
   */
  private void drawList(Graphics g, String title, String[] entries, int count, int cursor, int enabled, int color) {
    int lineHeight = textHeights[1];
    // 184 is the box width of 192 less 4 pixels on each side.
    int titleLines = wrap(title, font, 184, lineBuffer, 0);
    // 3 pixels above the title, a 4-pixel gap and 3 below the list.
    int height = (titleLines + count) * lineHeight + 10;
    // Centred in the space above the soft-key bar.
    int top = (208 - textHeights[0] - height) >> 1;
    drawFrame(g, 8, top, 192, height, color);
    g.setFont(font);
    g.setColor(TITLE_COLOR);
    int y = top + 3;
    for (int i = 0; i < titleLines; i++) {
      g.drawString(lineBuffer[i], 104, y, Graphics.TOP | Graphics.HCENTER);
      y += lineHeight;
    }
    y += 4;
    for (int i = 0; i < count; i++) {
      if (i == cursor) {
        g.setColor(0xFFFFFF);
        g.fillRect(10, y, 188, lineHeight);
        g.setColor(0);
      } else {
        g.setColor(i < enabled ? 0xFFFFFF : LOCKED_COLOR);
      }
      // An entry too wide for the box is drawn in the small font.
      g.setFont(font.stringWidth(entries[i]) > 184 ? smallFont : font);
      g.drawString(entries[i], 104, y, Graphics.TOP | Graphics.HCENTER);
      y += lineHeight;
    }
  }

  /**
   * Draws lines in a box at x, y; the first is a title, and only the first shown of them appear.
   */
  private void drawBox(Graphics g, String[] lines, int count, int x, int y, int width, int shown) {
    int lineHeight = textHeights[1];
    // The height counts every line, so hidden lines keep their space.
    drawFrame(g, x, y, width, count * lineHeight + 6, PoolCanvas.backgroundColor);
    g.setFont(font);
    for (int i = 0; i < shown; i++) {
      g.setColor(i == 0 ? TITLE_COLOR : 0xFFFFFF);
      g.drawString(lines[i], x + 4, y + 3 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Fills a box in color and frames it in white, leaving white as the colour to draw with.
   */
  private static void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
    g.setColor(color);
    g.fillRect(x, y, width, height);
    g.setColor(0xFFFFFF);
    // drawRect covers width + 1 pixels, so width - 1 keeps the frame on the filled area.
    // drawSetting and drawMessage go on with the white left here.
    g.drawRect(x, y, width - 1, height - 1);
  }

  /**
   * Breaks text into lines of at most width pixels at spaces, stored from out[first] on. Returns
   * the index after the last line.
   */
  private static int wrap(String text, Font f, int width, String[] out, int first) {
    int count = first;
    int start = 0;
    int length = text.length();
    // Stops when out is full, so the rest of the text is dropped. Empty text returns first.
    while ((start < length) && (count < out.length)) {
      int end = start;
      int lastSpace = -1;
      // Grows the line while characters start to end fit in width.
      while ((end < length) && (f.substringWidth(text, start, end + 1 - start) <= width)) {
        if (text.charAt(end) == ' ') {
          lastSpace = end;
        }
        end++;
      }
      // Breaks at the last space only if text remains and the space is past the line's start.
      if ((end < length) && (lastSpace > start)) {
        end = lastSpace;
      }
      // A character wider than width still takes a line of its own, so the loop always moves on.
      if (end == start) {
        end++;
      }
      out[count++] = text.substring(start, end).trim();
      start = end;
      // The next line starts after the spaces at the break.
      while ((start < length) && (text.charAt(start) == ' ')) {
        start++;
      }
    }
    return count;
  }
}
