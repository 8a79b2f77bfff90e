/*
 * Draws the in-run heads-up display and its timed tutorial banners, runs the emergency-stop event
 * of game mode 0, and keeps scores, track times and a resumable run in Android SharedPreferences.
 * Each frame drawHud picks its widgets by GameState.gameMode, and the four banner timers share one
 * phase counter that drives their pulsing, with tickAll starting timer B when timer A finishes.
 * updateEmergencyEvent counts frames down to an event, gives the player about four seconds to tap
 * the top-left corner, and otherwise stuns the runner. A resumable run is written as 24 encoded
 * ints with two checksum slots, and must pass loadSavedState before restoreState copies it into
 * GameState. Scores and best times follow the same pattern: values are keyed, a keyed sum is
 * stored beside them, and a load that fails the sum falls back to reset defaults.
 */
package com.melnedor.locorun1;

import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;

/**
 * One instance holds per-run HUD state such as the banner timers, the emergency event and the
 * distance drift; most of the data it reads and writes lives in static GameState fields.
 */
class LocoRunHud {
    /**
     * Frames left for the blink of the counter box in drawTrackQueue; setIntroTimer sets 30 and
     * each draw lowers it by one until 0.
     */
    private int introTimer;
    /**
     * Frames left for the centered speed popup in drawTrackQueue; setPopupTimer sets 18 and each
     * draw lowers it by one.
     */
    private int popupTimer;
    /**
     * Left end of the step-count number from the last drawScoreHeader call, as returned by
     * drawNumberWithSeparator.
     */
    float numberEndX;
    /**
     * Frames until the next emergency starts; resetTimers seeds it, and updateEmergencyEvent
     * counts it down and refills it from run progress when an event begins.
     */
    private int nextEventTimer;
    /**
     * Frames left to tap while an emergency is active; each event starts it at 239.
     */
    private int eventTimer;
    /**
     * Holds eventTimer / 60, the whole 60-frame seconds left, which drawEmergencyIcon shows plus
     * one.
     */
    private int minutesLeft;
    /**
     * True from the frame an emergency starts until it is averted, runs out, is cancelled by a
     * countdown, or is cleared by resetTimers or stopTimer.
     */
    boolean emergencyActive;
    boolean startDelay;
    boolean flag;
    int offset;
    /**
     * Reference position for the distance counter: trackProgressMilestone, applyScrollDelta and
     * setLastPosition replace it, while applyDrift shifts it by the leftover part of a step.
     */
    private float lastPosition;
    /**
     * Step stored by trackProgressMilestone as distanceScalePercent / 100; applyDrift divides by
     * it.
     */
    private float stepSize;
    /**
     * Set by setBaseline; applyDrift measures positions against it.
     */
    private float anchorPosition;

    static int[] obfuscatedKeys={16092,16088,16088,16079,16088,16055,16080,16091,16079,16050,16054,16064,16057,16054,16056,16082,16008,16066,16001,16079,16080,16096,16084,16083,16080,16080,16090,16078,16080,16096,16009,16080,16095,16088,16088,16079,16078,16050,16086,16078,16080,16096,16084,16080,16057,16000,16063,16100,16087,16105,16098,16051,16103,16072,16000,16059,16005,16057,16053,16096,16079,16079,16058,16086,16066,16069,16094,16004,16050,16104,16090,16097,16085,16048,16087,16055,16105,16052,16050,16000,16051,16085,16008,16103,16058,16080,16087,16101,16078,16090,16067,16105,16048,16062,16009,16068,15990,16063,16096,16099,16054,16097,16055,16082,16093,16098,16050,16079,15994,16068,16047,16008,16073,16004,16085,16097,16083,15999,16003,16097,16048,16099,16001,16103,16004,16060,16046,15990};
    static int[] obfuscatedSeeds= { 16005,  15999,  16047,  16005,  16052,  16003,  16004,  16011,  16003,  16003,  16001,  15999,  16002,  16001,  16001,  16048 };
    private int lastStep=0;
    /**
     * Slot of iconIds last picked by drawScoreHeader, 0 to 15.
     */
    private int selectedIndex=0;
    /**
     * Stepped through by drawScoreHeader one slot every 4 frames; slots 9 to 14 give sprites 42 to
     * 47 and all others 41, so the icon animates during 24 of every 64 frames.
     */
    private int[] iconIds= {41,41,41,41,41,41,41,41,41,42,43,44,45,46,47,41};
    /**
     * Last minutesLeft value for which a tick sound played; -1 makes the first frame of a new
     * event tick.
     */
    private int lastMinute=-1;
    /**
     * Buffer passed to LevelMap with length 24; slots 8 and 16 hold checksums and the other 22
     * hold values encoded as b + (key ^ value).
     */
    private int[] encodedState= {0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0, 0,0,0,0};
    /**
     * Filled by loadSavedState and read by restoreState; slots 8 and 16 are never written here
     * because they are checksums, and slots past 23 are not used.
     */
    private int[] decodedState= {0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0, 0,0,0,0};

    /**
     * Four banner timers: A drives drawCountdownDial, B drawGearsSpinning, C drawResultBanner
     * during an emergency, and D drawIntroText.
     */
    private int flashTimerA= 0;
    private int flashTimerB= 0;
    private int flashTimerC= 0;
    private int flashTimerD= 0;
    /**
     * Set by tryOneShot so it grants a single true until resetFlashes clears it.
     */
    private int  oneShotUsed= 0;
    /**
     * Pulse counter from 0 up to 352, shared by all four banners; every timer start resets it, so
     * starting one banner restarts the pulse of any other still running.
     */
    private int phase= 0;
    /**
     * Toggled each time timer A's phase wraps past 360.
     */
    private boolean blinkState= false;
    /**
     * Frame counters of the left and right gauge pulses in drawCountdownDial; each restarts at the
     * beginning of its own pulse window.
     */
    private int frameX= 0;
    private int frameY= 0;
    /**
     * Set when awardPoints raises the bonus from 0 to 1, so a later call in the same run cannot
     * raise it to 2; clearPointsAwarded clears it.
     */
    private boolean pointsAwarded = false;

    /**
     * Index 0 is a blank and every table keeps the same order, so getLocalizedText can use one
     * index for any language; a new text must go at the same position in all six tables.
     * drawTextInternal shows only digits, letters, a few symbols and Latin-1 accented letters, so
     * entries should stay within that set.
     */
    private static String[] englishTexts= {" ", "your game will be saved", "game saved", "resume from title", "screen using:",
            "resuming saved game", "lost while watching ad", "upgrade your locomotive", "by reducing the total",
            "time of the 8 tracks", "with no time lost", "new track gauge!", "tap anywhere", "to change", "track",
            "swipe", "to", "vary", "speed", "tap to avert", "emergency", "stop", "obey", "limits!", "When it appears,",
            "tap before 0", "new loco needed.", "upgrade your loco by", "playing time challenge",
            "now with 8 free plays!", "Be sure to tap all the", "to know how to play!", "shop", "bought",
            "-Only in Long Haul", "-1 use per level", "-use: tap your train x3", "buy from title screen:",
            "your balance:", "left/right of train", "Reminder:", "You have", "AutoTracks", "available to use",
            "You can buy AutoTracks", "with 1k coins", "How?", "tap anywhere", "left/right of train", "to change",
            "track", "top up in shop", "", "Here, have 700 Coins!", "", "Enjoying Loco Run?", "", "   oh yes!!",
            "not really", "Sorry to hear that.", "", "Please send problems to:", "support@games.example", "got it!", "",
            "How about a rating on", "", "Google Play, then?", "", "you asked to be reminded", "to rate Loco Run.",
            "Is now a good time?", " never", "remind", "  yes!", "you updated to the full", "version, so you can now",
            "rate LOCO RUN!", "New feature!", "tap your train x3", "quickly!", "Activate at any time", "Practice:",
            "1 use per level", "tap!", "Incorrect!", "Don't swipe or", "tap your train!", "double  ?", "exit?",
            "swipe up: go faster", "swipe down: go slower", "+ changes track", "go fast to", "upgrade your train!",
            "but slow down", "for speed limits!", "timer", "go faster!", "go slower!", "best time not beaten", "", ""
    };
    /**
     * Spanish, same indexes as englishTexts; chosen when GameState.language is 4.
     */
    private static String[] spanishTexts= {" ", "tu juego ser\u00e1 guardado", "juego guardado", "jugar desde el t\u00edtulo",
            "pantalla usando:", "jugando juego guardado", "perdido durante el ad", "actualice su locomotora",
            "reduciendo el tiempo", "total de las 8 pistas", "sin tiempo perdido", "nuevo ancho pista!",
            "toque cualquier", "sitio para", "cambiar de pista", "deslizar", "para", "variar", "velocidad",
            "toque para evitar", "emergencia", "detener", "obedecer", "maxima!", "Cuando aparezca,", "toque antes de 0",
            "Tren nuevo necesario.", "Desbloquea tren nuevo", "jugando Time Challenge.", "ahora con 8 juegos gratis!",
            "Toca todos los", "para saber c\u00f3mo jugar!", "tienda", "comprado", "-S\u00f3lo en Long Haul",
            "-1 uso por nivel", "-uso: toque su tren x3", "comprar desde t\u00edtulo pantalla:", "Tu balance:",
            "Izquierda/derecha del tren", "Recordatorio:", " Tienes", "AutoTracks", "disponibles para usar",
            "Puedes comprar AutoTracks", "con 1k de monedas", "C\u00f3mo?", "Toque cualquier sitio",
            "Izquierda/derecha del tren", "para cambiar", "de pista", "recargar en tienda", "Aqu\u00ed hay algunos",
            "cr\u00e9ditos gratis!", "", "Est\u00e1s disfrutando", "Loco Run?", "    Oh si!!", "NO REALMENTE",
            "Sentimos escuchar eso.", "", "Enviar problemas a:", "support@games.example", "REGRESO AL JUEGO", "",
            "Qu\u00e9 tal una", "calificaci\u00f3n", "en Google Play?", "", "Pediste ser recordado",
            "de calificar Loco Run.", "Ahora es un buen momento?", " Nunca", " tarde", "   s\u00ed!",
            "usted actualiz\u00f3 a la versi\u00f3n", "completa, por lo que ahora", "puede calificar LOCO RUN!",
            "Nueva caracter\u00edstica!", "toque su tren x3", "r\u00e1pidamente!", "Activar en cualquier momento",
            "Practica:", "1 uso por nivel", "toque!", "Incorrecto!", "No deslizar ni", "toqu\u00e9 tu tren!",
            "Doble  ?", "Salida?", "deslizar arriba: ir m\u00e1s r\u00e1pido", "deslizar abajo: ir m\u00e1s despacio",
            "+ cambia la pista", "Ir r\u00e1pido a", "Desbloquea tren nuevo!", "pero ralentizar",
            "para limites de velocidad!", "temporizador", "ir m\u00e1s r\u00e1pido!", "ir m\u00e1s despacio!",
            "mejor tiempo no vencido", "", ""
    };
    /**
     * Portuguese, same indexes as englishTexts; chosen when GameState.language is 11.
     */
    private static String[] portugueseTexts= {" ", "seu jogo ser\u00e1 salvo", "jogo salvo", "jogar do t\u00edtulo", "Tela em uso:",
            "Retomar Jogo Salvo", "perdido durante o ad", "Melhore sua locomotiva", "reduzindo o tempo",
            "total das 8 trilhas", "sem tempo perdido", "nova bitola!", "toque qualquer", "lugar para", "mudar trilho",
            "deslize", "para", "mudar a", "velocidade", "Clique para evitar", "parada de", "emerg\u00eancia",
            "obede\u00e7a", "o limite!", "Quando aparecer,", "toque em antes de 0", "novo trem necess\u00e1rio.",
            "desbloqueie o novo trem", "jogando Time Challenge.", "agora com 8 jogos gr\u00e1tis!", "Toque em todos os",
            "para saber como jogar!", "loja", "comprado", "-Apenas em Long Haul", "-1 uso por n\u00edvel",
            "-use: clique no seu trem x3", "comprar na t\u00edtulo tela:", "seu saldo:", "esquerdaou direita do trem",
            "Lembrete:", "Voc\u00ea tem", "AutoTracks", "dispon\u00edveis para uso",
            "Voc\u00ea pode comprar AutoTracks", "com as moedas de 1k", "Como Usar?", "Clique em qualquer",
            "esquerdaou direita do trem", "para", "mudar a dire\u00e7\u00e3o do trilho", "recarregar na loja",
            "Aqui h\u00e1 alguns", "cr\u00e9ditos gr\u00e1tis!", "", "Voc\u00ea desfruta do", "Loco Run?",
            "   AH SIM!!", "NA VERDADE N\u00c3O", "Lamento ouvir isso.", "", "Envie problemas para:",
            "support@games.example", "DE VOLTA AO JOGO", "", "Ent\u00e3o, que tal deixar", "sua avalia\u00e7\u00e3o no",
            "Google Play?", "", "Voc\u00ea pediu para ser lembrado", "de avaliar o Loco Run.",
            "Agora \u00e9 um bom momento?", " Nunca", " tarde", "  sim!", "voc\u00ea atualizou para a vers\u00e3o",
            "completa, ent\u00e3o agora voc\u00ea", "pode classificar o LOCO RUN!", "Novo recurso!",
            "clique no seu trem x3", "rapidamente!", "Ative a qualquer momento", "Pr\u00e1tica:",
            "1 uso por n\u00edvel", "toque!", "Incorreto!", "N\u00e3o deslize ou", "toque no trem!", "Multiplicar  ?",
            "Sa\u00edda?", "deslize acima: v\u00e1 mais r\u00e1pido", "deslize baixo: v\u00e1 mais devagar",
            "+ muda de trilho", "v\u00e1 r\u00e1pido para", "atualize seu trem!", "mas devagar",
            "para limites de velocidade!", "temporizador", "v\u00e1 mais r\u00e1pido!", "v\u00e1 mais devagar!",
            "melhor momento n\u00e3o batido", "", ""
    };
    /**
     * Italian, same indexes as englishTexts; chosen when GameState.language is 7.
     */
    private static String[] italianTexts= {" ", "il tuo gioco salvato", "gioco salvato", "gioca dallo schermo",
            "del titolo usando:", "giocare alla partita", "salvata persa durante ad", "aggiornare la locomotiva",
            "riducendo il tempo", "totale delle 8 tracce", "senza perdere tempo", "nuovo scartamento!",
            "tocca qualunque", "posto per", "cambiare traccia", "scorri", "per", "cambiare", "velocita",
            "tocca per evitare", "l'arresto  di", "emergenza", "obbedire", "limiti!", "Quando appare,",
            "tocca prima di 0", "nuovo treno necessario.", "sblocca nuovo treno", "giocando Time Challenge.",
            "ora con 8 giochi gratuiti!", "Tocca tutte le", "per sapere come giocare!", "negozio", "comprato",
            "-Solo in long haul", "-1 uso per livello", "-usa: tocca tuo treno x3", "acquista dalla schermo titolo:",
            "tuo saldo:", "sinistra/destra del treno", "Promemoria:", "Tu sono disponibili", "AutoTracks",
            "da utilizzare", "puoi acquistare AutoTracks", "con monete da 1k", "Come?", "tocca ovunque",
            "sinistra/destra del treno", "per cambiare traccia", " ", "ricarica nel negozio", "Ecco monete",
            " gratuite!", "", "Ti sta piacendo", "Loco Run?", "    OH SI!!", "  NON PROPRIO", "Ci dispiace.", "",
            "Invia problemi a:", "support@games.example", "RITORNA AL GIOCO", "", "Cosa ne pensi di",
            "lasciare una recensione", "su Google Play?", "", "Hai chiesto di ricordarti", "di valutare Loco Run.",
            "Ti va di farlo adesso?", "   mai", " tardi", "   s\u00ec!", "hai aggiornato alla versione",
            "completa, quindi ora puoi", "valutare LOCO RUN!", "Nuova caratteristica!", "tocca tuo treno x3",
            "rapidamente!", "Attiva in qualsiasi momento", "Pratica:", "1 uso per livello", "tocca!", "Errato!",
            "Non scorri o tocca", "il tuo treno!", "Doppia  ?", "Uscita?", "scorri su: vai pi\u00f9 veloce",
            "scorri gi\u00f9: rallenta", "+ cambia traccia", "vai veloce per", "potenziare il tuo treno!",
            "ma rallenta", "per limiti di velocit\u00e0!", "timer", "vai pi\u00f9 veloce!", "rallenta!",
            "miglior tempo non battuto", "", ""
    };
    /**
     * French, same indexes as englishTexts; chosen when GameState.language is 5.
     */
    private static String[] frenchTexts= {" ", "votre jeu sera sauvegard\u00e9", "jeu enregistr\u00e9",
            "Jouez partir de l'\u00e9cran", "titre en utilisant:", "r\u00e9sum\u00e9 du jeu enregistr\u00e9",
            "perdu pendant ad", "am\u00e9liorer votre locomotive", "en r\u00e9duisant le", "temps total des 8 pistes",
            "sans perdre de temps", "nouvelle jauge!", "touchez n'importe", "o\u00f9 pour changer", "de piste",
            "glisser", "pour", "changer", "vitesse", "appuyer pour \u00e9vite", "un arr\u00eat", "d'urgence",
            "ob\u00e9ir", "limites!", "Quand il appara\u00eet,", "appuyez avant 0", "nouveau train n\u00e9cessaire.",
            "d\u00e9bloquer nouveau train", "en jouant time challenge", "avec 8 jeux gratuits!",
            "Appuyez sur toutes les", "pour savoir comment jouer!", "boutique", "achet\u00e9",
            "-Seulement en long haul", "-1 utilisation par niveau", "-utiliser: appuyez votre train x3",
            "acheter depuis l'\u00e9cran titre:", "votre solde:", "gauche/droite du train", "Rappel:", "Vous avez",
            "AutoTracks", "\u00e0 utiliser", "Vous pouvez acheter AutoTracks", "avec 1k pi\u00e8ces", "Comment?",
            "touchez n'importe", "o\u00f9 \u00e0 gauche ou \u00e0 droite", "du train pour changer", "de piste",
            "recharger en magasin", "Voici certains des", "cr\u00e9dits gratuits !", "", "Vous vous amusez",
            "bien avec Loco Run?", "   OH OUI !", " PAS VRAIMENT", "D\u00e9sol\u00e9 d'entendre \u00e7a.", "",
            "Envoyer des probl\u00e8mes \u00e0:", "support@games.example", "RETOUR AU JEU", "", "Que diriez-vous de",
            "donner votre avis", "sur Google Play ?", "", "Vous avez demand\u00e9 qu'on vous",
            "rappelle d'\u00e9valuer Loco Run.", "Maintenant le bon moment ?", "jamais", "rappeler", "  Oui!",
            "vous avez mis \u00e0 niveau la", "version compl\u00e8te, vous pouvez",
            "donc maintenant \u00e9valuer LOCO RUN!", "nouvelle fonction!", "appuyez votre train x3", "rapidement!",
            "Activer \u00e0 tout moment", "Pratiquez:", "1 par niveau", "touchez!", "Incorrect!", "Ne glisser ou",
            "touchez votre train!", "double  ?", "Sortie?", "glisser en haut: acc\u00e9l\u00e9rer",
            "glisser vers le bas: ralentir", "+ changer de piste", "aller vite \u00e0", "d\u00e9bloquer nouveau train!",
            "mais ralentis", "pour vitesse limites!", "minuteur", "acc\u00e9l\u00e9rer!", "ralentir!",
            "meilleur temps non battu", "", ""
    };
    /**
     * German, same indexes as englishTexts; chosen when GameState.language is 2.
     */
    private static String[] germanTexts= {" ", "Ihr Spiel wird saved", "Spiel saved", "Wiedergabe vom", "Titelbildschirm mit:",
            "Fortsetzen des saved spiels", "verloren w\u00e4hrend der AD", "Verbessere deine Lok,",
            "indem du die Gesamtzeit", "der 8 Strecken reduzierst", "ohne Zeit zu verlieren", "neue Spurweite!",
            "tippen", "irgendwo zu", "\u00e4ndern spur", "Wischen", "zu", "variieren", "speed", "tippen zu",
            "vermeiden", "not-halt", "befolgen", "limit!", "Wenn angezeigt wird,", "ber\u00fchren vor 0",
            "neuer Zug ben\u00f6tigt.", "schalte den neuen Zug indem", "du TIME CHALLENGE spielst",
            "Jetzt mit 8 FREE Spielen!", "Tippen Sie auf alle", "um zu wissen, wie man spielt!", "laden", "gekauft",
            "-Nur in Long Haul", "-1 Verwendung pro Spielstufe", "-Use: Tippen dein Zug x3",
            "kaufen vom Titelbildschirm:", "Dein Kontostand:", "links/rechts vom Zug", "Erinnerung:", "Sie haben",
            "AutoTracks", "zur Verf\u00fcgung", "Sie k\u00f6nnen AutoTracks", "mit 1k M\u00fcnzen kaufen", "Wie?",
            "tippen irgendwo", "links/rechts vom Zug", "zu \u00e4ndern spur", " ", "Im Laden aufladen",
            "Hier sind ein paar", "kostenlose Credits!", "", "Gef\u00e4llt dir", "Loco Run?", "    Oh ja!!",
            "nicht wirklich", "Es tut uns leid, das zu h\u00f6ren", "", "Problemen melde dich bitte:",
            "support@games.example", "Ich habs!", "", "Wie w\u00e4re es dann mit", "einer Bewertung bei",
            "Google Play?", "", "Du wurdest darum gebeten", "Loco Run zu bewerten.", "Ist jetzt ein guter Zeitpunkt?",
            "   nie", "sp\u00e4ter", "   Ja!", "Sie haben ein Upgrade auf die", "Vollversion durchgef\u00fchrt, und",
            "Sie k\u00f6nnen LOCO RUN jetzt bewerten!", "Neue Funktion!", "Tippen dein Zug x3", "schnell!",
            "Jederzeit aktivieren", "\u00fcben:", "1 pro Spielniveau", "tippen!", "Falsch!!", "Streichen oder tippen",
            "Sie nicht auf Ihren Zug!", "Doppelt  ?", "Ausgang?", "wischen oben: beschleunigen",
            "wischen Nieder: verlangsamen", "+ wechselt spur", "Geh schnell to", "Aktualisierung zug!",
            "aber verlangsamen", "f\u00fcr speed limits!", "timer", "beschleunigen!", "verlangsamen!",
            "beste zeit nicht geschlagen", "", ""
    };

