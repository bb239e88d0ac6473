/*
 * Runs one solitaire game: it owns the seven board columns, the four foundation stacks, the draw
 * heap (a face-down deck plus the visible waste) and a move history, and applies every player move
 * to all of them together. Drags go through getDestinationPoint and taps through reactToClick.
 * Each works out the source from the start point and calls one private perform* method, which
 * updates the model, history, score, move counter and sound, then returns the screen point the
 * card should settle on, or null to refuse. undo reverses the last history action, hint searches
 * moves in a fixed priority order, and nextFastFinishCard chains animations until handleWonGame
 * runs the end-of-game flow. updateWithPoints and updateWithTextViews must run before any move,
 * because moves read igpo and movesTextView.
 */
package com.garsavex.solitaire.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.garsavex.solitaire.LobbyActivity;
import com.garsavex.solitaire.MainActivity;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.ads.AdsManager;
import com.garsavex.solitaire.analytics.FlurryManager;
import com.garsavex.solitaire.dailychallenge.DailyChallengeDBHelper;
import com.garsavex.solitaire.game.manager.ScoreManager;
import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.options.RateAlgorithm;
import com.garsavex.solitaire.popups.NewRatePopup;
import com.garsavex.solitaire.popups.WonGamePopup;
import com.garsavex.solitaire.saves.FileManager;
import com.garsavex.solitaire.saves.GameSave;
import com.garsavex.solitaire.utils.MyChronometer;
import com.garsavex.solitaire.utils.SoundManager;
import com.garsavex.solitaire.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class used to handle the game
 */
public class GameManager {

    /**
     * Cards drawn per tap on the heap: 1 in one-card mode, 3 otherwise. The test nbCardsType == 1
     * is also what gets saved and reported as the one-card flag.
     */
    private int nbCardsType;

    /**
     * Foundations. Indexes 0-3 used here are the Action.STACK1..STACK4 codes minus Action.STACK1.
     */
    private Stack stack;
    /**
     * Seven tableau columns, reached directly through board.columns[0..6] by most methods here.
     */
    private Board board;
    private Heap heap;
    /**
     * Record of performed moves. undo reads its last action, and generateGameSave stores its
     * action list.
     */
    private History history;
    private boolean vegas;
    private boolean dailyChallenge;
    /**
     * Set only by handleWonGame. It stops the end flow from running twice and is reported to the
     * stats manager.
     */
    private boolean isWon;

    /**
     * Counters restored from a GameSave and written back by generateGameSave. moves is also shown
     * in movesTextView and passed to the stats and the won popup.
     */
    private int moves;
    /**
     * Multiplier passed to ScoreManager and the won popup. Starting a new game from the won popup
     * passes multiplier + 1.
     */
    private int multiplier;
    private int undos;
    private int hints;
    /**
     * Incremented on every tap handled by reactToClick, whether or not a card actually moves.
     */
    private int smartMoves;

    /**
     * Elapsed time restored from a save (0 for a new game). updateWithTextViews shows it formatted
     * on the chronometer.
     */
    private long beginTime;

    /**
     * Null until updateWithTextViews runs. incrementMoves writes to it on every counted move.
     */
    private TextView movesTextView;

    /**
     * Screen geometry for stacks, columns and heap. It is stored by updateWithPoints and read by
     * every move, hint and undo that needs a point.
     */
    private InGamePositionsObject igpo;

    /**
     * Non-null only while the victory animation runs. The animation's end callback sets it back to
     * null, and onPause/onResume forward to it meanwhile.
     */
    private WonAnimation endAnimation;

    private ScoreManager scoreManager;
    private SoundManager soundManager;

    /**
     * Parsed from the text before the first "/" of gameInfo, or restored from a save. It is
     * written back into each GameSave.
     */
    private int gameId;
    private Context mContext;

    // (-1) for infinite; otherwise there's the number (decreasing)
    private int roundsLeft;

    /**
     * Constructor used for simply launching a new game
     * @param gameInfo already decoded data, with its ID and its body
     * @param vegas true if it's vegas
     * @param oneCard true if one-card mode
     * @param multiplier first multiplier
     */

    public GameManager(Context context, String gameInfo, boolean vegas, boolean oneCard, int multiplier, boolean dailyChallenge) {
        // Initialize the class
        this.gameId = Integer.decode(gameInfo.split("/")[0]);
        // gameInfo must hold at least one "/", or this index throws. Only the text between the
        // first and second "/" is used as the body. Integer.decode above accepts decimal, a 0x or
        // # hex prefix, or a leading-0 octal form.
        String body = gameInfo.split("/")[1];
        Log.d("CreationOfGameManager", "gameId: " + gameId + " / gameFile: " + body);
        this.mContext = context;
        this.nbCardsType = (oneCard) ? 1 : 3;
        // The body is ";"-separated. The first 28 tokens fill the board, 1+2+...+7 = 28 for
        // columns of growing height, and every later token goes to the heap. With 13 cards per
        // stack needed to win, a full deck leaves 24 heap tokens. The body needs at least 28
        // tokens, or the heap's copyOfRange gets from > to and throws.
        this.board = new Board(context, Arrays.copyOfRange(body.split(";"),0,28));
        this.stack = new Stack(context);
        this.heap = new Heap(context, Arrays.copyOfRange(body.split(";"),28,body.split(";").length), nbCardsType);
        this.history = new History();
        Log.d("HeapDeck", heap.getString());
        this.vegas = vegas;
        this.dailyChallenge = dailyChallenge;
        this.multiplier = multiplier;
        moves = 0;
        undos = 0;
        hints = 0;
        beginTime = 0;
        smartMoves = 0;
        // Extra passes through the deck: Vegas one-card allows none (0), Vegas three-card allows
        // two, and any non-Vegas game is unlimited (-1).
        if (vegas && oneCard) {
            this.roundsLeft = 0;
        } else if (vegas && !oneCard) {
            this.roundsLeft = 2;
        } else {
            this.roundsLeft = -1;
        }
        this.vegas = vegas;
        this.isWon = false;

        Log.d("Now", "heap: " + heap.getString());

        // A new game starts the score at 0. The last argument is true here and false in the
        // restoring constructor, so ScoreManager can tell a fresh game from a resumed one.
        this.scoreManager = new ScoreManager(this.mContext, this.multiplier, 0, vegas, this.nbCardsType == 1, true);

        // The sound manager comes from the application object and is used unguarded by every
        // perform* method and undo.
        SolitaireApplication app = ((SolitaireApplication) mContext.getApplicationContext());
        if (app != null) {
            soundManager = app.getSoundManager();
        }

        // Both constructors log the same "game_start" event, with mode dailychallenge, vegas or
        // normal and cards 1card or 3cards, so resuming a save counts as a start too.
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("mode", (dailyChallenge) ? "dailychallenge" : ((vegas) ? "vegas" : "normal"));
        eventParams.put("cards", (nbCardsType == 1) ? "1card" : "3cards");
        FlurryManager.logEvent("game_start", eventParams, false);
    }

    /**
     * Constructor used for recreating an old save for a game
     * @param gameSave the save that must be created
     */

    public GameManager(Context context, GameSave gameSave, boolean dailyChallenge) {
        // Initialize the class
        this.mContext = context;

        // Everything is restored from the save except dailyChallenge, which the caller supplies.
        gameId = gameSave.getGameID();

        board = new Board(context, gameSave.getBoardState());

        stack = new Stack(context, gameSave.getStackState());

        nbCardsType = (gameSave.getOneCard()) ? 1 : 3;

        // Deck and visible heap are stored as separate ";"-joined strings and rebuilt in that
        // order, with the draw count needed for three-card layout.
        heap = new Heap(context, gameSave.getDeckState().split(";"),
                gameSave.getVisibleHeapState().split(";"), nbCardsType);

        // The restored history lets undo work across a save and reload.
        history = new History(gameSave.getHistory());

        vegas = gameSave.getVegas();
        this.dailyChallenge = dailyChallenge;
        isWon = false;

        moves = gameSave.getMoves();
        multiplier = gameSave.getMultiplier();
        undos = gameSave.getUndos();
        hints = gameSave.getHints();
        smartMoves = gameSave.getSmartMoves();
        // The saved elapsed time becomes beginTime, so the chronometer resumes from it in
        // updateWithTextViews.
        beginTime = gameSave.getTime();
        // The saved pass count is restored as is, keeping -1 for unlimited and 0 for a closed
        // deck.
        roundsLeft = gameSave.getRoundsLeft();

        // The saved score is the starting score. The last argument false marks a restored game.
        scoreManager = new ScoreManager(mContext, multiplier, gameSave.getScore(), gameSave.getVegas(),
                gameSave.getOneCard(), false);

        soundManager = ((SolitaireApplication) mContext.getApplicationContext()).getSoundManager();

        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("mode", (dailyChallenge) ? "dailychallenge" : ((vegas) ? "vegas" : "normal"));
        eventParams.put("cards", (nbCardsType == 1) ? "1card" : "3cards");
        FlurryManager.logEvent("game_start", eventParams, false);
    }