    /**
     * Base sprite ids for the helpers below; for the 132 and 157 sheets, digit d is drawn as base
     * + d.
     */
    private static final int SHEET_PERCENT_GLYPH = 132;
    private static final int SHEET_PERFECT = 142;
    private static final int SHEET_DIGIT_0_LOWER = 157;

    /**
     * The context is not kept; all state starts from the field initialisers.
     */
    LocoRunHud(Context context) {}

    /**
     * Sets 600 frames; drawTimerBar shows countdownFrames / 60, so the display starts at 10. While
     * countdownFrames is non-zero, updateEmergencyEvent cancels any active emergency and starts no
     * new one.
     */
    void startCountdown(int countdownMode) {
        GameState.countdownFrames = 600;
        GameState.countdownMode = countdownMode;
    }

    /**
     * Raises the bonus level from the eight-track total in totalMinutes and totalSeconds, so
     * recalcTimeTotal must have run first. From 0 the level becomes 1 under 9 minutes, or with at
     * most 40 in the seconds part; from 1 or more it becomes 2 with a 25-second mark, or 15 when
     * statSc is 3. Example: 9:35 reaches level 1 and 9:45 does not.
     */
    void awardBonusByTimer() {
        if (GameContext.games.getBonus() == 0) {
            if (GameState.totalMinutes < 9) {
                GameContext.games.setBonus(1);
            } else if (GameState.totalSeconds <= 40) {
                GameContext.games.setBonus(1);
            }
        } else {
            if (GameState.statSc != 3) {
                if (GameState.totalMinutes < 9) {
                    GameContext.games.setBonus(2);
                } else if (GameState.totalSeconds <= 25) {
                    GameContext.games.setBonus(2);
                }
            } else {
                if (GameState.totalMinutes < 9) {
                    GameContext.games.setBonus(2);
                } else if (GameState.totalSeconds <= 15) {
                    GameContext.games.setBonus(2);
                }
            }
        }
    }

    /**
     * Seeds the delay before the first emergency and clears the emergency state at the start of a
     * run. The base is 1200 + (random & 7) * 60, 1200 to 1620 frames; masking with 7 keeps the
     * term from 0 to 7 for any random int, negative ones included.
     */
    void resetTimers() {
        nextEventTimer = 1200;
        nextEventTimer += (GameState.random.nextInt() & 7) * 60;
        // Players with more than 12 of these games and at least a day since install get shorter
        // first delays chosen by bonus level and levelInWorld; other levels and bonus 2 keep the
        // random base. Everyone else waits 12000 frames, 200 seconds at 60 frames per second.
        if (GameState.lhGames > 12 && GameContext.hud.daysSinceStart() >= 1) {
            if (GameContext.games.getBonus() == 0) {
                if (GameState.levelInWorld == 0) {
                    nextEventTimer = 12000;
                } else if (GameState.levelInWorld == 1) {
                    nextEventTimer = 2400;
                }
            } else if (GameContext.games.getBonus() == 1) {
                if (GameState.levelInWorld == 0) {
                    nextEventTimer = 2400;
                } else if (GameState.levelInWorld == 1) {
                    nextEventTimer = 1800;
                }
            }
        } else {
            nextEventTimer = 12000;
        }
        emergencyActive = false;
        GameState.emergencyStops = 0;
    }

    /**
     * Ends an active emergency without stunning the runner; banner timer C keeps running.
     */
    void stopTimer() {
        resetTimerState();
    }

    /**
     * Raises the bonus from a result i. From 0, any i of 1 or more gives level 1 and sets
     * pointsAwarded. At level 1 or above, i of 2 or more gives level 2 unless statSc is 3 or this
     * run already gave level 1, and i equal to 2 is counted in doubleBonusCount only when the
     * bonus was already above 0.
     */
    void awardPoints(int i) {
        if (GameContext.games.getBonus() == 0) {
            if (i >= 1) {
                GameContext.games.setBonus(1);
                pointsAwarded = true;
            }
        } else {
            if (GameState.statSc != 3 && !pointsAwarded && i >= 2) {
                GameContext.games.setBonus(2);
            }
            if (i == 2) {
                GameState.doubleBonusCount++;
            }
        }
    }

    /**
     * A cooldown of 2 makes hasPanel return false twice before it returns true again.
     */
    private void resetStateFlag() {
        GameState.promptCooldown = 2;
    }

    /**
     * Hides the countdown and its score card; with countdownFrames at 0, drawTimerBar draws
     * nothing and emergencies may start again.
     */
    void clearCountdown() {
        GameState.countdownFrames = 0;
        GameState.countdownCardVisible = false;
    }

    /**
     * Chain used in mode 1. When timer A finishes, startTimerB starts timer B. Timer C is not
     * ticked here.
     */
    private void tickAll() {
        if (flashTimerA > 0) {
            if (tickFlashA()) {startTimerB();}
        }
        if (flashTimerB > 0) {
            tickSpinner();
        }
        if (flashTimerD > 0) {
            tickIntro();
        }

    }

    /**
     * The emergency event exists only in game mode 0; call once per frame so its frame counts stay
     * in step with the clock.
     */
    void tickIfPlaying() {
       if (GameState.gameMode==0) {
           updateEmergencyEvent();
       }
    }

    /**
     * Starts timer A. Every timer uses the same states: 0 is idle, a positive
     * value is the number of frames run, and -1 is finished. A start only happens from 0, so a
     * finished timer stays finished until resetFlashes.
     */
    void startTimerA() {
        if (flashTimerA == 0) {
            flashTimerA = 1;
            phase = 0;
        }
    }

    /**
     * Starts timer D, which drawIntroText shows for 90 frames near the entity focus; like the
     * other starts, it only acts from idle.
     */
    void onBannerRowVisible() {
        if (flashTimerD == 0) {
            flashTimerD = 1;
            phase = 0;
        }
    }

    /**
     * Called by tickAll when timer A finishes, so the rotated swipe banner follows the dial banner
     * in mode 1.
     */
    private void startTimerB() {
        if (flashTimerB == 0) {
            flashTimerB = 1;
            phase = 0;
        }
    }

    /**
     * Starts banner C when an emergency begins; a finished C stays -1, so the banner shows once
     * until resetFlashes.
     */
    private void startTimerIfIdle() {
        if (flashTimerC == 0) {
            flashTimerC = 1;
            phase = 0;
        }
    }

    /**
     * Ends a running banner C early; an idle C stays 0 so a later emergency can still start it.
     */
    private void stopTimerC() {
        if (flashTimerC > 0) {
            flashTimerC = -1;
        }
    }

    /**
     * Returns every banner timer to idle so each can run again, and re-arms tryOneShot.
     */
    void resetFlashes() {
        oneShotUsed = 0;
        flashTimerD = 0;
        flashTimerC = 0;
        flashTimerB = 0;
        flashTimerA = 0;
    }

    /**
     * Marks timers A and B finished, so neither can start again and tickAll skips both until
     * resetFlashes.
     */
    void resetTrackTip() {
        flashTimerB= -1;
        flashTimerA= -1;
    }


    /**
     * Copies a save decoded by loadSavedState into the game, so it must follow a load that
     * returned non-zero; otherwise decodedState still holds zeros or an earlier save. Slots 7, 13,
     * 14 and 15 are applied by loadSavedState itself, and slots 8 and 16 are checksums.
     */
    void restoreState() {
        GameContext.runner.mode = decodedState[0];
        GameState.levelInWorld = decodedState[1];
        GameState.resumeSlot2 = decodedState[2];
        GameState.resumeSlot3 = decodedState[3];
        GameState.savedPosition = decodedState[4];
        GameState.resumeSlot5 = decodedState[5];
        GameState.resumeSlot6 = decodedState[6];
        GameState.resumeSlot9 = decodedState[9];
        GameState.resumeSlot10 = decodedState[10];
        RunnerController.scoreTicks = decodedState[11];
        GameState.timerMinutes = decodedState[17];
        GameState.timerSeconds = decodedState[18];
        // Stored as hundredths by saveStateArray, so 37 becomes 0.37.
        GameState.timerFraction = decodedState[19] / 100.0f;
        RunnerController.lastCheckpoint = decodedState[20];
        // Slot 21 is 1 when the runner was stunned at save time and 0 otherwise, matching how
        // saveStateArray writes it.
        if (decodedState[21] == 0) {
            GameContext.runner.stunned = false;
        } else {
            GameContext.runner.stunned = true;
        }
        GameState.restoredSegment = decodedState[22];
        GameState.resumeSlot23 = decodedState[23];
    }

    /**
     * Writes a blank save: every value slot becomes b + a, which is b + (a ^ 0), so loadSavedState
     * decodes each to 0 and, with slot 13 at 0, returns 0. a, b and c must be built from the same
     * string characters as in saveStateArray and loadSavedState, or every stored save fails its
     * checksum.
     */
    private void saveDefaults(Context context) {
        int a = charAtIndex(GameContext.game.secretStringB,7)*charAtIndex(GameScreen2.offerEvent,9);
        int b = charAtIndex(GameContext.game.secretStringC,4)*charAtIndex(GameScreen2.gameStartedEvent,11);
        int c = charAtIndex(GameContext.game.secretStringB,13)*charAtIndex(GameScreen2.gameStartedEvent,14);
        encodedState[0]=  b+(a^0);
        encodedState[1]=  b+(a^0);
        encodedState[2]=  b+(a^0);
        encodedState[3]=  b+(a^0);
        encodedState[4]=  b+(a^0);
        encodedState[5]=  b+(a^0);
        encodedState[6]=  b+(a^0);
        encodedState[7]=  b+(a^0);
        encodedState[8]=  0;
        encodedState[9]=  b+(a^0);
        encodedState[10]=  b+(a^0);
        encodedState[11]=  b+(a^0);
        encodedState[12]=  b+(a^0);
        encodedState[13]=  b+(a^0);
        encodedState[14]=  b+(a^0);
        encodedState[15]=  b+(a^0);
        encodedState[16]=  0;
        encodedState[17]=  b+(a^0);
        encodedState[18]=  b+(a^0);
        encodedState[19]=  b+(a^0);
        encodedState[20]=  b+(a^0);
        encodedState[21]=  b+(a^0);
        encodedState[22]=  b+(a^0);
        encodedState[23]=  b+(a^0);
        int sum= 0;
        // Slot 8 is summed while slots 8 and 16 are still 0, then slot 16 with slot 8 included,
        // the order loadSavedState checks them in.
        for (int i= 0; i < 24; i++) sum+= encodedState[i]; encodedState[8]= sum^c;
        sum= 0;
        for (int i= 0; i < 24; i++) sum+= encodedState[i]; encodedState[16]= sum^c;
        // The 24 slots are handed to storage as one array; slots 24 to 27 of encodedState are not
        // written.
        LevelMap.saveIntArray(context,encodedState,24);

    }

    /**
     * Same blank state as saveDefaults: slots 8 and 16 are zeroed before summing, and the
     * checksums are built in the order loadSavedState checks them.
     */
    void saveBlankState(Context context) {
        int a = charAtIndex(GameContext.game.secretStringB,7)*charAtIndex(GameScreen2.offerEvent,9);
        int b = charAtIndex(GameContext.game.secretStringC,4)*charAtIndex(GameScreen2.gameStartedEvent,11);
        int c = charAtIndex(GameContext.game.secretStringB,13)*charAtIndex(GameScreen2.gameStartedEvent,14);
        encodedState[0]=  b+(a^0);
        encodedState[1]=  b+(a^0);
        encodedState[2]=  b+(a^0);
        encodedState[3]=  b+(a^0);
        encodedState[4]=  b+(a^0);
        encodedState[5]=  b+(a^0);
        encodedState[6]=  b+(a^0);
        encodedState[7]=  b+(a^0);
        encodedState[8]=  0;
        encodedState[9]=  b+(a^0);
        encodedState[10]=  b+(a^0);
        encodedState[11]=  b+(a^0);
        encodedState[12]=  b+(a^0);
        encodedState[13]=  b+(a^0);
        encodedState[14]=  b+(a^0);
        encodedState[15]=  b+(a^0);
        encodedState[16]=  0;
        encodedState[17]=  b+(a^0);
        encodedState[18]=  b+(a^0);
        encodedState[19]=  b+(a^0);
        encodedState[20]=  b+(a^0);
        encodedState[21]=  b+(a^0);
        encodedState[22]=  b+(a^0);
        encodedState[23]=  b+(a^0);
        int sum= 0;
        for (int i= 0; i < 24; i++) sum+= encodedState[i]; encodedState[8]= sum^c;
        sum= 0;
        for (int i= 0; i < 24; i++) sum+= encodedState[i]; encodedState[16]= sum^c;
        LevelMap.saveIntArray(context,encodedState,24);
    }

    /**
     * Fills the first 48 entries of array from the CLF preference file, with -1 for any key never
     * written; array needs at least 48 entries.
     */
    static void loadClfArray(Context context, int[] array) {
        SharedPreferences pref = context.getSharedPreferences("CLF",  context.MODE_PRIVATE);
        for(int i=0;i<48;i++){
            array[i]=pref.getInt("CLF"+i,-1);
        }

    }

    /**
     * Writes entries 0 to 47 under keys CLF0 to CLF47; apply() updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    static void saveClfArray(Context context,int[] array) {
        SharedPreferences pref= context.getSharedPreferences("CLF",  context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        for(int i=0;i<48;i++){
            e.putInt("CLF"+i,array[i]);
        }
        e.apply();
    }

    /**
     * Loads options, then the high-score table, then best times and stats; a table that fails its
     * checksum is reset instead of loaded.
     */
    void loadAllPrefs(Context context)  {
        loadOptionsOrDefault(context);
        loadLegacyOrReset(context);
        loadProgressOrInit(context);
    }

    /**
     * Writes the high-score table, then best times and stats, each with a checksum so loadAllPrefs
     * can tell a missing or altered file from a valid one.
     */
    void saveAll(Context context)  {
        prepareSaveSlot(context);
        saveScoreData(context);
        saveTrialData(context);
    }