    public int getHeapCount() {
        return heap.getHeapDeckCount();
    }

    public int getHeapVisibleCard() {
        return heap.getHeapVisibleCard();
    }

    public int getStack1Count() {
        return stack.getStack1Count();
    }

    public int getStack2Count() {
        return stack.getStack2Count();
    }

    public int getStack3Count() {
        return stack.getStack3Count();
    }

    public int getStack4Count() {
        return stack.getStack4Count();
    }

    /**
     * number is 1-based (1..7), and index number-1 selects the column. For example,
     * getBoardCount(1) reads board.columns[0].
     */
    public int getBoardCount(int number) {
        return board.columns[number-1].size();
    }

    /**
     * Returns the value of the top card of column number (1..7). The column must not be empty,
     * because size()-1 would then be -1 and get throws.
     */
    public int getBoardCard(int number) {
        return board.columns[number-1].get(board.columns[number-1].size() - 1).getValue();
    }

    public Stack getStack() {
        return stack;
    }

    public Board getBoard() {
        return board;
    }

    public Heap getHeap() {
        return heap;
    }

    public int getGameId() {
        return gameId;
    }

    public boolean getVegas() {
        return vegas;
    }

    public int getNbCardsType() {
        return nbCardsType;
    }

    public ScoreManager getScoreManager() {
        return scoreManager;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * Must be called before any move or hint, since those read igpo. It passes each part its own
     * points, and the board also gets the bottom Y of the layer.
     */
    public void updateWithPoints(InGamePositionsObject igpo) {
        this.igpo = igpo;
        stack.updateWithPoints(igpo.getStackPoints());
        board.updateWithPoints(igpo.getBoardPoints(), igpo.getYEndLayer());
        // When the restored or current game has no passes left, the deck is drawn closed right
        // after layout.
        heap.updateWithPoints(igpo.getHeapPoints());

        // If no rounds are left, close the deck
        if (roundsLeft == 0) {
            ((MainActivity) mContext).closeDeckHeapAppearance();
        }
    }

    /**
     * Keeps movesTextView for incrementMoves and shows the current counters at once. The
     * chronometer text is set from beginTime after ScoreManager gets its views.
     */
    public void updateWithTextViews(TextView scoreTextView, TextView bonusTextView,
                                    MyChronometer timeTextView, TextView movesTextView) {
        scoreManager.updateWithTextViews(scoreTextView, bonusTextView, timeTextView);
        timeTextView.setText(Tools.formatTime(beginTime));
        this.movesTextView = movesTextView;
        movesTextView.setText("" + moves);
    }

    public InGamePositionsObject getIgpo() {
        return igpo;
    }

    /* ----- MANAGE HEAP ----- */

    /**
     * Manages the destination point of a card depending on where it is and on where it wants to go
     * @param xC the X of the center point of the card
     * @param yC the Y of the center point of the card
     * @param startPoint the original position of the point before moved with the touch move
     * @return the destination point, given the position it wants to go to
     */

    public Point getDestinationPoint(float xC, float yC, Card card, Point startPoint, boolean fastFinish, boolean force, boolean shouldAnimate) {
        // Temporary value to know where the point wants to go
        int destination = igpo.getIntDestinationForXY(xC,yC,
                new Point(card.getView().getWidth(), card.getView().getHeight()));

        // null tells the caller the drop was refused or changed nothing. A non-null point is where
        // the card should settle after a move has already been applied.
        Point toReturn = null;
        // Dropping onto the deck or the visible heap is never a legal move.
        if (destination == Action.VISIBLE_HEAP || destination == Action.HEAP) {
            return toReturn;
        }
        // Movements for stack
        else if (destination >= Action.STACK1 && destination <= Action.STACK4) {
            // If it's heap, we need to remove the visible card and add it to the Stack
            if (startPoint == igpo.getPointForInt(Action.VISIBLE_HEAP)) {
                // destination - Action.STACK1 turns the drop code into stack index 0-3. The start
                // point is compared by reference (==), so it must be the very Point instance igpo
                // returns for the visible heap.
                if (stack.canMoveToStack(card, destination - Action.STACK1)) {
                    performHeapToStack(card, destination - Action.STACK1);
                    // For a heap card the settle point is recomputed from the drop coordinates,
                    // not taken from getPointForInt as in the other stack branches.
                    toReturn = igpo.getPointDestination(xC,yC,
                            new Point(card.getView().getWidth(), card.getView().getHeight()));
                }
            }
            // If it's a stack card, move it from one stack to another
            else if (igpo.isAStackPoint(startPoint)) {
                // If we just put the card to the same stack, just return the Point with a return;
                if (startPoint == igpo.getPointForInt(destination)) {
                    // Dropped back on its own stack: nothing is moved or recorded, and null is
                    // returned.
                    return null;
                }
                // Else, do the usual stuff
                if (stack.canMoveToStack(card, destination - Action.STACK1)) {
                    performStackToStack(card, destination - Action.STACK1, startPoint);
                    toReturn = igpo.getPointForInt(destination);
                }
            }
            // Else, it's the board
            else {
                // Any start point that is neither the visible heap nor a stack reaches this branch
                // and is handled as a board card.
                if (stack.canMoveToStack(card, destination - Action.STACK1)) {
                    performBoardToStack(card, destination - Action.STACK1, startPoint);
                    toReturn = igpo.getPointForInt(destination);
                }
            }
        }
        // Movements for board
        else if (destination >= Action.COLUMN1 && destination <= Action.COLUMN7) {
            // If it's heap, we need to remove the visible card and add it to the board
            if (startPoint == igpo.getPointForInt(Action.VISIBLE_HEAP)) {
                if (board.canMoveToBoard(card, destination - Action.COLUMN1)) {
                    performHeapToBoard(card, destination - Action.COLUMN1);
                    // The returned point is the slot of the column's new top card, read after
                    // performHeapToBoard has added the card.
                    toReturn = board.columns[destination - Action.COLUMN1].getPositionForI(
                            board.columns[destination - Action.COLUMN1].size() - 1);
                }
            }
            // If it's a board card, we need to remove the usable visible card, but it's more
            // complicated than that because we also have to reveal the second-to-last card if there
            // is one
            else if (igpo.isABoardPoint(startPoint)) {
                // If we just put the card to the same column, just return the Point with a return;
                if (startPoint.x == igpo.getPointForInt(destination).x) {
                    // Only x is compared because every point of a column shares its x. Dropping
                    // anywhere on the source column returns null without a move.
                    return null;
                }
                // Else, do the usual stuff
                if (board.canMoveToBoard(card, destination - Action.COLUMN1) || force) {
                    // force lets the move through even when canMoveToBoard refuses it.
                    performBoardToBoard(card, destination - Action.COLUMN1, startPoint, fastFinish, shouldAnimate);
                    // force bypasses the legality check, for example when a caller already decided
                    // the move. The settle point is the destination column's top slot after the
                    // move.
                    toReturn = board.columns[destination - Action.COLUMN1].getPositionForI(
                            board.columns[destination - Action.COLUMN1].size() - 1);
                }
            }
            // Else, it's the stack
            else if(igpo.isAStackPoint(startPoint)) {
                // Start points that are neither heap, board nor stack fall through both branches
                // and return null.
                if (board.canMoveToBoard(card, destination - Action.COLUMN1)) {
                    performStackToBoard(card, destination - Action.COLUMN1, startPoint);
                    toReturn = board.columns[destination - Action.COLUMN1].getPositionForI(
                            board.columns[destination - Action.COLUMN1].size() - 1);
                }
            }
        }
        return toReturn;
    }

    public Point reactToClick(Card card, Point startingPoint, boolean fastFinish) {
        int potentialDestination;
        // Every tap counts as a smart move before anything is checked, including taps that end in
        // the no-moves animation.
        ++smartMoves;

        // Tap on the face-down deck. It is matched by reference against igpo's heap point.
        if (startingPoint == igpo.getPointForInt(Action.HEAP)) {
            int heapDeckCard;
            // Special case for 3-cards rule;
            if (nbCardsType == 3) {
                // Three-card draw. Only a positive result counts as a draw. This branch never
                // recycles an empty deck, so when canDrawCard is false the method falls through
                // and returns null.
                heapDeckCard = -1;
                if (heap.canDrawCard()) {
                    heapDeckCard = heap.drawCardFromHeap(3, card);
                }
                // The positive value returned by drawCardFromHeap is what history stores, so undo
                // can put the same number of cards back.
                if (heapDeckCard > 0) {
                    incrementMoves();
                    history.heapToHeap(heapDeckCard);
                    return heap.getHeapVisiblePositionAndMoveTheRest();
                }
            }
            // Normal case for 1-card rule
            else {
                // One-card draw. When the deck is empty the tap recycles the waste instead. With
                // roundsLeft -1 the waste is always recycled, with a positive count it is recycled
                // and the count drops (2 becomes 1), and with 0 nothing happens. A recycle is
                // recorded in history but is not counted as a move, and heapDeckCard stays -1.
                heapDeckCard = -1;
                if (heap.canDrawCard()) {
                    heapDeckCard = heap.drawCardFromHeap(1, card);
                }
                // If there's no cards left in the heap
                else {
                    // If it's infinite
                    if (roundsLeft == -1) {
                        heap.putBackEverythingInHeap();
                        history.putBackEverythingInHeap();
                    }
                    // If there are rounds left on it
                    else if (roundsLeft > 0) {
                        heap.putBackEverythingInHeap();
                        history.putBackEverythingInHeap();
                        --roundsLeft;
                    }
                }
                // Only an actual draw counts as a move. The returned point is where the newly
                // visible card goes, and the rest of the visible heap is shifted.
                if (heapDeckCard > 0) {
                    incrementMoves();
                    history.heapToHeap(heapDeckCard);
                    return heap.getHeapVisiblePositionAndMoveTheRest();
                }
            }
        }
        // If we click the heap visible
        else if (startingPoint == igpo.getPointForInt(Action.VISIBLE_HEAP)) {
            // Only a draggable visible card reacts. Stacks are tried before columns, and within
            // each the lowest index that accepts the card wins.
            if (card.getView().isDraggable()) {
                // Test if we can put the card in a stack
                potentialDestination = canGoInStacks(card);
                if (potentialDestination != -1) {
                    performHeapToStack(card, potentialDestination);
                    // The settle point is the chosen stack's base point, taken from igpo by index
                    // 0-3.
                    return igpo.getStackPoints()[potentialDestination];
                } else {
                    // Test if we can put the card in a column
                    potentialDestination = canGoInBoards(card);
                    if (potentialDestination != -1) {
                        performHeapToBoard(card, potentialDestination);
                        return board.columns[potentialDestination].getPositionForI(
                                board.columns[potentialDestination].size() - 1);
                    } else {
                        // No legal target: the card plays its refusal animation and the method
                        // returns null.
                        card.getView().noMovesAnimation();
                    }
                }
            }
        }
        else if (igpo.isABoardPoint(startingPoint) && card.getView().isDraggable()) {
            // Test if we can put the card in a stack only if it's the last card
            if (card.getView().getNextCard() == null) {
                // getNextCard() == null means nothing lies on this card, so only a column's top
                // card is offered to the stacks. A card with cards above it can only go to another
                // column, together with them.
                potentialDestination = canGoInStacks(card);
            }
            else {
                potentialDestination = -1;
            }
            if (potentialDestination != -1) {
                performBoardToStack(card, potentialDestination, startingPoint);
                return igpo.getStackPoints()[potentialDestination];
            }
            else{
                // Test if we can put the card in a column
                potentialDestination = canGoInBoards(card);
                if (potentialDestination != -1){
                    // shouldAnimate is true for taps, so the move is always scored, counted and
                    // sounded. In fast finish mode it is still left out of history.
                    performBoardToBoard(card, potentialDestination, startingPoint, fastFinish, true);
                    return board.columns[potentialDestination].getPositionForI(
                            board.columns[potentialDestination].size() - 1);
                }
            }
            // Reached only when neither a stack nor a column accepted the tapped board card.
            card.getView().noMovesAnimation();
        }
        return null;
    }

    /* ----- MANAGE BOARD AND BUTTONS ----- */

    public boolean checkIfWon() {
        // Won exactly when each of the four stacks holds 13 cards.
        if (getStack1Count() != 13) {
            return false;
        }
        if (getStack2Count() != 13) {
            return false;
        }
        if (getStack3Count() != 13) {
            return false;
        }
        if (getStack4Count() != 13) {
            return false;
        }
        return true;
    }

    /**
     * Auto-finish is offered only when both deck and visible heap are empty, at least one card
     * remains on the board, and every board card is face up. For example, three face-up columns
     * with an empty heap return true, while a single face-down card anywhere returns false.
     */
    public boolean checkIfFinishable() {
        if (getHeapCount() != 0 || getHeapVisibleCard() != 0) {
            return false;
        }
        if (getBoardCount(1) + getBoardCount(2) + getBoardCount(3) + getBoardCount(4) +
                getBoardCount(5) + getBoardCount(6) + getBoardCount(7) == 0) {
            return false;
        }
        for (int i = 0 ; i < 7 ; ++i) {
            for (int j = 0 ; j < board.columns[i].size() ; ++j) {
                if (!board.columns[i].get(j).isRevealed()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Blocks user input and the toolbar back action before the card chain starts, because the
     * chain runs through animation callbacks.
     */
    public void fastFinish() {
        ((MainActivity) mContext).killInterface();
        ((MainActivity) mContext).lockToolbarBack();
        nextFastFinishCard();
    }

    /**
     * Each call moves at most one card. It scans columns 0-6, and the first column whose top card
     * fits a stack is moved. The next call is then scheduled from that card's animation end. If no
     * column top fits, it returns without scheduling anything, which ends the chain without
     * calling handleWonGame.
     */
    public void nextFastFinishCard() {
        // For each column left
        for (int i = 0 ; i < 7 ; ++i) {
            // If there's a card in it
            if (board.columns[i].size() > 0) {
                // Check if the last card of the column can go in a stack
                Card card = board.columns[i].get(board.columns[i].size() - 1);
                int destination = canGoInStacks(card);
                // If it can, perform a stack movement
                if (destination != -1) {
                    // The sound is played here, before performBoardToStack plays its own.
                    soundManager.playSound(SoundManager.GameSound.HEAP);
                    // The card's origin point locates its source column by x inside
                    // performBoardToStack.
                    performBoardToStack(card, destination, card.getView().getFrom());
                    // The stack index is converted back to its Action code to fetch the target
                    // point.
                    final Point end = igpo.getPointForInt(destination + Action.STACK1);
                    // And make the card go there
                    card.getView().getParent().bringChildToFront(card.getView());
                    card.getView().getParent().requestLayout();
                    // If the game isn't won
                    if (!checkIfWon()) {
                        ((MainActivity) mContext).goThere(card.getView(), end, new Runnable() {
                            @Override
                            public void run() {
                                nextFastFinishCard();
                            }
                        }, 0, 66);
                    }
                    else {
                        ((MainActivity) mContext).goThere(card.getView(), end, new Runnable() {
                            @Override
                            public void run() {
                                handleWonGame();
                            }
                        }, 0, 66);
                    }
                    // Break the function from beginning
                    return;
                }
            }
        }
    }

    /**
     * Undo the last move, following the history rules
     */
    @SuppressWarnings("ConstantConditions")
    public void undo() {
        // Called before the last action is read. Exactly one branch below runs for the action's
        // source and target codes.
        history.completeReport();
        // This flag is set by every branch that undoes something. The undo counter, the score
        // rollback, the sound and removing the last action happen only when it is set. An action
        // matching no branch stays in history.
        boolean hasUndone = false;
        Action action = history.getLastAction();
        if (action.getFromWhich() == Action.HEAP) {
            ((MainActivity) mContext).lockInterface();
            hasUndone = true;
            // A draw is undone by returning the drawn cards to the deck, using the count stored in
            // fromIndex.
            heap.putBackInHeap(action.getFromIndex());
        }
        // Prendre une carte de la HeapVisible
        else if (action.getFromWhich() == Action.VISIBLE_HEAP) {
            // La mettre dans le board
            if (action.getToWhich() >= Action.COLUMN1 && action.getToWhich() <= Action.COLUMN7) {
                ((MainActivity) mContext).lockInterface();
                hasUndone = true;
                // The column's top card is the one the heap move placed there, so it is removed
                // and put back on the visible heap.
                Card card = board.removeUsableVisibleCard(action.getToWhich() - Action.COLUMN1);
                heap.putCardInVisibleHeapAndMove(card);
            }
            //La mettre dans le stack
            else if (action.getToWhich() >= Action.STACK1 && action.getToWhich() <= Action.STACK4) {
                ((MainActivity) mContext).lockInterface();
                hasUndone = true;
                Card card = stack.removeUsableVisibleCard(action.getToWhich() - Action.STACK1);
                heap.putCardInVisibleHeapAndMove(card);
            }
            //La mettre dans le heapDeck
            else {
                ((MainActivity) mContext).lockInterface();
                hasUndone = true;
                // Any other target from the visible heap is a recycle: the visible heap is
                // rebuilt. With limited passes the count is given back. For example, 0 becomes 1
                // and reopens the deck, while 1 becomes 2 and only counts. The -1 check
                // short-circuits, so unlimited stays -1.
                heap.putBackEverythingInVisibleHeap();
                if (roundsLeft != -1 && ++roundsLeft == 1) {
                    ((MainActivity) mContext).openDeckHeapAppearance();
                }
            }
        }
        // Prendre une carte du Stack
        else if (action.getFromWhich() >= Action.STACK1 && action.getFromWhich() <= Action.STACK4) {
            // La mettre dans le stack
            if (action.getToWhich() >= Action.STACK1 && action.getToWhich() <= Action.STACK4) {
                ((MainActivity) mContext).lockInterface();
                // Stack to stack is reversed by taking the card off the destination stack and
                // pushing it back onto the source stack. The interface unlocks once the card
                // arrives.
                hasUndone = true;
                Card card = stack.removeUsableVisibleCard(action.getToWhich() - Action.STACK1);
                stack.moveCardToStack(card, action.getFromWhich() - Action.STACK1);
                ((MainActivity) mContext).goThere(card.getView(), igpo.getPointForInt(action.getFromWhich()), false, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) mContext).unlockInterface();
                    }
                });
            }
            // La mettre dans le board
            else if (action.getToWhich() >= Action.COLUMN1 && action.getToWhich() <= Action.COLUMN7) {
                // The card to return is the destination column's current top card, which is
                // removed by value and color before being pushed back onto its stack.
                hasUndone = true;
                int columnNumber = action.getToWhich() - Action.COLUMN1;
                ((MainActivity) mContext).lockInterface();
                Card card = board.columns[columnNumber].get(board.columns[columnNumber].size() - 1);
                board.removeThisCard(columnNumber, card.getValue(), card.getColor());
                stack.moveCardToStack(card, action.getFromWhich() - Action.STACK1);
                ((MainActivity) mContext).goThere(card.getView(), igpo.getPointForInt(action.getFromWhich()), false, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) mContext).unlockInterface();
                    }
                });
            }
        }
        // Prendre une carte du Board
        else if (action.getFromWhich() >= Action.COLUMN1 && action.getFromWhich() <= Action.COLUMN7) {
            // La mettre dans le stack
            if (action.getToWhich() >= Action.STACK1 && action.getToWhich() <= Action.STACK4) {
                ((MainActivity) mContext).lockInterface();
                // The card is taken off its stack. If the original move uncovered a face-down
                // card, that card is hidden again before the returned card is added, otherwise
                // hideLastCard would act on the returned card.
                hasUndone = true;
                Card card = stack.removeUsableVisibleCard(action.getToWhich() - Action.STACK1);
                if (action.isRevealed()){
                    board.hideLastCard(action.getFromWhich() - Action.COLUMN1);
                }
                // The returning card is raised above its siblings so it draws on top while it
                // flies back.
                card.getView().getParent().bringChildToFront(card.getView());
                card.getView().getParent().requestLayout();
                board.moveCardToBoard(card, action.getFromWhich() - Action.COLUMN1);
                BoardColumn boardColumn = board.columns[action.getFromWhich() - Action.COLUMN1];
                Log.d("FUCKK", "" + boardColumn.size());
                Log.d("FUCKK", "" + boardColumn.get(boardColumn.size() - 1).isRevealed());
                ((MainActivity) mContext).goThere(card.getView(),
                        board.columns[action.getFromWhich() - Action.COLUMN1].getPositionForI(
                                board.columns[action.getFromWhich() - Action.COLUMN1].size() - 1), false, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) mContext).unlockInterface();
                    }
                });
            }
            // La mettre dans le board
            else if (action.getToWhich() >= Action.COLUMN1 && action.getToWhich() <= Action.COLUMN7) {
                ((MainActivity) mContext).lockInterface();
                hasUndone = true;
                // removeThisCard returns the named card together with every card above it. One
                // card is animated back alone, and a longer run is grouped into one layout and
                // sent back to the source column.
                Card[] cards = board.removeThisCard(action.getToWhich() - Action.COLUMN1, action.getValue(), action.getColor());
                // If there are less than 2 cards
                if (cards.length == 1) {
                    Card card = cards[0];
                    if (action.isRevealed()){
                        board.hideLastCard(action.getFromWhich() - Action.COLUMN1);
                    }
                    card.getView().getParent().bringChildToFront(card.getView());
                    card.getView().getParent().requestLayout();
                    board.moveCardToBoard(card, action.getFromWhich() - Action.COLUMN1);
                    BoardColumn boardColumn = board.columns[action.getFromWhich() - Action.COLUMN1];
                    Log.d("FUCKK", "" + boardColumn.size());
                    Log.d("FUCKK", "" + boardColumn.get(boardColumn.size() - 1).isRevealed());
                    ((MainActivity) mContext).goThere(card.getView(),
                            board.columns[action.getFromWhich() - Action.COLUMN1].getPositionForI(
                                    board.columns[action.getFromWhich() - Action.COLUMN1].size() - 1), false, new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) mContext).unlockInterface();
                        }
                    });
                }
                // Else, prepare the RelativeLayout
                else {
                    if (action.isRevealed()){
                        board.hideLastCard(action.getFromWhich() - Action.COLUMN1);
                    }
                    // For a run, the uncovered card is re-hidden first, then the run is wrapped in
                    // one RelativeLayout and dispatched to the source column as a single animated
                    // group.
                    RelativeLayout layout = ((MainActivity) cards[0].getView().getContext()).createRelativeLayout(cards[0].getView());
                    ((MainActivity) cards[0].getView().getContext()).dispatchRelativeLayout(layout, action.getFromWhich(), 0, false);
                }
            }
        }

        // Only a recognized action is counted, scored and removed. removeLastAction hands the
        // undone action to the score rollback.
        if (hasUndone) {
            ++undos;
            scoreManager.undo(history.removeLastAction());
            soundManager.playSound(SoundManager.GameSound.UNDO);
        }
    }

    public History getHistory(){
        return history;
    }

    /**
     * Animation used for double hints, making visible 2 points, go to their destination points and then come back
     * to their original points
     * @param view1 the view of the first point
     * @param moveTo1 the destination position of the first point
     * @param view2 the view of the second point
     * @param moveTo2 the destination position of the second point
     */

    public void doubleGoThereAndReturn(final CardView view1, final Point moveTo1,
                                       final CardView view2, final Point moveTo2) {
        // Plays a two-card hint in sequence. view2 is raised first and view1 last, so view1 ends
        // on top. Each of the eight animators lasts 250 ms: view1 goes out, then view2 goes out
        // and back, then view1 returns, about one second in all.
        view2.getParent().bringChildToFront(view2);
        view1.getParent().bringChildToFront(view1);
        view1.getParent().requestLayout();

        // Return animations
        final ObjectAnimator returnX = ObjectAnimator.ofFloat(view1, "translationX", view1.getFrom().x);
        // Only this return animator carries the unlock, so the interface stays locked until the
        // very last step of the sequence.
        returnX.setDuration(250L);
        returnX.setInterpolator(new AccelerateDecelerateInterpolator());
        returnX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((MainActivity) mContext).unlockInterface();
            }
        });

        // The return targets come from getFrom(), the translation each view held before the hint.
        final ObjectAnimator returnY = ObjectAnimator.ofFloat(view1, "translationY", view1.getFrom().y);
        returnY.setDuration(250L);
        returnY.setInterpolator(new AccelerateDecelerateInterpolator());

        final ObjectAnimator second_returnX = ObjectAnimator.ofFloat(view2, "translationX", view2.getFrom().x);
        second_returnX.setDuration(250L);
        second_returnX.setInterpolator(new AccelerateDecelerateInterpolator());

        final ObjectAnimator second_returnY = ObjectAnimator.ofFloat(view2, "translationY", view2.getFrom().y);
        second_returnY.setDuration(250L);
        second_returnY.setInterpolator(new AccelerateDecelerateInterpolator());
        // view2 finishing its return, tracked on the Y animator, starts view1's return.
        second_returnY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                returnX.start();
                returnY.start();
            }
        });

        // Move animations
        final ObjectAnimator secondMoveX = ObjectAnimator.ofFloat(view2, "translationX", moveTo2.x);
        secondMoveX.setDuration(250L);
        secondMoveX.setInterpolator(new AccelerateDecelerateInterpolator());

        final ObjectAnimator secondMoveY = ObjectAnimator.ofFloat(view2, "translationY", moveTo2.y);
        secondMoveY.setDuration(250L);
        secondMoveY.setInterpolator(new AccelerateDecelerateInterpolator());
        // view2 reaching its target, tracked on the Y animator, starts view2's return.
        secondMoveY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                second_returnX.start();
                second_returnY.start();
            }
        });

        final ObjectAnimator moveX = ObjectAnimator.ofFloat(view1, "translationX", moveTo1.x);
        moveX.setDuration(250L);
        moveX.setInterpolator(new AccelerateDecelerateInterpolator());
        // view1's outward X animation drives the chain. Its Y twin runs alongside but has no
        // listener.
        moveX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                secondMoveX.start();
                secondMoveY.start();
            }
        });
        // Started immediately together with moveY below, since both are the first step of the
        // sequence.
        moveX.start();

        final ObjectAnimator moveY = ObjectAnimator.ofFloat(view1, "translationY", moveTo1.y);
        moveY.setDuration(250L);
        moveY.setInterpolator(new AccelerateDecelerateInterpolator());
        moveY.start();
    }

    /* ----- BASICS SEARCHERS ----- */

    /**
     * Checks if a card can go into any stack
     * @return the ID of the possible stack destination (0-3), or -1 if it can't
     */

    private int canGoInStacks(Card card) {
        // Returns the lowest stack index that accepts the card. For example, if stacks 1 and 3
        // would both accept it, 0 is returned.
        for (int i = 0 ; i < 4 ; ++i) {
            if (stack.canMoveToStack(card, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks if a card can go into any board column
     * @return the ID of the possible board column destination (0-6), or -1 if it can't
     */

    private int canGoInBoards(Card card) {
        // Returns the lowest column index 0-6 that accepts the card, so tap moves and hints favour
        // left columns.
        for (int i = 0 ; i < 7 ; ++i) {
            if (board.canMoveToBoard(card, i)) {
                return i;
            }
        }
        return -1;
    }

    /* ---- PERFORMING MOVEMENTS ---- */

    /**
     * Performing a full movement from the heap to a stack
     * @param card the card that's going to be moved
     * @param stackId the destination stack
     */

    private void performHeapToStack(Card card, int stackId) {
        // Order: card into the stack, card off the visible heap, history entry, score, move count,
        // sound. Undo relies on the history entry made here.
        stack.moveCardToStack(card, stackId);
        heap.removeUsableVisibleCard();
        history.heapToStack(card, stackId);
        scoreManager.moveHeapToStack();
        incrementMoves();

        soundManager.playSound(SoundManager.GameSound.STOCKED);
    }

    /**
     * Performing a full movement from the board to a stack
     * @param card the card that's going to be moved
     * @param stackId the destination stack
     */

    private boolean performBoardToStack(Card card, int stackId, Point fromPoint) {
        // fromPoint must share its x with one of the board points. That column is found by x, and
        // if none matches the card is added to the stack with nothing removed or recorded. Returns
        // whether the move uncovered a face-down card.
        boolean isLastCardHidden = false;
        stack.moveCardToStack(card, stackId);
        for (int i = 0 ; i < igpo.getBoardPoints().length ; ++i) {
            if (igpo.getBoardPoints()[i].x == fromPoint.x) {
                // Read before removal, while the card below is still second-to-last. The flag goes
                // into history so undo can hide that card again.
                isLastCardHidden = board.secondToLastCardIsHidden(i);
                board.removeThisCard(i, card.getValue(), card.getColor());
                history.boardToStack(i, stackId, isLastCardHidden);
                break;
            }
        }
        scoreManager.moveBoardToStack();
        incrementMoves();

        soundManager.playSound(SoundManager.GameSound.RELOAD);

        return isLastCardHidden;
    }

    /**
     * Performing a full movement from the heap to a board column
     * @param card the card that's going to be moved
     * @param boardId the destination board column
     */

    private void performHeapToBoard(Card card, int boardId) {
        // Same order as performHeapToStack, except that the card goes to a column and is scored as
        // a heap-to-board move.
        board.moveCardToBoard(card, boardId);
        heap.removeUsableVisibleCard();
        history.heapToBoard(card, boardId);
        scoreManager.moveHeapToBoard();
        incrementMoves();

        soundManager.playSound(SoundManager.GameSound.STOCKED);
    }

    /**
     * Performing a full movement from a stack to a board column
     * @param card the card that's going to be moved
     * @param boardId the destination board column
     */

    private void performStackToBoard(Card card, int boardId, Point fromPoint) {
        // The source stack is found by matching fromPoint's x against the stack points. Only the
        // matched stack loses its top card and gets a history entry.
        board.moveCardToBoard(card, boardId);
        for (int i = 0 ; i < igpo.getStackPoints().length ; ++i) {
            if (igpo.getStackPoints()[i].x == fromPoint.x) {
                stack.removeUsableVisibleCard(i);
                history.stackToBoard(i, boardId);
                break;
            }
        }

        scoreManager.moveStackToBoard();
        incrementMoves();

        soundManager.playSound(SoundManager.GameSound.STOCKED);
    }

    /**
     * Performing a full movement from a board column to another
     * @param card the card that's going to be moved
     * @param boardId the destination board column
     */

    private boolean performBoardToBoard(Card card, int boardId, Point fromPoint, boolean fastFinish, boolean shouldAnimate) {
        // The card is added to the destination first, then the source column is found by x. The
        // hidden-card flag is read before removeThisCard takes the card and any cards above it.
        boolean isLastCardHidden = false;
        board.moveCardToBoard(card, boardId);
        for (int i = 0 ; i < igpo.getBoardPoints().length ; ++i) {
            if (igpo.getBoardPoints()[i].x == fromPoint.x) {
                isLastCardHidden = board.oneBeforeMovingCardsIsHidden(i, card);
                board.removeThisCard(i, card.getValue(), card.getColor());
                if (!fastFinish) {
                    // Fast finish moves are kept out of history, so they cannot be undone one by
                    // one.
                    history.boardToBoard(i, boardId, isLastCardHidden, card);
                }
                break;
            }
        }
        // Equivalent to !fastFinish || shouldAnimate. Normal moves are always scored, counted and
        // sounded, and in fast finish only when shouldAnimate is true.
        if (!fastFinish || (fastFinish && shouldAnimate)) {
            scoreManager.moveBoardToBoard(isLastCardHidden);
            incrementMoves();

            soundManager.playSound(SoundManager.GameSound.RELOAD);
        }

        return isLastCardHidden;
    }

    /**
     * Performing a full movement from a stack to another
     * @param card the card that's going to be moved
     * @param stackId the destination stack
     */

    private void performStackToStack(Card card, int stackId, Point fromPoint) {
        // The source stack is matched by x as in performStackToBoard. A stack-to-stack move
        // changes no score, only the move count and sound.
        stack.moveCardToStack(card, stackId);
        for (int i = 0 ; i < igpo.getStackPoints().length ; ++i) {
            if (igpo.getStackPoints()[i].x == fromPoint.x) {
                stack.removeUsableVisibleCard(i);
                history.stackToStack(i, stackId);
                break;
            }
        }
        incrementMoves();

        soundManager.playSound(SoundManager.GameSound.RELOAD);
    }

    /* ----- SAVING GAME ----- */

    /**
     * Generates a GameSave with the game's information for reusing it later through the GameManager
     */

    public GameSave generateGameSave() {
        // Each part serializes its own state string. The heap gives the deck and the visible cards
        // separately, matching the restoring constructor.
        String board = this.board.getState();
        String deck = heap.getDeckState();
        String visibleHeap = heap.getVisibleState();
        String stacks = stack.getState();

        // In Vegas mode the score manager saves its running score before the score is read into
        // the GameSave.
        if (vegas) {
            scoreManager.save();
        }

        // The time saved is the activity's current timer, not beginTime, so a reload resumes from
        // the present elapsed time.
        return new GameSave(board, deck, visibleHeap, stacks, gameId, scoreManager.getScore(),
                moves, multiplier, ((MainActivity) mContext).getTimerMs(), vegas, nbCardsType == 1,
                hints, smartMoves, undos, roundsLeft, history.getActions());
    }

    /* ----- HINTS ----- */

    /**
     * Gives a hint to the player
     * @return true if there could be a hint, and false if there (probably) isn't
     */

    public boolean hint(boolean anim, boolean canChangeVegas) {
        // Count the hint and lock the interface when it's animated
        if (anim) {
            // Only animated hints are counted and lock input. Every successful path then unlocks,
            // through an animation callback or directly.
            ++hints;
            ((MainActivity) mContext).lockInterface();
        }

        // Priority 1: a column's top card that can go to a stack.
        for (int i = 0 ; i < 7 ; ++i) {
            if (board.columns[i].size() > 0) {
                final int stackIndex;
                if ((stackIndex = canGoInStacks(board.columns[i].get(
                        board.columns[i].size() -1))) != -1) {
                    if (anim) {
                        ((MainActivity) mContext).goThereAndBack(board.columns[i].get(
                                        board.columns[i].size() -1).getView(),
                                igpo.getPointForInt(stackIndex + Action.STACK1), new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MainActivity) mContext).unlockInterface();
                                    }
                                });
                    }
                    // canChangeVegas lets the score manager charge for the hint. The check is made
                    // separately from anim, so a silent hint can still be charged.
                    if (canChangeVegas) {
                        scoreManager.hint();
                    }
                    return true;
                }
            }
        }

        // The visible heap card may be null when the waste is empty, and both heap checks skip in
        // that case.
        Card heapCard = heap.getUsableVisibleCard();
        final int to;
        // Priority 2: the visible heap card to a stack.
        if (heapCard != null && (to = canGoInStacks(heapCard)) != -1) {
            if (anim) {
                ((MainActivity) mContext).goThereAndBack(heapCard.getView(),
                        igpo.getPointForInt(to + Action.STACK1), new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) mContext).unlockInterface();
                            }
                        });
            }
            if (canChangeVegas) {
                scoreManager.hint();
            }
            return true;
        }

        final int to1;
        // Priority 3: the visible heap card to a column. The target index size() is the free slot
        // just past the column's top card.
        if (heapCard != null && (to1 = canGoInBoards(heapCard)) != -1) {
            if (anim) {
                ((MainActivity) mContext).goThereAndBack(heapCard.getView(),
                        board.columns[to1].getPositionForI(board.columns[to1].size()),
                        new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) mContext).unlockInterface();
                            }
                        });
            }
            if (canChangeVegas) {
                scoreManager.hint();
            }
            return true;
        }

        for (int i = 0 ; i < 7 ; ++i) {
            if (board.columns[i].size() > 0) {
                for (int j = 0 ; j < board.columns[i].size() ; ++j) {
                    // Priority 4: a face-up card lying directly on a face-down one. Moving it to
                    // another column would uncover a card.
                    if (board.columns[i].get(j).isRevealed() && (j-1) >= 0 &&
                            !board.columns[i].get(j-1).isRevealed()) {
                        final int to2;
                        if ((to2 = canGoInBoards(board.columns[i].get(j))) != -1) {
                            if (anim) {
                                // When more cards lie on card j, they are wrapped into one layout
                                // and sent on a round trip together. A single top card uses a
                                // plain go-and-return.
                                if (j < (board.columns[i].size() - 1)) {
                                    RelativeLayout layout = ((MainActivity) mContext).createRelativeLayout(board.columns[i].get(j).getView());
                                    ((MainActivity) mContext).roundTripAndDispatchLayout(
                                            layout, board.columns[to2].getPositionForI(board.columns[to2].size()), Action.COLUMN1 + i);
                                } else {
                                    ((MainActivity) mContext).goThereAndBack(board.columns[i].get(j).getView(),
                                            board.columns[to2].getPositionForI(board.columns[to2].size()),
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((MainActivity) mContext).unlockInterface();
                                                }
                                            });
                                }
                            }
                            if (canChangeVegas) {
                                scoreManager.hint();
                            }
                            return true;
                        }
                    }
                }
            }
        }

        for (int i = 0 ; i < 7 ; ++i) {
            // Priority 5: a column whose bottom card is face up, so the whole column is visible,
            // and whose bottom card is not a king. The entire column can move to another column.
            if (board.columns[i].size() > 0 && board.columns[i].get(0).isRevealed() &&
                    board.columns[i].get(0).getValue() != Card.KING) {
                final int to3;
                if ((to3 = canGoInBoards(board.columns[i].get(0))) != -1) {
                    if (anim) {
                        if (anim) {
                            // size()-1 > 0 means cards lie on the bottom card, so the whole run is
                            // animated as one layout.
                            if (board.columns[i].size() - 1 > 0) {
                                RelativeLayout layout = ((MainActivity) mContext).createRelativeLayout(board.columns[i].get(0).getView());
                                ((MainActivity) mContext).roundTripAndDispatchLayout(
                                        layout, board.columns[to3].getPositionForI(board.columns[to3].size()), Action.COLUMN1 + i);
                            } else {
                                ((MainActivity) mContext).goThereAndBack(board.columns[i].get(0).getView(),
                                        board.columns[to3].getPositionForI(board.columns[to3].size()),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                ((MainActivity) mContext).unlockInterface();
                                            }
                                        });
                            }
                        }
                    }
                    if (canChangeVegas) {
                        scoreManager.hint();
                    }
                    return true;
                }
            }
        }

        if (nbCardsType == 1) {
            // Priority 6, one-card mode: any deck card playable on a stack or column. The hint
            // always animates the deck's top card, whichever card matched, pointing the player at
            // drawing.
            ArrayList<Card> heapArray = heap.getHeapDeck().list;
            for (int i = 0 ; i < heapArray.size() ; ++i) {
                if (canGoInStacks(heapArray.get(i)) != -1) {
                    if (anim) {
                        Log.d("heapHint", "C'estheapdeckcount: " + heap.getHeapDeckCount()+ " / autre: " + heap.getHeapDeck().size()
                                + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }
                    if (canChangeVegas) {
                        scoreManager.hint();
                    }
                    return true;
                }
                else if (canGoInBoards(heapArray.get(i)) != -1) {
                    if (anim) {
                        Log.d("heapHint","celuiheapdeckcount: " + heap.getHeapDeckCount()+ " / autre: " + heap.getHeapDeck().size()
                                + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }
                    if (canChangeVegas) {
                        scoreManager.hint();
                    }
                    return true;
                }
            }
            // Waste cards are suggested only while another pass is possible (roundsLeft -1 or
            // above 0). With an empty deck, the deck area animates instead of a card.
            if (roundsLeft != 0) {
                ArrayList<Card> heapVisibleArray = heap.getHeapVisible().list;
                for (int i = 0 ; i < heapVisibleArray.size() ; ++i) {
                    if (canGoInStacks(heapVisibleArray.get(i)) != -1) {
                        if (anim) {
                            if (heapArray.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            }
                            else {
                                Log.d("heapHint", "deheapdeckcount: " + heap.getHeapDeckCount()+ " / autre: " + heap.getHeapDeck().size()
                                        + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }
                            ((MainActivity) mContext).unlockInterface();
                        }
                        if (canChangeVegas) {
                            scoreManager.hint();
                        }
                        return true;
                    }
                    else if (canGoInBoards(heapVisibleArray.get(i)) != -1) {
                        if (anim) {
                            if (heapArray.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            }
                            else {
                                Log.d("heapHint", "ceuxheapdeckcount: " + heap.getHeapDeckCount()+ " / autre: " + heap.getHeapDeck().size()
                                        + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }
                            ((MainActivity) mContext).unlockInterface();
                        }
                        if (canChangeVegas) {
                            scoreManager.hint();
                        }
                        return true;
                    }
                }
            }
        }
        else if (nbCardsType == 3) {
            // Priority 6, three-card mode, on a copy of the deck. Only every third card is
            // checked, at max(size - 3 - 3i, 0). For example, 7 cards give j = 3 and check
            // positions 4, 1, then 0.
            ArrayList<Card> heapArray = new ArrayList<>(heap.getHeapDeck().list);
            // Only the last card of each group of 3 drawn cards is usable
            int j = (int) (Math.ceil(heapArray.size() / 3.0));
            for (int i = 0 ; i < j ; ++i) {
                if (canGoInStacks(heapArray.get(Math.max(heapArray.size() - 3 - i*3, 0))) != -1) {
                    if (anim) {
                        Log.d("heapHint", "quiheapdeckcount: " + heap.getHeapDeckCount()+ " / autre: " + heap.getHeapDeck().size()
                                + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }
                    if (canChangeVegas) {
                        scoreManager.hint();
                    }
                    return true;
                }
                else if (canGoInBoards(heapArray.get(Math.max(heapArray.size() - 3 - i*3, 0))) != -1) {
                    if (anim) {
                        Log.d("heapHint", "seheapdeckcount: " + heap.getHeapDeckCount()+ " / autre: " + heap.getHeapDeck().size()
                                + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                        heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                        ((MainActivity) mContext).unlockInterface();
                    }
                    if (canChangeVegas) {
                        scoreManager.hint();
                    }
                    return true;
                }
            }
            if (roundsLeft != 0) {
                ArrayList<Card> heapVisibleArray;
                if (heapArray.size() != 0) {
                    // The reversed deck copy follows the visible heap in the combined list built
                    // next, so the list matches the order of the following pass.
                    heapVisibleArray = new ArrayList<>(heapArray);
                    Collections.reverse(heapVisibleArray);
                }
                else{
                    heapVisibleArray =  new ArrayList<>();
                }
                // The next pass deals the waste from its bottom, then the cards still in the stock
                // in the order they are drawn. The same every-third-card rule is then applied.
                heapVisibleArray.addAll(0, heap.getHeapVisible().list);
                Log.d("DoubleList", "longueur: " + heapVisibleArray.size());
                // Checks positions min(3i + 2, size - 1). For example, 2 visible and 7 deck cards
                // make 9, so j = 3 and positions 2, 5, 8 are checked, while 10 cards give j = 4
                // and also check the last card, 9.
                j = (int) (Math.ceil(heapVisibleArray.size() / 3.0));
                for (int i = 0 ; i < j ; ++i) {
                    if (canGoInStacks(heapVisibleArray.get(Math.min(i*3 + 2, heapVisibleArray.size() - 1))) != -1) {
                        if (anim) {
                            if (heapArray.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            }
                            else {
                                Log.d("heapHint", "gaveheapdeckcount: " + heap.getHeapDeckCount()+ " / autre: " + heap.getHeapDeck().size()
                                        + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }
                            ((MainActivity) mContext).unlockInterface();
                        }
                        if (canChangeVegas) {
                            scoreManager.hint();
                        }
                        return true;
                    }

                    else if (canGoInBoards(heapVisibleArray.get(Math.min(i*3 + 2, heapVisibleArray.size() - 1))) != -1) {
                        if (anim) {
                            if (heapArray.size() == 0) {
                                ((MainActivity) mContext).heapDeckHintAnimation();
                            }
                            else {
                                Log.d("heapHint", "!heapdeckcount: " + heap.getHeapDeckCount()+ " / autre: " + heap.getHeapDeck().size()
                                        + " // Visible: " + heap.getHeapVisibleCard() + " / autre: " + heap.getHeapVisible().size());
                                heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView().hintAnimation();
                            }
                            ((MainActivity) mContext).unlockInterface();
                        }
                        if (canChangeVegas) {
                            scoreManager.hint();
                        }
                        return true;
                    }
                }
            }
        }

        // Priority 7: two adjacent face-up cards where the lower one (j-1) can go to a stack once
        // card j moves to a column.
        for (int i = 0 ; i < 7 ; ++i) {
            if (board.columns[i].size() > 0) {
                for (int j = 0 ; j < board.columns[i].size() ; ++j) {
                    if (board.columns[i].get(j).isRevealed() && (j-1) >= 0 &&
                            board.columns[i].get(j-1).isRevealed()) {
                        final int toColumn;
                        final int toStack;
                        if ((toStack = canGoInStacks(board.columns[i].get(j-1))) != -1 &&
                                (toColumn = canGoInBoards(board.columns[i].get(j))) != -1) {
                            if (anim) {
                                if (j < (board.columns[i].size() - 1)) {
                                    // first is card j-1, sent toward its stack while card j and
                                    // any cards above it go to their column.
                                    // doubleRoundTripAndDispatch handles the grouped case.
                                    final CardView first = board.columns[i].get(j-1).getView();
                                    RelativeLayout layout = ((MainActivity) mContext).createRelativeLayout(board.columns[i].get(j).getView());
                                    ((MainActivity) mContext).doubleRoundTripAndDispatch(layout,
                                            board.columns[toColumn].getPositionForI(board.columns[toColumn].size()),
                                            Action.COLUMN1 + i, first, igpo.getPointForInt(toStack + Action.STACK1));
                                } else {
                                    // Card j is the column's top here, so the two single cards are
                                    // animated by doubleGoThereAndReturn.
                                    doubleGoThereAndReturn(board.columns[i].get(j).getView(),
                                            board.columns[toColumn].getPositionForI(board.columns[toColumn].size()),
                                            board.columns[i].get(j-1).getView(),
                                            igpo.getPointForInt(toStack + Action.STACK1));
                                }
                            }
                            if (canChangeVegas) {
                                scoreManager.hint();
                            }
                            return true;
                        }
                    }
                }
            }
        }

        ((MainActivity) mContext).unlockInterface();
        // No hint found. The interface was unlocked just above, even when anim was false and it
        // had never been locked.
        return false;
    }

    /* ----- SAVE STATISTICS ----- */

    /**
     * Save the game's information to the StatsManager
     */

    public void saveStatsToManager() {
        ((SolitaireApplication) mContext.getApplicationContext()).getStatsManager().countGame(
                mContext, vegas, nbCardsType == 1, isWon, scoreManager.getScore(),
                ((MainActivity) mContext).getTimerMs(), moves, smartMoves, dailyChallenge);
    }


    /**
     * Takes the time explicitly, so handleWonGame can report the time captured before it stopped
     * the timer.
     */
    private void saveStatsToManager(long time) {
        ((SolitaireApplication) mContext.getApplicationContext()).getStatsManager().countGame(
                mContext, vegas, nbCardsType == 1, isWon, scoreManager.getScore(),
                time, moves, smartMoves, dailyChallenge);
    }

    /**
     * Needs updateWithTextViews to have run, since it writes the new count into movesTextView.
     */
    private void incrementMoves() {
        ++moves;
        movesTextView.setText("" + moves);
    }

    /* ----- FINISH THE GAME ----- */

    public void handleWonGame() {
        // Once isWon is set, repeated calls return here, so stats, saves and events are recorded
        // once per game.
        if (isWon) {
            return;
        }
        ((MainActivity) mContext).lockToolbarBack();
        // The elapsed time is read before the timer stops. The same value goes to stats and later
        // to the won popup.
        final long finishTimer = ((MainActivity) mContext).getTimerMs();
        ((MainActivity) mContext).timer.stop();

        ((MainActivity) mContext).timeWhenStopped = 0;
        // isWon is set before the stats call so the game is reported as won.
        this.isWon = true;
        saveStatsToManager(finishTimer);
        // Code used by AppsFlyer to tell him that the user has won the game
        AppsFlyerLib.getInstance().logEvent(mContext, "af_level_achieved", null);
        // Increments the stored victory count and may log a milestone event.
        manageVictoryForAppsFlyer();
        // A normal game's save is erased for its Vegas and card-count slot. A daily challenge is
        // instead marked won for the date held by the activity, and the lobby is told to show its
        // popup.
        if (!dailyChallenge) {
            FileManager.eraseSave(mContext, vegas, nbCardsType == 1);
        }
        else {
            DailyChallengeDBHelper.winSave(((MainActivity) mContext).realm,
                    ((MainActivity) mContext).dcYear, ((MainActivity) mContext).dcMonth,
                    ((MainActivity) mContext).dcDay);

            LobbyActivity.forceShowDCPopup();
        }

        // With animations skipped, the ending runs at once and the interface is never locked.
        if (Options.areAnimSkipped()) {
            handleEndedWonAnim(finishTimer);
            return;
        }

        ((MainActivity) mContext).lockInterface();

        // If we didn't skip the end animation
        endAnimation = new WonAnimation(mContext, stack, !Options.isRightHandedEnabled(), new Runnable() {
            @Override
            public void run() {
                // The animation clears its own reference before unlocking, so later
                // onPause/onResume calls do nothing.
                endAnimation = null;
                ((MainActivity) mContext).unlockInterface();
                handleEndedWonAnim(finishTimer);
            }
        });
    }

    public boolean isWon() {
        return isWon;
    }

    public void onPause() {
        // Pauses only a running victory animation. Otherwise nothing is paused.
        if (endAnimation != null) {
            endAnimation.pauseTimer();
        }
    }

    public void onResume() {
        if (endAnimation != null) {
            endAnimation.activateTimer();
        }
    }

    public void handleEndedWonAnim(final long finishTimer) {
        RateAlgorithm rateAlgorithm = ((SolitaireApplication) mContext.getApplicationContext())
                .getRateAlgorithm();

        // The rate algorithm decides whether a rate popup is due and also counts the win.
        final boolean showPopup = rateAlgorithm.handleWonGame(mContext);

        ConnectivityManager connMgr = (ConnectivityManager)
                mContext.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // True for any active network that is connected or connecting, not only Wi-Fi.
        boolean wifiConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("mode", (dailyChallenge) ? "dailychallenge" : ((vegas) ? "vegas" : "normal"));
        eventParams.put("cards", (nbCardsType == 1) ? "1card" : "3cards");
        FlurryManager.logEvent("game_won", eventParams, false);

        // The rate popup needs both conditions. Closing it then shows the won popup, after
        // checking that the activity is still alive. Otherwise the won-game ad placement is
        // requested and the won popup is shown right away.
        if (showPopup && wifiConnected) {
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                Runnable behaviour = new Runnable() {
                    @Override
                    public void run() {
                        if (!((MainActivity) mContext).isFinishing()) {
                            showWonPopup(finishTimer);
                        }
                    }
                };
                NewRatePopup ratePopup;
                // A victory count of 1 uses the first-win variant of the popup, and later wins use
                // the regular automatic one.
                if (rateAlgorithm.getVictoryCount(mContext) == 1) {
                    ratePopup = new NewRatePopup(mContext, NewRatePopup
                            .RateOrigin.AUTOMATIC_FIRST, rateAlgorithm.hasRate(mContext), 0);
                }
                else {
                    ratePopup = new NewRatePopup(mContext, NewRatePopup
                            .RateOrigin.AUTOMATIC, rateAlgorithm.hasRate(mContext), 0);
                }
                ratePopup.setCloseBehaviour(behaviour);
                ratePopup.show();
            }
        }
        else {
            Log.d("Won_game", "va montrer une pub wongame");
            ((MainActivity) mContext).setComesFromAd(true);
            AdsManager.showSomething(mContext, AdsManager.PlacementId.WON_GAME);
            showWonPopup(finishTimer);
        }
    }

    private void showWonPopup(long finalTimer) {
        // Skipped while the activity is finishing. The daily challenge variant also takes the
        // challenge's year, month and day.
        if (!((Activity) mContext).isFinishing()) {
            WonGamePopup popup;
            if (dailyChallenge) {
                popup = new WonGamePopup(mContext, vegas, (nbCardsType == 1), finalTimer,
                        scoreManager.getScore(), moves, multiplier, ((MainActivity) mContext).dcYear,
                        ((MainActivity) mContext).dcMonth, ((MainActivity) mContext).dcDay);
            }
            else {
                popup = new WonGamePopup(mContext, vegas, (nbCardsType == 1), finalTimer,
                        scoreManager.getScore(), moves, multiplier);
            }
            Runnable behaviour = new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mContext).restartThisGame();
                }
            };
            popup.setRestartBehaviour(behaviour);

            // The new-game action raises the multiplier by one. For example, winning at 1 and
            // choosing a new game starts at 2, while restart keeps the current game.
            behaviour = new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mContext).startNewGame(multiplier + 1);
                }
            };
            popup.setNewGameBehaviour(behaviour);
            popup.show();
        }
    }

    /**
     * Recycles the waste into the deck unless no passes are left. Unlimited (-1) is never
     * decremented. Otherwise the count drops, and reaching 0 closes the deck's appearance: 2
     * becomes 1 and stays open, 1 becomes 0 and closes. The recycle is recorded in history but not
     * counted as a move.
     */
    public void putBackEverythingInHeap() {
        if (roundsLeft != 0) {
            heap.putBackEverythingInHeap();
            history.putBackEverythingInHeap();

            if (roundsLeft != -1 && --roundsLeft == 0) {
                ((MainActivity) mContext).closeDeckHeapAppearance();
            }
        }
    }

    public int getMultiplier() {
        return multiplier;
    }

    private void manageVictoryForAppsFlyer() {
        // Keeps its own win counter in private preferences, separate from the rate algorithm's
        // count.
        SharedPreferences pref = mContext.getSharedPreferences("VictoryAfterAppsFlyer", Context.MODE_PRIVATE);
        int localCount = pref.getInt("victory_count", 0);
        ++localCount;
        // Milestone events fire only on exactly the 5th, 7th and 10th win. Later wins still
        // increment the counter but log nothing.
        if (localCount == 5) {
            AppsFlyerLib.getInstance().logEvent(mContext, "5_games", null);
        } else if (localCount == 7) {
            AppsFlyerLib.getInstance().logEvent(mContext, "7_games", null);
        } else if (localCount == 10) {
            AppsFlyerLib.getInstance().logEvent(mContext, "10_games", null);
        }
        // commit writes synchronously, so the new count is stored before the method returns.
        pref.edit().putInt("victory_count", localCount).commit();
    }
}