    /**
     * The screenshot could not be shared. Runs on the GL thread, so the toast is posted to the UI
     * thread.
     */
    void showError() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                android.widget.Toast.makeText(MainActivity.instance, "Sorry, the screenshot could not be shared.", android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Records score in the best score and the five-entry high-score table, kept in descending
     * order. bestScoreGap is 0 when the score is a new best. Returns the 1-based rank, or 0 when
     * the score is below all five entries.
     */
    int rankHighScore(int score) {
        if (score > GameState.bestScore) {
            GameState.newBestScore = true;
            GameState.bestScore = score;
        }
        GameState.bestScoreGap= GameState.bestScore - score;
        for (int rank= 0; rank < 5; rank++) {
            // The first entry the score meets or beats takes it; lower entries shift down and the
            // fifth is dropped. Example: {900,700,500,300,100} with 600 becomes
            // {900,700,600,500,300} and returns 3. A tie places the new score above the old one.
            if (score >= GameState.highScores[rank]) {
                if (rank != 4) {
                    for (int i= 4; i != rank; i--) GameState.highScores[i]= GameState.highScores[i - 1];
                }
                GameState.highScores[rank]= score;
                return rank + 1;
            }
        }
        return 0;
    }

    /**
     * Replaces the track's best time when the current timer is strictly faster; a tie is not a
     * record.
     */
    boolean isNewTrackRecord(int track) {
        // minutes * 1000 + seconds * 10 + fraction orders times correctly because seconds * 10
        // stays under 600 and fraction under 1: 1:13.99 gives 1130.99, below 1:14.00 at 1140.
        if (GameState.timerMinutes * 1000 + GameState.timerSeconds * 10 + GameState.timerFraction
                < GameState.bestMinutes[track] * 1000 + GameState.bestSeconds[track] * 10 + GameState.bestFractions[track]) {
            GameState.bestMinutes[track] = GameState.timerMinutes;
            GameState.bestSeconds[track] = GameState.timerSeconds;
            GameState.bestFractions[track] = GameState.timerFraction;
            return true;
        }
        return false;
    }

    /**
     * Half-open rectangle [x1, x1+w) × [y1, y1+h) tested against the pending tap. The tap is not
     * consumed. Callers clear screenTapped themselves when a tap should stop other buttons from
     * reacting to it.
     */
    boolean isTapIn (float x1, float y1, float w, float h) {
        if (GameState.screenTapped) {if (GameState.tapX >= x1 && GameState.tapX < x1 + w) {if (GameState.tapY >= y1 && GameState.tapY < y1 + h) {return true;}}}
        return false;
    }


    /**
     * Same half-open test against the live touch rather than the pending tap; true on every frame
     * the touch stays inside.
     */
    boolean isTouchInside (float x1, float y1, float w, float h) {
        if (GameState.touchActive) {if (GameState.touchX >= x1 && GameState.touchX < x1 + w) {if (GameState.touchY >= y1 && GameState.touchY < y1 + h) {return true;}}}
        return false;
    }

    /**
     * Drops the current touch so isTouchInside returns false until new input sets touchActive
     * again.
     */
    void clearSpecialFlags() {
        GameState.touchActive= false;
        GameState.touchMoved= false;
    }

    /**
     * Target distance grows by 100 per level: level 0 gives 200, level 3 gives 500.
     */
    void computeTargetScore() {
        GameState.distance= (GameState.levelInWorld+1)*100 + 100;
    }

    /**
     * Mode 0 draws the emergency icon, the distance box, banners A and C and the countdown; mode 1
     * draws the counter box, the timer box and banners A, B and D; mode 3 draws only the counter
     * box; other modes draw nothing.
     */
    void drawHud() {
        if (GameState.gameMode==0) {
            drawEmergencyIcon();
            drawLeftHud();
            tickPending();
            drawTimerBar();
        } else if (GameState.gameMode==1) {
            drawTrackQueue();
            drawBadgeBox();
            // While the game is holding, banners are neither drawn nor advanced; pause instead
            // redraws them at a frozen phase.
            if (!GameContext.game.isHolding()) tickAll();
        } else if (GameState.gameMode==3) {
            drawTrackQueue();
        }
    }

    /**
     * Runs the emergency event each frame: an idle phase counts nextEventTimer down, an active
     * phase gives the player eventTimer frames to tap, and running out stops the runner.
     */
    private void updateEmergencyEvent() {

        if (GameState.eventsSuspended) return;
        // Nothing advances while the runner is on the ground, stunned or airborne, so both the
        // delay and an active event freeze.
        if (GameContext.runner.onGround || GameContext.runner.stunned || GameContext.runner.airborne) return;
        // A showing countdown cancels an active event and its banner; no new event starts until
        // countdownFrames returns to 0.
        if (GameState.countdownFrames!=0) {
            if (emergencyActive) {
                resetTimerState();
                stopTimerC();
            }
            return;
        }
        if (!emergencyActive) {
            if (nextEventTimer != 0) {
                nextEventTimer -= 1;
            } else {
                // This delay is refilled as the current event starts, so it is the wait after this
                // event ends, and it shrinks with progress: under 30 percent 13 to 16 seconds,
                // from 75 percent 7 to 10 seconds. Example: progress 50 gives ((r & 3) + 11) * 60,
                // 660 to 840 frames.
                float progress = GameContext.runner.progressPercent;
                if (progress < 30) {
                    nextEventTimer = ((GameState.random.nextInt() & 3)+13)*60;
                }else if (progress < 45) {
                    nextEventTimer = ((GameState.random.nextInt() & 3)+12)*60;
                }else if (progress < 60) {
                    nextEventTimer = ((GameState.random.nextInt() & 3)+11)*60;
                }else if (progress < 75) {
                    nextEventTimer = ((GameState.random.nextInt() & 3)+8)*60;
                }else {
                    nextEventTimer = ((GameState.random.nextInt() & 3)+7)*60;
                }
                emergencyActive = true;
                // 239 divided by 60 truncates to 3, so the displayed value steps 3, 2, 1, 0.
                // drawEmergencyIcon adds 1 to show 4 down to 1.
                eventTimer = 60*4-1;
                startTimerIfIdle();
            }
        } else {
            // A tick sound plays once per 60-frame second, including the event's first frame
            // because lastMinute starts at -1.
            minutesLeft= eventTimer / 60;
            if (lastMinute != minutesLeft) {
                lastMinute = minutesLeft;
                GameContext.sounds.playTick();
            }
            if (eventTimer != 0) {
                eventTimer -= 1;
                // The tap zone is the top third of the width by top quarter of the height, around
                // the icon drawEmergencyIcon draws; a tap on the frame that brings eventTimer to 0
                // still counts.
                if (isTapIn(0,0,GameState.screenWidth/3,GameState.screenHeight/4))
                {
                    GameContext.sounds.playConfirm();
                    resetTimerState();
                    stopTimerC();
                    // Sets promptCooldown to 2, which makes hasPanel return false twice
                    // before it returns true again.
                    resetStateFlag();
                    // Logs a Special3 event with the run's progress percent, then adds a rolled
                    // number of coins to the step count.
                    GameState.eventParams.clear();
                    GameState.eventParams.put("PercentComp", ""+GameContext.runner.progressPercent);
                    FlurryAgent.logEvent("Special3", GameState.eventParams);
                    GameContext.entities.spawnFlyingCoin();
                    GameContext.games.setStepCount(GameContext.games.getStepCount()+GameContext.ads.rollCoinBonus());
                }
            } else {
                // Time ran out: the runner stops and the current checkpoint is stored so a save
                // made now resumes there; stunned being true also makes later calls return early.
                GameContext.runner.stunned = true;
                GameState.moving= false;
                RunnerController.lastCheckpoint = GameContext.track.currentCheckpoint();
                GameState.emergencyStops += 1;
                resetTimerState();
            }
        }
    }

    /**
     * Clearing lastMinute makes the next event's first frame play its tick.
     */
    private void resetTimerState()  {
        emergencyActive = false;
        lastMinute = -1;
    }

    int getCount() { return GameState.emergencyStops; }

    boolean isActive() { return emergencyActive; }

    /**
     * Shows the countdown as whole 60-frame seconds in a box below a header sprite, with the score
     * card when countdownCardVisible is set.
     */
    private void drawTimerBar() {
        if (GameState.countdownFrames==0) return;
        int minutesLeft= GameState.countdownFrames / 60;
        float sf= 150f * GameState.scale;
        float iconSize= 260f * GameState.scale;
        float the_x= (float) (GameState.screenWidth/2) - sf/2f;
        // The header sprite is scaled so its height becomes 170 scale units, keeping its aspect
        // ratio; the lines after each measure call scale GameState.spriteWidth and spriteHeight
        // before drawing.
        GameContext.renderer.measure(11); float prop= 170f / (GameState.spriteHeight/GameState.scale); GameState.spriteWidth*= prop; GameState.spriteHeight*= prop;
        GameContext.renderer.draw(11, (float) (GameState.screenWidth/2) - (GameState.spriteWidth/2f), (iconSize-sf/2) - GameState.spriteHeight, GameState.spriteWidth, GameState.spriteHeight, false, false);
        GameContext.renderer.draw(63,the_x-sf,iconSize-sf/2,sf*3.f,sf*2.f,false,false);
        // During the last 59 frames the value is 0 and blinks, drawn only when bit 1 of
        // frameCounter is set, two of every four frames.
        if (minutesLeft > 0 || (GameState.frameCounter &2) == 2) drawNumberWithSeparator(minutesLeft, the_x, iconSize, sf, sf, false);
        if (GameState.countdownCardVisible) GameContext.hud.drawScoreCard(1, false, false,false);

    }

    /**
     * Blinks while an event is active, shown when bit 3 of frameCounter is set, 8 of every 16
     * frames, and steady while paused; the digit is drawn at 0.3 of the doubled icon size.
     */
    private void drawEmergencyIcon() {
        if (GameContext.runner.onGround || GameContext.runner.stunned || GameContext.runner.airborne) return;
        if (emergencyActive && ( ((GameState.frameCounter &8) == 8 || GameState.paused))) {
            GameContext.renderer.measure(61); GameState.spriteWidth*= 2f; GameState.spriteHeight*= 2f;
            GameContext.renderer.draw(61, GameState.scale*44f, GameState.scale*44f, GameState.spriteWidth, GameState.spriteHeight, false, false);
            GameContext.hud.drawSymbol132(GameContext.hud.minutesLeft+1, (int)(234f*GameState.scale), (int) (GameState.scale*161f),(int)(GameState.spriteWidth*0.3) , (int)(GameState.spriteHeight*0.3));
        }
    }

    /**
     * Distance box at the bottom right; the number is drawn right to left from x + 4q, so five
     * digits fill 350 of its 370 scale units.
     */
    private void drawLeftHud() {
        float h = 114.f * GameState.scale; float w = GameState.scale * 370.f; float q= GameState.scale * 70.f;
        float x = (float) (GameState.screenWidth) - w; float y= (float) (GameState.screenHeight) - h;
        GameContext.renderer.draw(187, x, y, w,h , false, false);
        drawNumber145(GameState.distance, x+q*4f, y + (h-q)/2 + GameState.scale*4f,q,q);
    }

    /**
     * The counter shows scaleMultiplier * 4, truncated.
     */
    private void drawTrackQueue() {
        int coins = (int) (GameContext.runner.scaleMultiplier * 4f);
        float h = 114.f * GameState.scale; float w = GameState.scale * 230.f; float q= GameState.scale * 70.f;
        float o= GameState.scale * 4f; float d =  q*2f;
        float y = (float) (GameState.screenHeight) - h;
        boolean doNodes= true;
        // While introTimer runs, the box is hidden when bit 2 of frameCounter is set, 4 of every 8
        // frames.
        if (introTimer !=0) {if ((GameState.frameCounter & 4) == 4) doNodes=false; introTimer--;}

        if (doNodes) {
            GameContext.renderer.draw(187, 0,y, w,h , false, false);
            drawNumber145(coins, d+0f, y + (h-q)/2 + o,q,q);
        }
        if (popupTimer !=0) {
            // The popup shows targetY * 4 truncated, only for values above 9; it centers two
            // digits on the screen middle and shifts right by half a box for three.
            int savedSpeed= (int) (GameContext.runner.targetY * 4f);

            if (savedSpeed > 9) {
                float j = GameState.scale * 150f;
                float top= (float) (GameState.screenHeight / 2) - GameState.scale * 200f;
                float yy= top - j/2;
                float the_x= (float) (GameState.screenWidth / 2) + j/2f;
                int digits= 3;
                if (savedSpeed < 100) {the_x= (float) (GameState.screenWidth / 2); digits= 2;}

                GameContext.renderer.draw(63, the_x-j/2- (float)(digits-1)*j, yy-j/2, j*(float)((digits+1)) , j*2, false, false);
                // The number blinks with bit 1 of frameCounter while introTimer is still running.
                if (introTimer == 0 || (GameState.frameCounter &2) == 2) drawNumberWithSeparator (savedSpeed, the_x, yy, j, j, false);
            }
            popupTimer--;
        }

    }

    /**
     * Timer box at the bottom right. When hudHighlight is 14 it pulses around its own center, with
     * scale = pingPong(frameCounter & 15, 0, 7) / 12 + 1, from 1 to about 1.58, applied only while
     * bits 4 and 5 are set, 16 of every 64 frames.
     */
    private void drawBadgeBox() {
        float h = 114.f * GameState.scale; float w = GameState.scale * 450.f; float q= GameState.scale * 70.f;
        float o= GameState.scale * 4f; float d =  q*5.f; float p = GameState.scale * 10f;
        float x = (float) (GameState.screenWidth) - w; float y= (float) (GameState.screenHeight) - h;
        if (GameState.hudHighlight == 14) {
            float w0= w; float h0= h; float q0= q;
            // Example: pingPong gives 3, so the scale is 1.25.
            float scale= GameContext.hud.pingPong(GameState.frameCounter&15,0,7)*0.083333336f + 1.0f;
            if ((GameState.frameCounter&0x30)==0x30) {q0 = scale*q; w0 = w*scale; h0 = h*scale;}
            x= x+((w-w0)/2) ; y= y+((h-h0)/2);
            float lead= 5f * q0;
            GameContext.renderer.draw(187, x, y, w0,h0 , false, false);
            drawTimeDigits(GameState.timerMinutes, GameState.timerSeconds, GameState.timerFraction, x + lead + p, y + (h-q)/2 + o, q0,q0);
            return;
        }
        GameContext.renderer.draw(187, x, y, w,h , false, false);
        drawTimeDigits(GameState.timerMinutes, GameState.timerSeconds, GameState.timerFraction, x + d + p, y + (h-q)/2 + o,q,q);
    }

    /**
     * Lays out glyphs right to left from x: hundredths and tenths, a half-width divider, two
     * second digits, a half-width separator, then minutes as a single glyph, so minutes should be
     * 0 to 9. Example: 1:07.50 gives 0, 5, divider, 7, 0, separator, 1.
     */
    private void drawTimeDigits(int minutes, int seconds, float fraction, float x, float y, float w, float h) {
        fraction*= 100;
        int j= (int) fraction;
        drawSymbol145(j %10,x-w*0f,y,w,h);
        drawSymbol145((j/10) % 10,x-w*1f,y,w,h);
        drawDividerSprite(x-w*1.5f,y,w/2f,h);
        drawSymbol145((seconds) % 10,x-w*2.5f,y,w,h);
        drawSymbol145((seconds/10) % 10,x-w*3.5f,y,w,h);
        drawSymbol155(x-w*4f,y,w/2f,h);
        drawSymbol145(minutes,x-w*5f,y,w,h);

    }

    /**
     * Mode 0 ticks banners A and C; the result of tickFlashA is ignored, so banner B never follows
     * A here.
     */
    private void tickPending() {
        if (flashTimerA > 0) {
            tickFlashA();
        }
        if (flashTimerC > 0) {
            tickFlashC();
        }
    }

    /**
     * Advances banner A one frame and redraws it; returns true only on the frame it finishes.
     * While paused it redraws the frozen phase without counting.
     */
    private boolean tickFlashA() {
        if (GameState.paused) {drawCountdownDial(phase); return false;} else {phase += 8;}
        if (phase >= 360) {
            phase = 0;
            if (blinkState) {blinkState = false;} else {blinkState = true;}
        }
        drawCountdownDial(phase);
        int themark= GameState.challengePlays;
        if (GameState.gameMode ==0) themark= GameState.lhGames;
        // The banner lasts 135 frames, or 90 once the player has more than 14 plays: lhGames in
        // mode 0, challengePlays otherwise. Starting from 1, it reaches 135 after 134 ticks.
        int limit= 135; if (themark > 14) limit= 90;
        flashTimerA++; if (flashTimerA >= limit) {flashTimerA = -1; return true;}
        return false;
    }

    /**
     * Banner C lasts 60 * 3.75 = 225 frames, or 90 once lhGames exceeds 14; phase wraps at 360
     * without toggling blinkState.
     */
    private boolean tickFlashC() {
        if (GameState.paused) {drawResultBanner(phase); return false;} else {phase += 8;}
        if (phase >= 360) {phase = 0;}
        drawResultBanner(phase);
        float speed= 3.75f; if (GameState.lhGames > 14) speed= 1.5f;
        flashTimerC++; if (flashTimerC >= 60*speed) {flashTimerC = -1; return true;}
        return false;
    }

    /**
     * Phase steps by 16, twice as fast as the other banners; the banner lasts 110 frames, or 44
     * once challengePlays exceeds 14.
     */
    private boolean tickSpinner() {
        if (GameState.paused) {drawGearsSpinning(phase); return false;} else {phase += 16;}
        if (phase >= 360) {phase = 0;}
        drawGearsSpinning(phase);
        int limit= 110; if (GameState.challengePlays > 14) limit= 44;
        flashTimerB++; if (flashTimerB >= limit) {flashTimerB = -1; return true;}
        return false;
    }

    /**
     * Banner D always lasts 60 * 1.5 = 90 frames.
     */
    private boolean tickIntro() {
        if (GameState.paused) {drawIntroText(phase); return false;} else {phase += 8;}
        if (phase >= 360) {phase = 0;}
        drawIntroText(phase);
        float speed= 1.5f;
        flashTimerD++; if (flashTimerD >= 60*speed) {flashTimerD = -1; return true;}
        return false;
    }


    /**
     * Draws a panel widened by 460 scale units at the screen center with a gauge on each side and
     * three stacked lines of text 12 to 14.
     */
    private void drawCountdownDial(int phase) {
        int base_delta= (int) (460 * GameState.scale);

        GameContext.renderer.measure(203); GameState.spriteWidth*= 2.5f; GameState.spriteHeight*= 2.5f; GameState.spriteWidth+= (float) base_delta;
        float left= (float) (GameState.screenWidth/2) - GameState.spriteWidth/2f;
        float top= (float) (GameState.screenHeight/2) - GameState.spriteHeight/2f;
        GameContext.renderer.draw(203, left, top, GameState.spriteWidth, GameState.spriteHeight, false, false);
        float originalX= GameState.spriteWidth + left;

        GameContext.renderer.measure(202); GameState.spriteWidth*= 2.5f; GameState.spriteHeight*= 2.5f; float the_x= left - GameState.spriteWidth + GameState.spriteWidth/2f; float the_y= top + GameState.spriteHeight/2f;
        // the two gauges pulse in turn over a 360-step cycle
        if (phase < 88 || phase >= 88+88 && phase < 88+88+88) {
            // With phase stepping by 8, 0, 88, 176 and 264 are hit exactly, so each pulse restarts
            // on time; pingPong(frame, 0, 9) * 0.125 + 1 grows each gauge up to 2.125 times.
            if (phase == 0 || phase == 88+88) {frameX= 0;}
            float scale= GameContext.hud.pingPong(frameX,0,9)*0.125f + 1.f;
            GameState.spriteWidth*= scale; GameState.spriteHeight*= scale; frameX++;
        }

        GameContext.renderer.draw(202, the_x-GameState.spriteWidth/2f, the_y-GameState.spriteHeight/2f, GameState.spriteWidth, GameState.spriteHeight, true, false);
        GameContext.renderer.measure(202); GameState.spriteWidth*= 2.5f; GameState.spriteHeight*= 2.5f; the_x= originalX + GameState.spriteWidth/2f; the_y= top + GameState.spriteHeight/2f;
        if ( (phase >= 88 && phase < 88+88) || (phase >= 88+88+88 )) {
            if (phase == 88 || phase == 88+88+88) {frameY= 0;}
            float scale= GameContext.hud.pingPong(frameY,0,9)*0.125f + 1.f;
            GameState.spriteWidth*= scale; GameState.spriteHeight*= scale; frameY++;
        }
        GameContext.renderer.draw(202, the_x-GameState.spriteWidth/2f, the_y-GameState.spriteHeight/2f,GameState.spriteWidth,GameState.spriteHeight,false,false);

        // Each line is centered by assuming every glyph is hsize wide: length * hsize / 2 left of
        // the middle.
        float hsize= GameState.scale*80f; float vmove= 30f;
        String text= getLocalizedText(12);
        the_x= (float) (GameState.screenWidth/2) - text.length() * hsize/2f;
        drawText(text,the_x,top+GameState.scale*vmove,hsize,hsize);
        text= getLocalizedText(13); the_x= (float) (GameState.screenWidth/2) - text.length() * hsize/2f;
        drawText(text,the_x,top+GameState.scale*vmove+hsize,hsize,hsize);
        text= getLocalizedText(14); the_x= (float) (GameState.screenWidth/2) - text.length() * hsize/2f;
        drawText(text,the_x,top+GameState.scale*vmove+hsize+hsize,hsize,hsize);

    }

    private void drawGearsSpinning(int phase) {
        int base_delta= (int) (phase * GameState.scale) + 100;
        float dx= (float) (GameState.screenWidth /4); float x= (float) (GameState.screenWidth /2) + dx;
        float vmy;
        // The languages that getLocalizedText maps to translated tables get a taller 6.2 scale;
        // all others use 3.2.
        if (GameState.language != 4 && GameState.language != 11 && GameState.language != 7 && GameState.language != 5 && GameState.language != 2) {vmy= 3.2f;} else {vmy= 6.2f;}

        GameContext.renderer.measure(203); GameState.spriteWidth*= 2.5f; GameState.spriteHeight*= vmy; GameState.spriteWidth+= (float) (base_delta);
        GameContext.renderer.drawRotated(203, (float) (GameState.screenWidth /2) + dx - GameState.spriteWidth/2f, (float) (GameState.screenHeight/2) - GameState.spriteHeight/2f, GameState.spriteWidth, GameState.spriteHeight, 90, dx + (float) (GameState.screenWidth /2), (float) (GameState.screenHeight/2), false, false);

        GameContext.renderer.measure(202); GameState.spriteWidth*= vmy; GameState.spriteHeight*= vmy; float the_x= x - GameState.spriteWidth/2f; float the_y= (float) (GameState.screenHeight/2) - GameState.spriteHeight - base_delta/2;
        GameContext.renderer.drawRotated(202, the_x, the_y, GameState.spriteWidth, GameState.spriteHeight, 270, the_x + GameState.spriteWidth/2f, the_y + GameState.spriteHeight/2f,false,false);
        the_y= (float) (GameState.screenHeight/2) + base_delta/2;
        GameContext.renderer.measure(202); GameState.spriteWidth*= vmy; GameState.spriteHeight*= vmy;

        GameContext.renderer.drawRotated(202, the_x, the_y, GameState.spriteWidth, GameState.spriteHeight, 90, the_x + GameState.spriteWidth/2f, the_y + GameState.spriteHeight/2f,false,false);

        float linePx= 70f*GameState.scale; float startY= (float) (GameState.screenHeight/2) - linePx*2f;
        String text= getLocalizedText(15); float xt= x - ((text.length())*linePx)/2f;
        drawText(text,xt,startY,linePx,linePx);
        text= getLocalizedText(16); xt= x - ((text.length())*linePx)/2f;
        drawText(text,xt,startY+=linePx,linePx,linePx);
        text= getLocalizedText(17); xt= x - ((text.length())*linePx)/2f;
        drawText(text,xt,startY+=linePx,linePx,linePx);
        text= getLocalizedText(18); xt= x - ((text.length())*linePx)/2f;
        drawText(text,xt,startY+linePx,linePx,linePx);

    }

    /**
     * Picks the table by GameState.language; languages with no table of their own fall back to
     * English. Index 84 has one-off texts for languages 1, 10 and 14, and any index above 100
     * returns entry 0, a blank.
     */
    static String getLocalizedText(int offsetIndex) {
        String[] sa= englishTexts;
        if (offsetIndex==84 && GameState.language == 1) return "Dotek!";
        if (offsetIndex==84 && GameState.language == 10) return "Dotknij!";
        if (offsetIndex==84 && GameState.language == 14) return "Tekan!";
        if (GameState.language == 2) sa= germanTexts;
        else if (GameState.language == 7) sa= italianTexts;
        else if (GameState.language == 11) sa= portugueseTexts;
        else if (GameState.language == 4) sa= spanishTexts;
        else if (GameState.language == 5) sa= frenchTexts;
        return sa[offsetIndex > 100 ? 0 : offsetIndex];
    }

    /**
     * Draws texts 22, 18 and 23 over a panel anchored above the entity focus point; the panel is
     * 790 scale units wide for languages 4, 11, 7 and 2 and 580 otherwise.
     */
    private void drawIntroText(int phase) {
        // Skipped for phases 158 to 180 and from 298, so with steps of 8 the text vanishes at 160,
        // 168, 176 and 304 to 352, blinking twice per cycle.
        if ((phase >= 158 && phase <= 180) || (phase >= 298)) return;
        float sf= 78.f*GameState.scale;
        float vmove= 30f; float left= GameContext.entities.getFocusX()-GameState.scale*50f; float w= GameState.scale*580f;
        float y= GameContext.entities.getFocusY()-GameState.scale*400f;
        GameContext.renderer.measure(203); GameState.spriteHeight*= 2.5f;
        if ((GameState.language == 4 || GameState.language == 11 || GameState.language == 7 || GameState.language == 2)) w= GameState.scale*790f;
        GameState.spriteWidth= w;
        GameContext.renderer.draw(203, left, y, GameState.spriteWidth,GameState.spriteHeight,false,false);
        float the_x= left + GameState.spriteWidth/2f;
        String text= getLocalizedText(22); float xt= the_x - ((text.length())*sf)/2f;
        drawText(text,xt,y+GameState.scale*vmove,sf,sf);
        text= getLocalizedText(18); xt= the_x - ((text.length())*sf)/2f;
        drawText(text,xt,y+GameState.scale*vmove+sf,sf,sf);
        text= getLocalizedText(23); xt= the_x - ((text.length())*sf)/2f;
        drawText(text,xt,y+GameState.scale*vmove+sf+sf,sf,sf);

    }

    /**
     * Draws the animated icon at the top right and the step count right-aligned to its left with
     * thousands separators.
     */
    void drawScoreHeader() {
        float y= GameState.scale*10f;
        GameContext.renderer.measure(41); float w= (GameState.spriteWidth*=1.5f)/2; float x= (float) (GameState.screenWidth) - w - (GameState.scale*14f);

        // (frameCounter >> 2) & 15 picks a new slot every 4 frames, cycling every 64.
        int j= selectedIndex=(GameState.frameCounter >> 2) & 15;
        j= iconIds[j];
        GameContext.renderer.measure(j);
        GameState.spriteWidth*= 1.5f; GameState.spriteHeight*= 1.5f;
        GameContext.renderer.draw(j, x - GameState.spriteWidth/2f, y, GameState.spriteWidth,GameState.spriteHeight,false,false);

        GameContext.renderer.measure(157); GameState.spriteWidth*= 1.5f; GameState.spriteHeight*= 1.5f;
        // The number's right edge is one 1.5-scaled digit width plus 4 pixels left of the icon's
        // half width.
        float moveAmt= drawNumberWithSeparator(GameContext.games.getStepCount(), (x - (w) - GameState.spriteWidth - 4f), y + GameState.scale*26f, GameState.spriteWidth,GameState.spriteHeight,true);
        numberEndX= moveAmt;
    }


    /**
     * The button pulses by up to 1 + 7/24 ≈ 1.29 while bits 5 and 6 of frameCounter are set, which
     * is 32 of every 128 frames. A tap inside clears screenTapped before opening the menu, so the
     * same tap cannot also trigger something else.
     */
    void drawButton(int index, float centerX, float centerY) {
        GameContext.renderer.measure(188);
        float scale= GameContext.hud.pingPong(GameState.frameCounter&15,0,7)*0.041666668f + 1.0f;
        float w= GameState.spriteWidth*1.9f; float h= GameState.spriteHeight*1.9f;
        if ((GameState.frameCounter&0x60)==0x60) {
            w*=scale; h*=scale;
        }
        float exitLeft= centerX - w/2.f; float exitTop= centerY - h/2.f;
        GameContext.renderer.draw(188, exitLeft, exitTop, w,h, false, false);
        if (isTapIn(exitLeft,exitTop, w,h)) { GameState.screenTapped = false; GameContext.screen.showGameInfo(index, false, false);}
    }

    /**
     * Draws the animated reward card at one of three layouts: default, big (x 350, button scale
     * 1.8) or popup (x 670, a quarter down the screen, doubled icon). A button, when asked for,
     * sits to the right of the last drawn element and opens the game info screen.
     */
    void drawScoreCard(int index,boolean hasButton,boolean big,boolean popup) {
        float y= GameState.scale*10f; float x= 90f*GameState.scale; float scale= 0.84000003f; float buttonScale;
        if (big) {x= 350f*GameState.scale; buttonScale= 1.8f;} else if (popup){x= GameState.scale*670f; y= GameState.screenHeight/4; buttonScale= 2.1f; scale= 2.0f;} else {buttonScale= 2.1f;}

        // The frame id comes from frameForTick every 4 frames; bit 16 is split off and passed as
        // draw's first boolean, and the low 16 bits are the sprite id.
        int j= GameContext.entities.frameForTick(GameState.frameCounter >> 2);
        boolean done= true;
        boolean horiz= (65536&j) != 0; j&= 65535;

        GameContext.renderer.measure(j);
        GameState.spriteWidth*= scale; GameState.spriteHeight*= scale;
        GameContext.renderer.draw(j, x - GameState.spriteWidth/2f, y, GameState.spriteWidth,GameState.spriteHeight,horiz,false);
        if (!popup) {
            GameContext.renderer.measure(157); GameState.spriteWidth*= 1.5f; GameState.spriteHeight*= 1.5f;
            int level= GameContext.games.getRewardLevel();
            x+= 70f * GameState.scale; y+= GameState.scale * 26f;
            // x becomes the right end of the count, which places the button just after it.
            x= drawCountWithLabel(level, x, (float) y, GameState.spriteWidth,GameState.spriteHeight);
            y+= GameState.spriteHeight/2;
        } else {
            // When resumeSlot23 is 0 the popup adds text 51 with sprite 218 over its last
            // character; otherwise it shows text 83 centered as if two characters shorter.
            if (GameState.resumeSlot23 == 0) {
                GameContext.renderer.measure(157); GameState.spriteWidth*= 3.5f; GameState.spriteHeight*= 3.5f;
                int level= GameContext.games.getRewardLevel();
                y+= GameState.scale * 65f;
                drawCountWithLabel(level, x + 150f * GameState.scale, (float) y, GameState.spriteWidth,GameState.spriteHeight);
                y+= (GameState.spriteHeight + 80f*GameState.scale);
                float hsize= GameState.scale*85f; if (GameState.language == 7 || GameState.language == 5) hsize= GameState.scale * 76f;
                String text= getLocalizedText(51);
                x= (float) (GameState.screenWidth/2) - (text.length()*hsize)/2f;
                drawTextCentered(text,x,y,hsize,hsize); x+= hsize*(text.length()-1);
                GameContext.renderer.measure(218); GameContext.renderer.draw(218, x, y-GameState.scale*10f, GameState.spriteWidth*1.5f,GameState.spriteHeight*1.5f,false,false);
            } else {
                GameContext.renderer.measure(157); GameState.spriteWidth*= 3.5f; GameState.spriteHeight*= 3.5f;
                int level= GameContext.games.getRewardLevel();
                y+= GameState.scale * 65f;
                drawCountWithLabel(level, x + 150f * GameState.scale, (float) y, GameState.spriteWidth,GameState.spriteHeight);
                y+= (GameState.spriteHeight + 80f*GameState.scale);
                float hsize= GameState.scale*85f;
                String text= getLocalizedText(83);
                x= (float) (GameState.screenWidth/2) - ((text.length()-2)*hsize)/2f;
                drawTextCentered(text,x,y,hsize,hsize);
            }
        }

        if (hasButton) {
            GameContext.renderer.measure(188);
            float scale2= GameContext.hud.pingPong(GameState.frameCounter&15,0,7)*0.041666668f + 1.0f;
            float w= GameState.spriteWidth*buttonScale; float h= GameState.spriteHeight*buttonScale;
            float centerX= x + (w/2f + GameState.scale*20f);
            if ((GameState.frameCounter&0x60)==0x60) {
                w*=scale2; h*=scale2;
            }
            float exitLeft= centerX - w/2.f; float exitTop= y - h/2.f;
            GameContext.renderer.draw(188, exitLeft, exitTop, w,h, false, false);

            // A pending auto offer is consumed on the first big card once lhGames exceeds 3. It
            // opens the screen without a tap when the reward level is 0, at least 1000 steps are
            // held and lhGames is a multiple of 10; since such a count is also a multiple of 5,
            // statSs must be non-zero.
            if (big && GameState.autoOfferPending && GameState.lhGames > 3) {
                GameState.autoOfferPending = false;
                if ((GameState.statSs != 0 || GameState.lhGames % 5 != 0) && GameContext.games.getRewardLevel() == 0
                        && GameContext.games.getStepCount() >= 1000 && GameState.lhGames % 10 == 0) {
                    GameState.offerVisible = false;
                    GameState.eventParams.clear();
                    GameState.eventParams.put("Inst", "BoughtAPs - AUTO 2");
                    FlurryAgent.logEvent("Options_GameInfo", GameState.eventParams);
                } else {
                    done = false;
                }
            } else {
                done = false;
            }

            // A tap clears screenTapped before opening the screen so the same tap reaches no other
            // button; only a tap sets buttonCooldown to 15.
            if (done || isTapIn(exitLeft,exitTop, w,h)) { GameState.screenTapped = false; GameContext.screen.showGameInfo(index, done, false);
                if (!done) GameState.buttonCooldown = 15;
            }
        }

    }

    void drawButtonsHelp() {
    }

    /**
     * Draws the emergency banner at the top of the screen; the panel widens as phase rises, and
     * texts 19 to 21 get per-language sizes so the longer translations fit.
     */
    private void drawResultBanner(int phase) {
        float deltaX= GameState.scale * 100f; float vmove= 30f; float w= GameState.scale * 700f;
        GameContext.renderer.measure(203); GameState.spriteWidth*= 2.5f; GameState.spriteHeight*= 2.5f; GameState.spriteWidth+= (float) ((int) (phase * GameState.scale) + 100);
        float x= (float) (GameState.screenWidth /2) + deltaX - GameState.spriteWidth/2f;
        float the_y= (float) (GameState.screenHeight/12) - GameState.spriteHeight/2f;
        GameContext.renderer.draw(203, x, the_y, w + GameState.spriteWidth/2f, GameState.spriteHeight, false, false);
        GameContext.renderer.measure(202); GameState.spriteWidth*= 2.5f; GameState.spriteHeight*= 2.5f;
        GameContext.renderer.draw(202, deltaX + (x - GameState.spriteWidth), the_y, GameState.spriteWidth, GameState.spriteHeight, true, false);
        float hsize= 78f*GameState.scale; float smallf= GameState.scale*68f; float bigf= GameState.scale*73f; x= (float) (GameState.screenWidth /2) + GameState.scale*300f;
        float the_x;
        String text= getLocalizedText(19);
        // For languages 4, 11, 7 and 5 the first line is drawn at 68 scale units and centered as
        // if three characters longer.
        if (GameState.language == 4 || GameState.language == 11 || GameState.language == 7 || GameState.language == 5) {
            the_x= x - ((text.length()+3)*smallf)/2f;
            drawText(text,the_x,the_y + GameState.scale*vmove,smallf,smallf);
        } else {
            the_x= x - ((text.length())*hsize)/2f;
            drawText(text,the_x,the_y + GameState.scale*vmove,hsize,hsize);
        }
        text= getLocalizedText(20);
        if (GameState.language == 7) {drawTextCentered(text,x - ((text.length())*hsize)/2f,the_y + GameState.scale*vmove +hsize,hsize,hsize);
        } else if (GameState.language == 5) {
            drawText(text,x - ((text.length()+1)*bigf)/2f,the_y + GameState.scale*vmove +hsize+hsize/6f,bigf,bigf);
        } else drawText(text,x - ((text.length())*hsize)/2f,the_y + GameState.scale*vmove +hsize,hsize,hsize);
        text= getLocalizedText(21);
        if (GameState.language == 11) {drawText(text,x - ((text.length())*bigf)/2f,the_y + GameState.scale*vmove +hsize+hsize+hsize/4f,bigf,bigf);
        } else if (GameState.language == 5) {drawTextCentered(text,x - ((text.length())*bigf)/2f,the_y + GameState.scale*vmove +hsize+hsize+hsize/4f,bigf,bigf);
        }
        else drawText(text,x - ((text.length())*hsize)/2f,the_y + GameState.scale*vmove +hsize+hsize,hsize,hsize);
    }

    /**
     * Returns true every other call: cooldown 0 gives true and sets 1, then 1 drops to 0 and gives
     * false. After resetStateFlag sets 2, the next calls give false, false, true. While the top
     * score is under 500 the cooldown is forced to 0, so every call returns true.
     */
    boolean hasPanel() {
        if (GameState.highScores[0] < 500) {
            GameState.promptCooldown = 0;
        }
        if (GameState.promptCooldown == 0) {
            GameState.promptCooldown= 1;
            return true;
        }
        GameState.promptCooldown-= 1;
        return false;
    }

    /**
     * Same layout as the emergency icon, with the digit fixed at 0.
     */
    private void drawPausedOverlay() {
        GameContext.renderer.measure(61); GameState.spriteWidth*= 2f; GameState.spriteHeight*= 2f;
        GameContext.renderer.draw(61, GameState.scale*44f, GameState.scale*44f,  GameState.spriteWidth,  GameState.spriteHeight, false, false);
        GameContext.hud.drawSymbol132(0 , (int)(234f*GameState.scale), (int) (GameState.scale*161f),(int)( GameState.spriteWidth*0.3), (int)( GameState.spriteHeight*0.3));
    }

    /**
     * Draws a panel with the emergency icon and banner as a tip, then texts 24 and 25 with
     * narrower glyphs for German and Portuguese.
     */
    void drawPanel() {
        float size= 70f*GameState.scale; float narrow= GameState.scale*63f; float narrower= GameState.scale*62f;
        GameContext.renderer.measure(203);
        // width * (1300 / (width / scale)) equals 1300 * scale, so the panel is 1300 by 600 scale
        // units whatever the sprite size.
        float width= GameState.spriteWidth; GameState.spriteWidth= width*(1300f/(width/GameState.scale));
        float height= GameState.spriteHeight; GameState.spriteHeight= height*(600f/(height/GameState.scale));
        float top= GameState.screenHeight/5;
        GameContext.renderer.draw(203, (float) (GameState.screenWidth/2) - GameState.spriteWidth/2f, top, GameState.spriteWidth, GameState.spriteHeight, false, false);
        // The icon and banner are hidden while bits 3 and 4 of frameCounter are both set, 8 of
        // every 32 frames; the banner is drawn at phase 352, its widest.
        if ((GameState.frameCounter&0x18)!=0x18) {
            GameContext.renderer.measure(61); GameState.spriteWidth*= 0.9f; GameState.spriteHeight*= 0.9f;
            GameContext.renderer.draw(61, (float) (GameState.screenWidth/2) - GameState.spriteWidth/2f, top+50f, GameState.spriteWidth, GameState.spriteHeight, false, false);
            drawPausedOverlay();
            drawResultBanner(352);
        }
        String text= getLocalizedText(24);
        if (GameState.language == 2) {
            drawText(text,(float) (GameState.screenWidth/2) - text.length()*narrower/2f,top+40f+3f*size,narrower,narrower);
        } else {
            drawText(text,(float) (GameState.screenWidth/2) - text.length()*size/2f,top+40f+3f*size,size,size);
        }
        text= getLocalizedText(25);
        if (GameState.language == 11) {
            drawText(text,(float) (GameState.screenWidth/2) - text.length()*narrow/2f,top+40f+size*4.5f,narrow,narrow);
        } else {
            drawText(text,(float) (GameState.screenWidth/2) - text.length()*size/2f,4.5f*size+(top+40f),size,size);
        }
    }

    /**
     * Returns true only on the first call ever: a missing GDPR1 key reads as 10, then 777 is
     * stored, and any stored value other than 10 gives false.
     */
    boolean consumeGdprPrompt(Context context) {
        SharedPreferences pref= context.getSharedPreferences("ScGDPR", context.MODE_PRIVATE);
        if (pref.getInt("GDPR1", 10) == 10) {
            SharedPreferences.Editor e= pref.edit();
            e.putInt("GDPR1", 777);
            e.apply();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the eight-track total from the best times; fractions are rounded to hundredths
     * first so the total matches the shown digits.
     */
    void recalcTimeTotal() {
        GameState.totalSeconds= 0; GameState.totalMinutes= 0; GameState.totalFraction= 0f;
        for (int j= 0; j < 8; ++j) {
            GameState.totalFraction+= (float) (Math.round(GameState.bestFractions[j]*100.)/100.);
            // Each step adds under one second of fraction and under 60 seconds, so one carry per
            // track is enough. Example: two tracks of 1:14.60 give 2:29.20.
            if (GameState.totalFraction >= 1f) {GameState.totalFraction-= 1f; GameState.totalSeconds++;}
            GameState.totalSeconds+= GameState.bestSeconds[j]; if (GameState.totalSeconds >= 60)  {GameState.totalSeconds-= 60; GameState.totalMinutes++;}
            GameState.totalMinutes+= GameState.bestMinutes[j];
        }
    }

    /**
     * installDay 0 means no install day is known, which counts as day 0.
     */
    int daysSinceStart() {
        if (GameState.installDay == 0) {
            return 0;
        }
        return GameState.currentDay - GameState.installDay;
    }

    void setBaseline(float position) {
        anchorPosition = position;
    }

    /**
     * Moves the distance counter by whole steps between the anchor and position: moving forward
     * lowers the counter and moving back raises it. The remainder is pushed into lastPosition.
     * stepSize stays 0 until trackProgressMilestone has fired, and calling this before then divides by
     * zero.
     */
    void applyDrift(float position) {
        // Example: anchor 10, position 13.5 and step 1 lower distance by 3 and move lastPosition
        // back by 0.5.
        float anchor = anchorPosition;
        if (position > anchor) {
            float delta = position - anchor;
            float step = stepSize;
            int steps = (int) (delta / step);
            if (steps != 0) {
                GameState.distance -= steps;
            }
            lastPosition -= delta % step;
        } else {
            float delta = anchor - position;
            float step = stepSize;
            int steps = (int) (delta / step);
            if (steps != 0) {
                GameState.distance += steps;
            }
            lastPosition += delta % step;
        }
    }

    // bounces value back and forth between min and max
    int pingPong(int value, int min, int max) {
        // A triangle wave with period 2 * range for value of at least 0: with 0 to 7, values 0 to
        // 7 rise, 8 gives 6, 14 gives 0 and 15 gives 1.
        int range = max - min;
        return min + Math.abs((value + range) % (range * 2) - range);
    }

    // advances the race clock by one frame (60 frames per second)
    void advanceClock() {
        // The fraction is reset to 0 rather than reduced by 1, so float error from 60 additions is
        // dropped each second.
        if ((GameState.timerFraction += 0.016666668F) >= 1.0F) {
            GameState.timerFraction = 0.0F;
            if (++GameState.timerSeconds == 60) {
                GameState.timerMinutes++;
                GameState.timerSeconds = 0;
            }
        }
    }

    /**
     * Counts at most one unit per call, once position has fallen more than one step below the last
     * mark. It also stores the step so applyDrift can use it.
     */
    void trackProgressMilestone(float position) {
        // Example: distanceScalePercent 50 gives step 0.5; with lastPosition 10, position 9.4 is
        // below 9.5, so distance rises by one and 9.4 becomes the new mark.
        float step = GameState.distanceScalePercent / 100.0F;
        if (position < lastPosition - step) {
            GameState.distance++;
            lastPosition = position;
            stepSize = step;
        }
    }

    void setLastPosition(float position) {
        lastPosition = position;
    }

    /**
     * Adds the movement since lastPosition in steps, truncating the new total toward zero.
     * Example: percent 50, lastPosition 10 and position 8.5 add 1.5 / 0.5 = 3.
     */
    void applyScrollDelta(float position) {
        float delta = lastPosition - position;
        float step = GameState.distanceScalePercent / 100.0F;
        GameState.distance = (int) (GameState.distance + delta / step);
        lastPosition = position;
    }

    /**
     * Rounds the fraction to hundredths so the saved and compared time matches the two shown
     * digits.
     */
    void finishTrack() {
        GameState.timerFraction = (float) (Math.round(GameState.timerFraction * 100.0) / 100.0);
    }

    void setPopupTimer() {
        popupTimer = 18;
    }

    void setIntroTimer() {
        introTimer = 30;
    }

    void resetAll() {
        popupTimer = 0;
        introTimer = 0;
    }

    void clearPointsAwarded() {
        pointsAwarded = false;
    }

    void resetRenderTimers() {
        GameState.timerSeconds = 0;
        GameState.timerMinutes = 0;
        GameState.timerFraction = 0.0F;
    }

    /**
     * Splits milliseconds into minutes, seconds and fraction. Example: 74350 gives 1 minute, 14
     * seconds and 0.35.
     */
    void setTrackTime(int millis) {
        int rest = millis - (GameState.timerMinutes = millis / 60000) * 60 * 1000;
        GameState.timerFraction = (rest - (GameState.timerSeconds = rest / 1000) * 1000) / 1000.0F;
    }

    /**
     * Inverse of setTrackTime. Truncates, so a fraction stored as slightly under its true
     * value can lose 1 ms.
     */
    int toMillis(int minutes, int seconds, float fraction) {
        return (int) (minutes * 60 * 1000 + seconds * 1000 + fraction * 1000.0F);
    }


    /**
     * Throws when index is past the end of s, so every key string must be long enough for the
     * indexes used in the save code.
     */
    char charAtIndex(String s, int index) {
        return s.charAt(index);
    }

    int hash(String s, int index) { return charAtIndex(s, index); }

    /**
     * A missing or altered high-score file leaves an all-zero table.
     */
    private void loadLegacyOrReset(Context context) {
        if (!loadHighScores(context)) {clearDetails();}

    }

    /**
     * Returns true once, then false until resetFlashes clears oneShotUsed.
     */
    boolean tryOneShot() {
        if (oneShotUsed== 0) {oneShotUsed=1; return true;} else {return false;}

    }

    private void noopLoad() {

    }

    /**
     * Draws right to left from x with glyphs 145 to 154; 0 draws a single zero and a negative
     * value draws nothing.
     */
    private void drawNumber145(int value, float x, float y, float w, float h) {
        if (value== 0) {GameContext.renderer.draw(145, x, y, w,h, false, false);}
        while (value > 0) {GameContext.renderer.draw((value%10)+145, x, y, w,h, false, false); x-= w; value/= 10;}
    }

    /**
     * Same as drawNumber145 on the glyphs from 132.
     */
    void drawNumber132(int value, float x, float y, float w, float h) {
        if (value == 0) {GameContext.renderer.draw(132, x, y, w,h, false, false);}
        while (value > 0) {GameContext.renderer.draw((value%10)+132, x, y, w,h, false, false); x-= w; value/= 10;}
    }

    /**
     * Same as drawNumber145 on the glyphs from 78, which drawTextInternal also uses for digits.
     */
    void drawNumber78(int value, float x, float y, float w, float h) {
        if (value == 0) {GameContext.renderer.draw(78, x, y, w,h, false, false);}
        while (value > 0) {GameContext.renderer.draw((value%10)+78, x, y, w,h, false, false); x-= w; value/= 10;}
    }

    private void drawCoinSprite(float x, float y, float w, float h) {
        GameContext.renderer.draw(144, x, y, w,h, false, false);
    }

    void drawSymbol132(int digit, float x, float y, float w, float h) {
        GameContext.renderer.draw(digit+SHEET_PERCENT_GLYPH, x, y, w,h, false, false);
    }

    void drawSymbol145(int digit, float x, float y, float w, float h) {
        GameContext.renderer.draw(digit+145, x, y, w,h, false, false);
    }

    private void drawSymbol142(float x, float y, float w, float h) {
        GameContext.renderer.draw(SHEET_PERFECT, x, y, w,h, false, false);
    }

    /**
     * Lays out idx, then two digits of offset, then two of dim × 100 truncated, right to left from
     * x, with half-width separators as in drawTimeDigits. idx takes a single glyph.
     */
    void drawPercent(int idx, int offset, float dim, float x, float y, float w, float h) {
        int hundredths= (int) (dim*100);
        drawSymbol132((hundredths)%10,x-w*0f,y,w,h);
        drawSymbol132((hundredths/10)%10,x-w*1f,y,w,h);
        drawCoinSprite(x-w*1.5f,y,w/2f,h);
        drawSymbol132(offset%10,x-w*2.5f,y,w,h);
        drawSymbol132((offset/10)%10,x-w*3.5f,y,w,h);
        drawSymbol142(x-w*4f,y,w/2f,h);
        drawSymbol132(idx,x-w*5f,y,w,h);
    }

    /**
     * Draws num left-aligned from x by first counting its digits and moving to the last digit's
     * slot, then returns the x just past the right edge. Example: 345 with x 0 and w 10 draws 3,
     * 4, 5 at 0, 10 and 20 and returns 30. A negative num draws nothing and returns x + w.
     */
    float drawCountWithLabel(int num, float x, float y, float w, float h) {
        int dig= 0;
        if (num==0) dig= 1;
        for (int t= num; t > 0; t/= 10) dig++;
        x+= (dig != 0 ? dig - 1: dig)*w;
        float yieldX= x + w;
        if (num== 0) {GameContext.renderer.draw(145, x, y, w,h, false, false);}
        while (num > 0) {GameContext.renderer.draw((num%10)+145, x, y, w,h, false, false); x-= w; num/= 10;}
        return yieldX;
    }

    /**
     * Draws num right to left from x on the 157 glyphs; when grouped, a half-width separator 167
     * goes after every three digits only if more digits follow. Returns half a glyph left of the
     * leftmost glyph. Example: 1234 with x 100 and w 10 draws 4, 3, 2 at 100, 90, 80, the
     * separator at 75, 1 at 65, and returns 60.
     */
    float drawNumberWithSeparator(int num, float x, float y, float w, float h, boolean grouped) {
        int groupLeft= 3;
        if (num==0) {GameContext.renderer.draw(SHEET_DIGIT_0_LOWER, x, y, w,h, false, false); x-= w;}
        while (num > 0) {GameContext.renderer.draw((num%10)+SHEET_DIGIT_0_LOWER, x, y, w,h, false, false); x-= w; num/= 10;
            // thousands separator every three digits
            if (grouped && 0==--groupLeft) {
                if (num > 0) {
                    float wby2= w/2f;
                    x+= wby2;  GameContext.renderer.draw(167, x, y, wby2,h, false, false); x-= w;
                    groupLeft= 3;
                }
            }
        }
        return x+w/2f;
    }


    /**
     * Same left-aligned layout as drawCountWithLabel on the 157 glyphs.
     */
    float drawCountGreen(int num, float x, float y, float w, float h) {
        int dig= 0;
        if (num==0) dig= 1;
        for (int t= num; t > 0; t/= 10) dig++;
        x+= (dig != 0 ? dig - 1: dig)*w;
        float yieldX= x + w;
        if (num== 0) {GameContext.renderer.draw(SHEET_DIGIT_0_LOWER, x, y, w,h, false, false);
        }
        while (num > 0) {GameContext.renderer.draw((num%10)+SHEET_DIGIT_0_LOWER, x, y, w,h, false, false); x-= w; num/= 10;}
        return yieldX;
    }


    private void drawSymbol155(float x, float y, float w, float h) {
        GameContext.renderer.draw(155, x, y, w,h, false, false);
    }

    private void drawDividerSprite(float x, float y, float w, float h) {
        GameContext.renderer.draw(156, x, y, w,h, false, false);
    }

    private void prepareSaveSlot(Context context) {
    }

    /**
     * Reads the 24 slots and returns the saved mode from slot 13, or 0 when there is no usable
     * save. Both checksums are checked before any slot is decoded, so a failed check leaves
     * decodedState and GameState untouched.
     */
    int loadSavedState(Context context) {
        LevelMap.loadIntArray(context,encodedState,24);
        // Slots 0 and 7 both reading -1 are taken as no save: blank defaults are written and
        // resumeSlot7 becomes 0.
        if (encodedState[0]==-1 && encodedState[7]==-1) {
            saveDefaults(context);
            GameState.resumeSlot7 =0;
            return 0;
        }
        int c= charAtIndex(GameContext.game.secretStringB,13)*charAtIndex(GameScreen2.gameStartedEvent,14);
        int sum= 0;
        // Slot 16 covers every other slot, slot 8 included, so it is checked first; slot 8 then
        // covers all slots but 8 and 16, mirroring the order the save writers build them.
        for (int j= 0; j < 24; j++) if (j!=16) sum+= encodedState[j];
        if ( (c^sum)!=encodedState[16]) {return 0;}
        c= charAtIndex(GameContext.game.secretStringB,13)*charAtIndex(GameScreen2.gameStartedEvent,14);
        sum= 0;
        for (int j= 0; j < 24; j++) if (j!=16 && j!=8) sum+= encodedState[j];
        if ( (c^sum)!=encodedState[8]) {return 0;}
        int challenge= charAtIndex(GameContext.game.secretStringB,7)*charAtIndex(GameScreen2.offerEvent,9);
        c= charAtIndex(GameContext.game.secretStringC,4)*charAtIndex(GameScreen2.gameStartedEvent,11);
        // Decoding undoes b + (a ^ value): subtract b, then XOR a. With the blank b + a, each slot
        // decodes to 0.
        decodedState[0]=  (encodedState[0]-c)^challenge;
        decodedState[1]=  (encodedState[1]-c)^challenge;
        decodedState[2]=  (encodedState[2]-c)^challenge;
        decodedState[3]=  (encodedState[3]-c)^challenge;
        decodedState[4]=  (encodedState[4]-c)^challenge;
        decodedState[5]=  (encodedState[5]-c)^challenge;
        decodedState[6]=  (encodedState[6]-c)^challenge;
        GameState.resumeSlot7 = decodedState[7]= (encodedState[7]-c)^challenge;
        decodedState[9]=  (encodedState[9]-c)^challenge;
        decodedState[10]=  (encodedState[10]-c)^challenge;
        decodedState[11]=  (encodedState[11]-c)^challenge;
        decodedState[12]=  (encodedState[12]-c)^challenge;
        int mode= (encodedState[13]-c)^challenge;
        decodedState[13]= mode;
        GameState.specialMode= mode;
        GameState.specialStage= decodedState[14]=  (encodedState[14]-c)^challenge;
        GameState.resumeTrack= decodedState[15]=  (encodedState[15]-c)^challenge;
        decodedState[17]=  (encodedState[17]-c)^challenge;
        decodedState[18]=  (encodedState[18]-c)^challenge;
        decodedState[19]=  (encodedState[19]-c)^challenge;
        decodedState[20]=  (encodedState[20]-c)^challenge;
        decodedState[21]=  (encodedState[21]-c)^challenge;
        decodedState[22]=  (encodedState[22]-c)^challenge;
        decodedState[23]= challenge^(encodedState[23]-c);
        // A mode of 0 or a level above 7000 means nothing is resumed, though the decoded slots and
        // the GameState fields set above stay as decoded.
        if (mode == 0) return 0;
        if (decodedState[1] > 7000) {return 0;}
        return mode;
    }

    /**
     * Encodes the run into 24 slots as b + (z ^ value), leaves 8 and 16 at 0, then fills them with
     * keyed sums, and writes all 24 through LevelMap. loadSavedState undoes each step in reverse.
     */
    void saveStateArray(Context context, int mode, int level, int track, int speed, int segment) {
        int z= charAtIndex(GameContext.game.secretStringB,7)*charAtIndex(GameScreen2.offerEvent,9);
        int b= charAtIndex(GameContext.game.secretStringC,4)*charAtIndex(GameScreen2.gameStartedEvent,11);
        int c= charAtIndex(GameContext.game.secretStringB,13)*charAtIndex(GameScreen2.gameStartedEvent,14);

        encodedState[0]=  b+(z^GameContext.runner.mode);
        encodedState[1]=  b+(z^GameState.levelInWorld);
        encodedState[2]=  b+(z^GameState.resumeSlot2);
        encodedState[3]=  b+(z^GameState.resumeSlot3);
        // Slot 4 holds the speed argument; restoreState puts it back into savedPosition.
        encodedState[4]=  b+(z^speed);
        encodedState[5]=  b+(z^GameState.resumeSlot5);
        encodedState[6]=  b+(z^GameState.resumeSlot6);
        encodedState[7]=  b+(z^GameState.resumeSlot7); encodedState[8]=  0;
        encodedState[9]=  b+(z^GameState.resumeSlot9);
        encodedState[10]=  b+(z^GameState.resumeSlot10);
        encodedState[11]=  b+(z^RunnerController.scoreTicks);
        encodedState[12]=  b+(z^0);
        encodedState[13]=  b+(z^mode);
        encodedState[14]=  b+(z^level);
        encodedState[15]=  b+(z^track);
        encodedState[16]=  0;
        encodedState[17]=  b+(z^GameState.timerMinutes);
        encodedState[18]=  b+(z^GameState.timerSeconds);
        // The fraction is kept as whole hundredths, truncated.
        encodedState[19]=  b+(z^(int) (GameState.timerFraction*100f));
        encodedState[20]=  b+(z^RunnerController.lastCheckpoint);
        // Not stunned reuses slot 12, which encodes 0; stunned encodes 1.
        if (!GameContext.runner.stunned) {
            encodedState[21]=  encodedState[12];
        } else {
            encodedState[21]=  b+(z^1);
        }
        encodedState[22]=  b+(z^segment);
        encodedState[23]=  b+(z^GameState.resumeSlot23);
        // Slot 8 is the sum with slots 8 and 16 at 0; slot 16 is then the sum including slot 8.
        // Int overflow wraps the same way when loadSavedState repeats the sums.
        int sum= 0;
        for (int j= 0; j < 24; j++) {sum+= encodedState[j];}
        encodedState[8]= sum^c;
        sum= 0;
        for (int j= 0; j < 24; j++) {sum+= encodedState[j];}
        encodedState[16]= sum^c;
        LevelMap.saveIntArray(context,encodedState,24);
    }

    /**
     * Stores five keyed scores in s10 to s14 and their checksum in s15. loadHighScores checks this
     * format.
     */
    private void saveScoreData(Context context) {
        SharedPreferences.Editor e= context.getSharedPreferences("LRnHiSc",  context.MODE_PRIVATE).edit();
        int slots[]= new int[6];

        int dummyF2= charAtIndex(GameScreen2.gameStartedEvent,3) * charAtIndex(GameScreen2.offerEvent,7);
        int dummyF3= charAtIndex(GameContext.game.secretStringB,7) * charAtIndex(GameContext.game.secretStringC,9);

        // Each score is XORed with one key; slot 5 then holds the sum of the five encoded values
        // XORed with a second key, written as s10 to s15.
        for (int i= 0; i < 5; i++) {slots[i]= GameState.highScores[i]^dummyF2;}
        int i= 0; int sum= 0;

        do {sum+= slots[i++];} while (i < 5);
        slots[i]= sum^dummyF3;
        i= 0;
        do {e.putInt("s1" + i ,slots[i]);} while (++i < 6);
        e.apply();
    }

    /**
     * Encodes the eight best times: minutes XOR one key, seconds XOR a second, fractions plus the
     * first as floats. Slot 8 of each list holds a keyed sum, and the stats follow as plain values
     * in the same file.
     */
    private void saveTrialData(Context context) {
        SharedPreferences.Editor e= context.getSharedPreferences("LRnHiTm",  context.MODE_PRIVATE).edit();
        int dummy_1[]= new int[9], dummy_2[]= new int[9]; float dummy_3[]= new float[9];

        int dummyF2= charAtIndex(GameScreen2.offerEvent,2) * charAtIndex(GameScreen2.offerEvent,7);
        int dummyF1= charAtIndex(GameScreen2.gameStartedEvent,0) * charAtIndex(GameScreen2.offerEvent,5);
        int dummyF3= charAtIndex(GameContext.game.secretStringB,11) * charAtIndex(GameContext.game.secretStringC,14);

        for (int dummyJ= 0; dummyJ < 8; dummyJ++) {dummy_1[dummyJ]= GameState.bestMinutes[dummyJ]^dummyF1;}
        for (int dummyJ= 0; dummyJ < 8; dummyJ++) {dummy_2[dummyJ]= GameState.bestSeconds[dummyJ]^dummyF2;}
        for (int dummyJ= 0; dummyJ < 8; dummyJ++) {dummy_3[dummyJ]= GameState.bestFractions[dummyJ]+dummyF1;}

        int dummyJ= 0; int dummy2= 0;

            // dummy2 is an int, so adding the float fractions truncates at each step;
            // loadTrialProgress accumulates the same way, so the two sums agree.
            do {dummy2+= dummy_1[dummyJ++];} while (dummyJ < 8);
            dummy_1[dummyJ]= dummy2^dummyF3;
            dummy2= 0; dummyJ= 0;
            do {dummy2+= dummy_2[dummyJ++];} while (dummyJ < 8);
            dummy_2[dummyJ]= dummy2^dummyF2;
            dummy2= 0;dummyJ= 0;
            do {dummy2+= dummy_3[dummyJ++];} while (dummyJ < 8);
            dummy_3[dummyJ]= dummy2^dummyF1;
        // dummyJ is 8 here, so slots 0 to 8 are written as s10 to s18, s20 to s28 and s30 to s38.
        for (int dummyJ3= 0; dummyJ3 < dummyJ+1; dummyJ3++) {
            e.putInt("s1" + dummyJ3 , dummy_1[dummyJ3]);
            e.putInt("s2" + dummyJ3 , dummy_2[dummyJ3]);
            e.putFloat("s3" + dummyJ3 , dummy_3[dummyJ3]);
            }
        e.putInt("s4", GameState.statS4);
        e.putInt("s5", GameState.statS5);
        e.putInt("s6", GameState.statS6);
        e.putInt("s7", GameState.installDay);
        e.putInt("s8",GameState.lhGames);
        e.putInt("s9", GameState.challengePlays);
        e.putInt("sa", GameState.statSa);
        e.putInt("sb",GameState.statSb);
        e.putInt("sc", GameState.statSc);
        e.putInt("sd",GameState.statSd);
        e.putInt("se", GameState.doubleBonusCount);
        e.putInt("sf",GameState.statSf);
        e.putLong("sg",GameState.timeSg);
        e.putInt("sh", GameState.statSh);
        e.putLong("si",GameState.timeSi);
        e.putInt("sj", GameState.statSj);
        e.putInt("sk",GameState.language);
        e.putInt("sl",GameState.statSl);
        e.putInt("sm",GameState.statSm);
        e.putInt("sn",GameState.statSn);
        e.putInt("so",GameState.statSo);
        e.putInt("sp",GameState.bestScore);
        e.putInt("sq",GameState.promptCooldown);
        e.putInt("sr",GameState.buttonCooldown);
        e.putInt("ss",GameState.statSs);
        e.putInt("st",GameState.statSt);
        e.putInt("su",GameState.statSu);
        e.putInt("sv",GameState.statSv);
        e.putInt("sw",GameState.statSw);
        e.putBoolean("sx",GameState.flagSx);
        e.putInt("sy",GameState.statSy);
        e.putInt("sz",GameState.statSz);
        e.putInt("ta",GameState.statTa);
        e.putInt("tb",GameState.statTb);
        e.putBoolean("tc",GameState.flagTc);
        e.putInt("td", GameState.statTd);
        e.putBoolean("te", GameState.flagTe);
        e.putBoolean("tf", GameState.languageLocked);
        // The ten screen flags use keys sg0 to sg9, separate from the long stored under sg.
        for (int f= 0; f < 10; f++) e.putBoolean("sg" + f,GameContext.screen.getFlag(f));
        e.apply();
    }

    private boolean readOptionsFlag(Context context) {
        context.getSharedPreferences("LRnOpts",  context.MODE_PRIVATE);

        return false;
    }

    private void loadOptionsOrDefault(Context context) {
        if (!readOptionsFlag(context)) {
            noopLoad();
        }
    }

    /**
     * Zeroes the five-entry table; bestScore is left as it is.
     */
    private void clearDetails() {
        for (int j= 0; j < 5; j++) GameState.highScores[j]= 0;
    }

    /**
     * Sets the defaults used when no valid best-time file exists: every track best becomes
     * 1:14.00, the install day becomes today, the language comes from detection and most counters
     * restart at 0.
     */
    private void resetAllProgress(Context context) {
        for (int j= 0; j < 8; j++) {
            GameState.bestMinutes[j]= 1;
            GameState.bestSeconds[j]= 14;
            GameState.bestFractions[j]= 0;
       }
        GameState.statS4= 1;
        GameState.statS5= 0;
        GameState.statS6= 0;
        GameState.installDay= GameState.currentDay;
        GameState.statSb= 0;
        GameState.statSa= 0;
        GameState.challengePlays= 0;
        GameState.lhGames= 0;
        GameState.statSc= 0;
        GameState.statSd= 0;
        GameState.doubleBonusCount= 0;
        GameState.statSf= 0;
        GameState.language= GameContext.screen.detectLanguage(context) ;
        GameState.statSl= 0;
        GameState.statSm= 0;
        GameState.statSn= 0;
        GameState.statSo= 100;
        GameState.bestScore= 0;
        GameState.promptCooldown= 0;
        GameState.buttonCooldown= 0;
        GameState.statSs= 0;
        GameState.statSt= 1;
        GameState.statSu= 0;
        GameState.statSv= 0;
        GameState.statSw= 0;
        GameState.flagSx= true;
        GameState.statSy= 0;
        GameState.statSz= 0;
        GameState.statTa= 0;
        GameState.statTb= 0;
        GameState.flagTc= false;
        GameState.statTd= 0;
        GameState.flagTe= false;
        GameState.languageLocked= false;
        GameContext.screen.resetFlags();
        GameContext.ads.resetStats();
        GameContext.ads.resetCooldown();
        // progressReset tells other code that the stored progress was replaced by these defaults.
        GameState.progressReset= true;
    }

    /**
     * Returns false, leaving highScores untouched, when the file is missing or its sum does not
     * match; otherwise decodes all five entries.
     */
    private boolean loadHighScores(Context context) {
        SharedPreferences pref= context.getSharedPreferences("LRnHiSc",  context.MODE_PRIVATE);
        int slots[]= new int[6];

        int dummyF2= charAtIndex(GameScreen2.gameStartedEvent,3) * charAtIndex(GameScreen2.offerEvent,7);
        int dummyF3= charAtIndex(GameContext.game.secretStringB,7) * charAtIndex(GameContext.game.secretStringC,9);
        for (int j= 0; j < 6; j++) slots[j]= pref.getInt("s1" + j,-1);

        // Slots 0 and 2 both reading -1 are taken as no file.
        if (slots[0]==-1 && slots[2]==-1) return false;
        int i= 0; int sum= 0;
        // The sum of slots 0 to 4 XOR the second key must equal slot 5, as saveScoreData wrote it.
        do {sum+= slots[i++];} while (i < 5); if ((sum^dummyF3) != slots[i]) return false;
        i= 0;
        do { GameState.highScores[i]= slots[i]^dummyF2;} while (++i < 5);
            return true;
    }

    /**
     * Reads best times and stats. The stats are read before the time checks, so they load even
     * when the times fail, and resetAllProgress then overwrites them.
     */
    private boolean loadTrialProgress(Context context) {
        SharedPreferences pref= context.getSharedPreferences("LRnHiTm",  context.MODE_PRIVATE);
        int dummyG[]= new int[9], dummyI[]= new int[9]; float dummyF[]= new float[9];

        int dummyF2= charAtIndex(GameScreen2.offerEvent,2) * charAtIndex(GameScreen2.offerEvent,7);
        int dummyF1= charAtIndex(GameScreen2.gameStartedEvent,0) * charAtIndex(GameScreen2.offerEvent,5);
        int dummyF3= charAtIndex(GameContext.game.secretStringB,11) * charAtIndex(GameContext.game.secretStringC,14);

        for (int j= 0; j < 9; j++) {dummyG[j]= pref.getInt("s1" + j,-1); dummyI[j]= pref.getInt("s2" + j,-1); dummyF[j]= pref.getFloat("s3" + j,-1);}
        // statS4 defaults to -1 and installDay to today when missing, unlike the 0 defaults of
        // most other stats.
        GameState.statS4= pref.getInt("s4",-1);
        GameState.statS5= pref.getInt("s5",0);
        GameState.statS6= pref.getInt("s6",0);
        GameState.installDay= pref.getInt("s7",GameState.currentDay);
        GameState.lhGames= pref.getInt("s8",0);
        GameState.challengePlays= pref.getInt("s9",0);
        GameState.statSa= pref.getInt("sa",0);
        GameState.statSb= pref.getInt("sb",0);
        GameState.statSc= pref.getInt("sc",0);
        GameState.statSd= pref.getInt("sd",0);
        GameState.doubleBonusCount= pref.getInt("se",0);
        GameState.statSf= pref.getInt("sf",0);
        GameState.timeSg= pref.getLong("sg",0);
        GameState.statSh= pref.getInt("sh",0);
        GameState.timeSi= pref.getLong("si",0);
        GameState.statSj= pref.getInt("sj",0);
        GameState.language= pref.getInt("sk",0);
        GameState.statSl= pref.getInt("sl",0);
        GameState.statSm= pref.getInt("sm",0);
        GameState.statSn= pref.getInt("sn",0);
        GameState.statSo= pref.getInt("so",0);
        GameState.bestScore= pref.getInt("sp",0);
        GameState.promptCooldown= pref.getInt("sq",0);
        GameState.buttonCooldown= pref.getInt("sr",0);
        GameState.statSs= pref.getInt("ss",0);
        GameState.statSt= pref.getInt("st",0);
        GameState.statSu= pref.getInt("su",0);
        GameState.statSv= pref.getInt("sv",0);
        GameState.statSw= pref.getInt("sw",0);
        GameState.flagSx= pref.getBoolean("sx",true);
        GameState.statSy= pref.getInt("sy",0);
        GameState.statSz= pref.getInt("sz",0);
        GameState.statTa= pref.getInt("ta",0);
        GameState.statTb= pref.getInt("tb",0);
        GameState.flagTc= pref.getBoolean("tc",false);
        GameState.statTd= pref.getInt("td", 0);
        GameState.flagTe= pref.getBoolean("te", false);
        GameState.languageLocked= pref.getBoolean("tf", false);
        for (int f= 0; f < 10; f++) GameContext.screen.setFlag(f,pref.getBoolean("sg" + f,false));

        // Entries s10 and s24 both reading -1 are taken as no file.
        if (dummyG[0]==-1 && dummyI[4]==-1) return false;
        int dummyJ= 0; int dummy2= 0;
        // Each list must match its stored sum before any value is decoded, so a partly altered
        // file changes none of the best-time arrays.
        do {dummy2+= dummyG[dummyJ++];} while (dummyJ < 8); if ((dummy2^dummyF3) != dummyG[dummyJ]) return false;
        dummyJ= 0; dummy2= 0;
        do {dummy2+= dummyI[dummyJ++];} while (dummyJ < 8); if ((dummy2^dummyF2) != dummyI[dummyJ]) return false;
        dummyJ= 0; dummy2= 0;
        do {dummy2+= dummyF[dummyJ++];} while (dummyJ < 8); if ((dummy2^dummyF1) != dummyF[dummyJ]) return false;
        dummyJ= 0;
        do { GameState.bestMinutes[dummyJ]= dummyG[dummyJ]^dummyF1;} while (++dummyJ < 8);
        dummyJ= 0;
        do { GameState.bestSeconds[dummyJ]= dummyI[dummyJ]^dummyF2;} while (++dummyJ < 8);
        dummyJ= 0;
        // Fractions were saved with the first key added, so subtracting it restores them.
        do { GameState.bestFractions[dummyJ]= dummyF[dummyJ]-dummyF1;} while (++dummyJ < 8);
        return true;
    }

    /**
     * A failed load resets everything. A good load adopts the detected language once, only for the
     * detected values listed, and then locks it so later starts keep the stored choice.
     */
    private void loadProgressOrInit(Context context) {
        if (!loadTrialProgress(context)) {
            resetAllProgress(context);
        } else {
            int detected = GameContext.screen.detectLanguage(context);
            if (detected == 14|| detected == 15 || detected == 16 || detected == 0
                    || detected == 17 || detected == 18) {
                if (!GameState.languageLocked) GameState.language = detected;
                GameState.languageLocked = true;
            }
        }
    }

    /**
     * Draws text with every glyph advancing a full w.
     */
    void drawText(String text,float xt, float vmove, float w, float h) {
       drawTextInternal(text,xt,vmove,w,h,false);
    }

    /**
     * Draws text with '.', ',', space and apostrophe advancing only half of w, which tightens
     * lines that contain them.
     */
    void drawTextCentered(String text,float xt, float vmove, float w, float h) {
        drawTextInternal(text,xt,vmove,w,h,true);
    }


    /**
     * Draws text one glyph per character from the sheet starting at sprite 78, lowercasing first
     * so uppercase and lowercase letters share glyphs. Digits use glyphs 0 to 9, letters 10 to 35
     * and listed symbols 36 to 48; a space advances without drawing.
     */
    private void drawTextInternal(String text,float xt, float vmove, float w, float h,boolean centered) {
        if (text==null) return;
        text= text.toLowerCase();

        for (int i= 0; i < text.length(); i++)    {
            int glyph= text.charAt(i);
            int accentSprite= -1;
            if (text.charAt(i) >= '0' && text.charAt(i) <= '9') glyph-= '0';
            else if (text.charAt(i) >= 'a' && text.charAt(i) <= 'z') glyph-= 'a'-10;
            else if (text.charAt(i) == ' ') {glyph= -1;}
            else if (text.charAt(i) == '.') glyph= 36;
            else if (text.charAt(i) == '-') glyph= 37;
            else if (text.charAt(i) == '?') glyph= 38;
            else if (text.charAt(i) == ':') glyph= 39;
            else if (text.charAt(i) == '!') glyph= 40;
            else if (text.charAt(i) == ',') glyph= 41;
            else if (text.charAt(i) == '/') glyph= 42;
            else if (text.charAt(i) == '^') glyph= 43;
            else if (text.charAt(i) == '\'') glyph= 45;
            else if (text.charAt(i) == '+') glyph= 46;
            else if (text.charAt(i) == '=') glyph= 47;
            else if (text.charAt(i) == '@') {glyph= 48; }
            else if (text.charAt(i) >= 0x80) {
                // accent sprite drawn above the base letter
                glyph= -1;
                // Accent sprite over a Latin-1 vowel: grave 129, acute 127, circumflex 128, tilde
                // 130, diaeresis 131. Example: é (0xe9) is drawn as e (14) with sprite 127 a third
                // of h above it.
                if (text.charAt(i) == 0xe0 || text.charAt(i) == 0xe8 || text.charAt(i) == 0xec ||
                        text.charAt(i) == 0xf2 || text.charAt(i) == 0xf9) {accentSprite= 129;}
                else if (text.charAt(i) == 0xe1 || text.charAt(i) == 0xe9 ||
                        text.charAt(i) == 0xed || text.charAt(i) == 0xf3 || text.charAt(i) == 0xfa
                        || text.charAt(i) == 0xfd) {accentSprite= 127;}
                else if (text.charAt(i) == 0xe2 || text.charAt(i) == 0xea ||
                        text.charAt(i) == 0xee || text.charAt(i) == 0xf4 || text.charAt(i) == 0xfb) {accentSprite= 128;}
                else if (text.charAt(i) == 0xe3 || text.charAt(i) == 0xf1 || text.charAt(i) == 0xf5) {accentSprite= 130;}
                else if (text.charAt(i) == 0xe4 || text.charAt(i) == 0xeb ||
                        text.charAt(i) == 0xef || text.charAt(i) == 0xf6 || text.charAt(i) == 0xfc || text.charAt(i) == 0xff) {accentSprite= 131;}

                // Each Latin-1 letter falls back to its plain base letter, upper and lower case
                // alike: ç uses c (12) and ñ uses n (23); a character matched by neither list
                // draws nothing but still advances.
                if (text.charAt(i) >= 0xc0 && text.charAt(i) <= 0xc6) glyph= 10;
                else if (text.charAt(i) == 0xc7) glyph= 12;
                else if (text.charAt(i) >= 0xc8 && text.charAt(i) <= 0xcb) glyph= 14;
                else if (text.charAt(i) >= 0xcc && text.charAt(i) <= 0xcf) glyph= 18;
                else if (text.charAt(i) == 0xd0) glyph= 14;
                else if (text.charAt(i) == 0xd1) glyph= 23;
                else if (text.charAt(i) >= 0xd2 && text.charAt(i) <= 0xd6 || text.charAt(i) == 0xd8) glyph= 24;
                else if (text.charAt(i) >= 0xd9 && text.charAt(i) <= 0xdc) glyph= 30;
                else if (text.charAt(i) == 0xdd) glyph= 34;
                else if (text.charAt(i) == 0xde) glyph= 29;
                else if (text.charAt(i) == 0xdf) glyph= 11;
                else if (text.charAt(i) >= 0xe0 && text.charAt(i) <= 0xe6) glyph= 10;
                else if (text.charAt(i) == 0xe7) glyph= 12;
                else if (text.charAt(i) >= 0xe8 && text.charAt(i) <= 0xeb) glyph= 14;
                else if (text.charAt(i) >= 0xec && text.charAt(i) <= 0xef) glyph= 18;
                else if (text.charAt(i) == 0xf0) glyph= 14;
                else if (text.charAt(i) == 0xf1) glyph= 23;
                else if (text.charAt(i) >= 0xf2 && text.charAt(i) <= 0xf6 || text.charAt(i) == 0xf8) glyph= 24;
                else if (text.charAt(i) >= 0xf9 && text.charAt(i) <= 0xfc) glyph= 30;
                else if (text.charAt(i) == 0xfd) glyph= 34;
                else if (text.charAt(i) == 0xfe) glyph= 29;
                else if (text.charAt(i) == 0xff) glyph= 34;
            }

            // glyph + 78 is the sprite id, so digits share the glyphs of drawNumber78.
            if (glyph != -1) {GameContext.renderer.draw(glyph+78, xt, vmove, w,h, false, false);
                if (accentSprite != -1) GameContext.renderer.draw(accentSprite, xt, vmove-h/3, w,h, false, false);}
            xt+= w;
            if (centered && (text.charAt(i) == '.' || text.charAt(i) == ',' || text.charAt(i) == ' ' || text.charAt(i) == '\'')) xt-= w/2f;
        }
    }
}
