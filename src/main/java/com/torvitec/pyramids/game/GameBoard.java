/*
 * Draws a pyramid solitaire table with OpenGL and turns touches into card moves. The table holds
 * three pyramids of 28 cards, a stock, a discard pile, a wild card, spare small decks and a
 * pharaoh picture built from parts. Gesture callbacks convert screen points to table units through
 * the inner Camera, test which view was hit, change the CardModel and report moves to GameState.
 * GameState callbacks (onCardsUpdated, onDeckChanged, onCardOpen, onMoveUndo) rebuild or adjust
 * the view lists. Renderer.onDrawFrame reads those same lists and drives deal, discard and pharaoh
 * animations. Writers and the renderer share the lists under Renderer.drawLock, and volatile flags
 * polled every 10 ms keep the callbacks in order.
 */
package com.torvitec.pyramids.game;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.Scroller;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.model.TCPClient;
import com.torvitec.pyramids.R;
import com.torvitec.pyramids.game.model.Card;
import com.torvitec.pyramids.game.model.CardModel;
import com.torvitec.pyramids.game.model.GameState;
import com.torvitec.pyramids.game.model.PharaohPart;
import com.zenberel.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static com.torvitec.pyramids.game.DisplayParameters.scale;
import static com.zenberel.utils.DIPConvertor.dptopx;

/**
 * Implements the gesture listener and four GameState listener interfaces, so one object both
 * receives touches and reacts to server-driven state changes; setState and setDefaultTextPaint
 * need to be called before the surface is created and before any callback arrives.
 */
public class GameBoard extends GLSurfaceView
		implements PinchZoomListener.OnGesturesListener,
				   GameState.OnPositionChangeListener,
				   GameState.OnStateChangeListener, GameState.OnCardOpenListener, GameState.OnMoveUndoListener
{
	/**
	 * Listener called when board was updated
	 */
	public static interface OnButtonStateChange
	{
		/**
		 * true after a pyramid move; false after a stock card opens, after a wild card move (the
		 * server takes back only a pyramid card), after an undo, or when pyramid cards open.
		 */
		void onButtonStateChange(boolean hasUndo);

	}

	/**
	 * Listener called when gameboard was initialized
	 */
	public static interface OnInitializedListener
	{
		/**
		 * Invoked from Renderer.onSurfaceChanged on the GL thread each time the surface size is
		 * applied, right after the camera has been reset.
		 */
		public void onOpenglFinishedInitialization();
	}

	/**
	 * Source tags passed to GameState.cardMove to say which pile the moved card came from: the
	 * pyramids or the wild card.
	 */
	public static final String FROM_PYRAMIDS = "HD";
	public static final String FROM_WILD = "WD";

	public static final int COLOR_NORMAL = 0xFFFFFFFF;
	public static final int COLOR_HIGHLIGHTED = 0xFF8080FF;
	public static final int COLOR_SELECTED = 0xFF80FF80;
	public static final int COLOR_ERROR = 0xFFFF8080;
	/**
	 * Height in pixels reserved for the UI panel; Camera.onAnimationEnded subtracts it from the
	 * usable screen height and shifts its recentre target by half of it.
	 */
	public static final int UI_HEIGHT = dptopx(110);

	/**
	 * Layout steps in table units: heightStep separates pyramid rows, widthStep is half the
	 * horizontal gap between neighbouring cards in a row, and bigWidthStep adds extra space
	 * between the three pyramids.
	 */
	private static int heightStep = scale(40);
	private static int widthStep = scale(26);
	private static int bigWidthStep = scale(88);
	private static int pharaohWidth = PharaohPosition.PHARAOH_PART_WIDTH * 4;
	private static int pharaohHeight = PharaohPosition.PHARAOH_PART_HEIGHT * 3;
	/**
	 * Horizontal distance between the top cards of neighbouring pyramids: with zoom 1,
	 * getCoordsForIndex puts slots 0, 1 and 2 at x = -pad, 0 and pad.
	 */
	private static int pad = bigWidthStep + CardPosition.WIDTH;
	/**
	 * Centre of the discard pile in table units, on the same row (y = -2 * heightStep) as the
	 * stock, the small decks and the wild card.
	 */
	private static int destinationPointX = -1 * pad - (2 * widthStep) + CardPosition.WIDTH - (pharaohWidth / 2);
	private static int destinationPointY = heightStep * -2;

	/**
	 * Scale applied to pyramid cards only; Camera.reset computes it from the screen, onResume puts
	 * it back to 1, and getCoordsForIndex, the drag size and the undo target all read it.
	 */
	private static float pyramidsZoom = 1f;

	/**
	 * Size the dragged card keeps while it follows the finger, captured in saveCardView: scaled
	 * for pyramid cards, base size for stock and wild cards.
	 */
	private static float realCardWidth;
	private static float realCardHeight;
	private String nextCardString = "";
	/**
	 * Stock card view that has moved to the discard face down; onCardOpen fills in its face once
	 * GameState reports the opened card.
	 */
	private CardView lastOpenCardView = null;
	/**
	 * Pharaoh part currently flying from a finished pyramid to its place in the picture; while it
	 * animates, clicks and drags are ignored and onDeckChanged waits, and onDrawFrame clears it
	 * when the flight ends.
	 */
	private PharaohPartView lastPartView;
	/**
	 * Number of pyramid cards already sent out by the deal animation: the stages fire at 0, 3, 9
	 * and 18 and end at 28; restoring sets it to 29 so no deal stage or first-card reveal fires.
	 */
	private int alreadyAnimated = 0;
	/**
	 * True while onDeckChanged rebuilds the stock; onCardsUpdated polls it and waits until the
	 * rebuild is over.
	 */
	private volatile boolean deckChange = false;
	/**
	 * True while onCardsUpdated rebuilds the board; onCardOpen polls it and waits so it never
	 * touches half-built lists.
	 */
	private volatile boolean cardsUpdate = false;
	/**
	 * Whether the wild card is still available: it is drawn, hit-tested and mentioned in the hint
	 * only while this is true.
	 */
	private boolean showWild = true;
	private OnInitializedListener onInitializedListener;
	private OnButtonStateChange onButtonStateChange;

	/**
	 * Camera clamp area in table units, computed once in the constructor with pyramidsZoom at 1;
	 * Camera.setOffset and Camera.moveTo keep offsets inside it.
	 */
	private RectF boundingRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);

	private Camera camera = new Camera();

	private CardModel model;

	/**
	 * Pyramid slot that an undone card is flying back to; CardModel.CARDS_IN_PYRAMIDS means none.
	 * onDrawFrame skips this slot in the normal pyramid pass and draws the flying card itself.
	 */
	private int lastAnimatedCardPostion = CardModel.CARDS_IN_PYRAMIDS;
	/**
	 * Spare decks still unplayed, 2 down to 0. The small deck about to be used is smallDeckView[1
	 * - decksLeft], and (2 - decksLeft) * 3 pharaoh parts come from decks already finished.
	 */
	private int decksLeft = 2;
	/**
	 * Offset between stacked cards so that a pile looks thick; piles show at most four layers, so
	 * deckPad is the largest offset, three steps.
	 */
	private int deckStep = scale(2);
	private int deckPad = deckStep * 3;
	/**
	 * Index 0 to 2 of the pyramid whose top card was just removed, or -1. onDrawFrame turns it
	 * into a flying pharaoh part once the discard animation ends. Clicks are refused and
	 * onDeckChanged waits while it is set.
	 */
	private volatile int pyramidOpen = -1;
	/**
	 * Character ranges of the two rank names in nextCardString that the hint label paints red; all
	 * four are zero when a wild card is on top.
	 */
	private int firstRankStart = 0;
	private int firstRankEnd = 0;
	private int secondRankStart = 0;
	private int secondRankEnd = 0;
	/**
	 * Random number from 0 to 3 picked per new deal, which selects the sound played for each dealt
	 * row.
	 */
	private int shuffling;
	private boolean showNextCardMessage = false;

	/**
	 * Format strings resolved once; decksLeftStr receives the spare deck count through
	 * String.format.
	 */
	private String decksLeftStr = getContext().getString(R.string.decks_left);
	private String wildCardStr = getContext().getString(R.string.wild);

	private List<OnGameBoardLoadListener> boardListeners = new LinkedList<OnGameBoardLoadListener>();

	/**
	 * Set at the very end of onSurfaceChanged; onDrawFrame draws nothing until then, and
	 * onCardsUpdated waits for it before laying out a new deal.
	 */
	private volatile boolean surfaceChanged = false;

	/**
	 * Time of the last restore, used only to report seconds since onResume in the layout exception
	 * messages of onDrawFrame.
	 */
	private long time = System.currentTimeMillis();

	/**
	 * Main-thread handler on which Camera and TableScroller post their 10 ms animation steps.
	 */
	private Handler handler;
	private TableScroller scroller;
	private PinchZoomListener listener;
	private Renderer renderer;
	/**
	 * Undone card while it flies back into the pyramid; onDrawFrame puts it back into
	 * pyramidesView once it lands.
	 */
	private CardView animatedPyramidsCard;
	/**
	 * Card under the finger between onDragStarted and onDragStoped or onDragCancelled; null means
	 * the gesture picked no card.
	 */
	private CardView dragCard = null;

	/**
	 * Backs of the two spare decks; an entry becomes null once its deck has joined the stock.
	 */
	private CardView[] smallDeckView;
	/**
	 * Stock views, with the top card last; the cards from index 3 upward share one position
	 * because pile offsets stop at three steps.
	 */
	private List<CardView> deckView;
	/**
	 * Views indexed by pyramid slot 0 to 27; a null entry is a slot whose card has been played.
	 */
	private List<CardView> pyramidesView;
	/**
	 * Discard views in play order, top card last; the wild card joins this list when it is used.
	 */
	private List<CardView> usedCards;
	private CardView jokerView;
	/**
	 * Pharaoh parts already in place; the hint label is shown only while this list is empty.
	 */
	private List<PharaohPartView> pharaoh;

	private GLTextView deckLeftView;
	private GLTextView wildView;
	private GLTextView deckSizeView;
	private GLTextView nextCardView;
	/**
	 * Paint handed to the text views in onSurfaceCreated, so setDefaultTextPaint has to be called
	 * before the surface exists.
	 */
	private TextPaint textPaint = null;

	private GameState state;
	/**
	 * Set when a card starts moving to the discard; onDrawFrame plays the select sound once it
	 * lands and, if a pyramid was finished, launches its pharaoh part.
	 */
	private boolean cardIsAnimating = true;

	public GameBoard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Clamp area: horizontally from half a card inside the first base card to half a card
		// inside the last base card, vertically from the top pyramid row down to the stock row, in
		// table units with y growing upward.
		boundingRect.left =
						getCoordsForIndex(18).first + (CardPosition.WIDTH / 2);
		boundingRect.top =
						getCoordsForIndex(0).second
										+ (CardPosition.HEIGHT / 2);
		boundingRect.right =
						getCoordsForIndex(27).first - (CardPosition.WIDTH / 2);
		boundingRect.bottom = heightStep * -2 - (CardPosition.HEIGHT / 2);

		smallDeckView = new CardView[2];
		deckView = new ArrayList<CardView>();
		pyramidesView = new ArrayList<CardView>();
		usedCards = new ArrayList<CardView>();
		pharaoh = new ArrayList<PharaohPartView>();
		deckLeftView = new GLTextView();
		wildView = new GLTextView();
		deckSizeView = new GLTextView();
		nextCardView = new GLTextView();

		// In the layout editor no GL renderer, touch listener, scroller or handler is created, so
		// those fields stay null there.
		if (!isInEditMode())
		{
			scroller = new TableScroller(context);
			renderer = new Renderer();

			setDebugFlags(DEBUG_CHECK_GL_ERROR);
			setRenderer(renderer);

			// Frames are drawn only on requestRender, which is why every change to the lists asks
			// for a frame and onDrawFrame keeps asking while anything animates.
			setRenderMode(RENDERMODE_WHEN_DIRTY);

			listener = new PinchZoomListener(getContext());
			setOnTouchListener(listener);
			listener.setListener(this);

			handler = new Handler(Looper.getMainLooper());
		}

		// Instantiate cards view
		for (int i = 0; i < 2; i++)
		{
			Card shirt = new Card(CardModel.TYPE_SMALL_DECK);
			shirt.setClose(false);
			smallDeckView[i] =
							new CardView(shirt, getSmallDeckPosition(i));
		}

		Card jokerCard = new Card(CardModel.TYPE_JOKER);
		jokerCard.setClose(false);
		// The wild card sits at the right end of the stock row, level with the discard.
		jokerView =
						new CardView(
										jokerCard,
										-pad - 3 * widthStep + (widthStep * 18)
														+ pharaohWidth / 2,
										heightStep * -2, 0f);
	}

	@Override
	public void onPositionChanged()
	{
		// Nothing to do here
	}

	@Override
	public void onGameStarted()
	{
		// Nothing to do here
	}

	/**
	 * Taking and releasing the draw lock makes this wait until any frame being drawn has finished
	 * before the new frame is requested.
	 */
	@Override
	public void onGameEnded()
	{
		renderer.drawLock.lock();
		renderer.drawLock.unlock();
		requestRender();
	}

	@Override
	public void onNoMovesAvailable()
	{
		// Nothing to do here
	}

	/**
	 * Needs to be called before onResume and before any gesture or GameState callback, as all of
	 * them read state or model.
	 */
	public void setState(GameState state)
	{
		this.state = state;
		setModel(state.getModel());
	}

	private void setModel(CardModel model)
	{
		this.model = model;
	}

	/**
	 * Rebuilds every view list from the model without the deal animation, in the same way as the
	 * restore branch of onCardsUpdated, and also resets pyramidsZoom to 1 until Camera.reset runs
	 * again.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		pyramidsZoom = 1f;
		Log.d("GameBoard on resume");

		// A top discard card that is still closed means its face never arrived from the server, so
		// the TCP client is asked to reconnect.
		if (!usedCards.isEmpty()
						&& usedCards.get(usedCards.size() - 1).getCard().isClose())
		{
			Log.d("Last card not open");
			TCPClient.getSharedClient().reconnect();
		}

		if (state.getModel() != null)
		{
			setModel(state.getModel());
			decksLeft = model.getDeckLeft();
			showWild = model.isWild();
			pyramidesView.clear();
			deckView.clear();
			usedCards.clear();
			pharaoh.clear();

			// 29 is above every deal stage threshold and the first-card check of 28, so
			// onDrawFrame neither deals nor moves a stock card.
			alreadyAnimated = 29;

			// Nulls the small decks already used: with decksLeft 1 only entry 0 is cleared, with 0
			// both are, and with 2 the loop does not run.
			for (int i = 1; i >= decksLeft; i--)
			{
				smallDeckView[1 - i] = null;
			}

			for (int i = 0; i < model.getBoardLength(); i++)
			{
				Pair<Integer, Integer> pair = getCoordsForIndex(i);
				CardView card =
								new CardView(model.getCard(i), pair.first,
												pair.second, CardPosition.WIDTH
																* pyramidsZoom,
												CardPosition.HEIGHT
																* pyramidsZoom);
				if (model.getCard(i) != null)
				{
					pyramidesView.add(card);
					// Cards whose face is still unknown stay closed; all other restored pyramid
					// cards are shown open.
					pyramidesView.get(i).getCard()
									.setClose(pyramidesView.get(i).getCard().isUnknown());
				}
				else
				{
					pyramidesView.add(null);
				}
			}

			for (int i = 0; i < model.getDiscardSize(); i++)
			{
				// Pile offset capped at three steps; for example, cards 0, 1 and 2 are offset by
				// 0, 1 and 2 steps and every later card by 3.
				int padd = Math.min(3, i) * deckStep;
				CardView card =
								new CardView(
												model.getDiscardCard(i),
												destinationPointX - padd,
												destinationPointY + padd,
												0f);
				usedCards.add(card);
			}

			for (int i = 0; i < model.getStockSize(); i++)
			{
				int padd = Math.min(3, i) * deckStep;
				CardView card =
								new CardView(
												new Card(),
												-pad - 3 * widthStep
																+ deckPad - padd - pharaohWidth
																/ 2,
												heightStep * -2 + padd, 0f);
				deckView.add(card);
			}

			showNextCardMessage = true;

			// Adds three parts for each deck already finished, then one more for each pyramid of
			// the current deal whose top slot is empty. With decksLeft 1 and pyramid 1 cleared,
			// this adds parts 0 to 2 and then part 4.
			for (int i = 0; i < (2 - decksLeft) * 3; i++)
			{
				PharaohPart part = PharaohPart.getPart(i);
				pharaoh.add(new PharaohPartView(part, getPharaohPartPosition(part)));
			}

			for (int i = 0; i < 3; i++)
			{
				if (pyramidesView.get(i) == null)
				{
					PharaohPart part =
									PharaohPart.getPart((2 - decksLeft) * 3
													+ i);
					pharaoh.add(new PharaohPartView(part, getPharaohPartPosition(part)));
				}
			}

			// updateText reads the top discard card, so it runs only when the discard pile is not
			// empty.
			if (!usedCards.isEmpty())
			{
				updateText();
			}

			renderer.showTextView = true;
			deckSizeView.setText(String.valueOf(deckView.size()));
			deckLeftView.setText(String.format(decksLeftStr, decksLeft));
			time = System.currentTimeMillis();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.d("stop reconnect");
	}

	/**
	 * True only while the small deck being moved into the stock is still animating; with two spare
	 * decks left none is moving.
	 */
	private boolean smallDeckIsAnimating()
	{
		if (decksLeft <= 1)
		{
			return smallDeckView[1 - decksLeft] != null ? smallDeckView[1
							- decksLeft].isAnimating() : false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Updates positions of cards in pyramids according to current pyramids zoom
	 */
	private void updatePyramidsCardsPosition()
	{
		for (int i = 0; i < pyramidesView.size(); i++)
		{
			CardView view = pyramidesView.get(i);
			if (view != null)
			{
				Pair<Integer, Integer> coords = getCoordsForIndex(i);
				view.setPosition(new CardPosition(coords.first,
								coords.second,
								CardPosition.WIDTH * pyramidsZoom,
								CardPosition.HEIGHT * pyramidsZoom));
			}
		}
	}

	/**
	 * Gets card position scaled when pyramids was scaled
	 *
	 * @param index position of the card in pyramids
	 * @return coords in table mesures
	 */
	private static Pair<Integer, Integer> getCoordsForIndex(int index)
	{
		// These locals shadow the static steps, so every row is laid out at pyramidsZoom scale,
		// each product truncated to int.
		int bigStep = (int)(bigWidthStep * pyramidsZoom);
		int widthStep = (int)(GameBoard.widthStep * pyramidsZoom);
		int heightStep = (int)(GameBoard.heightStep * pyramidsZoom);
		int pad = (int)(GameBoard.pad * pyramidsZoom);

		// Slots 0 to 2 are the tops of the three pyramids; at zoom 1 they sit at x = -pad, 0 and
		// pad because pad equals one card width plus bigWidthStep.
		if (index < 3)
		{
			Integer x =
							(index * (int)(CardPosition.WIDTH * pyramidsZoom)
											+ index * bigStep - pad);
			Integer y = heightStep * 4;

			return new Pair<Integer, Integer>(x, y);
		}
		else if (index < 9)
		{

			int tIndex = index - 3;
			int x =
							(((tIndex / 2) * (int)(CardPosition.WIDTH * pyramidsZoom))
											+ ((tIndex / 2) * bigStep) - pad)
											+ ((tIndex % 2) * widthStep * 2) - widthStep;
			int y = heightStep * 3;

			return new Pair<Integer, Integer>(x, y);
		}
		else if (index < 18)
		{
			int tIndex = index - 9;
			int x =
							((tIndex / 3) * (int)(CardPosition.WIDTH * pyramidsZoom))
											+ ((tIndex / 3) * bigStep) - pad
											+ ((tIndex % 3) * widthStep * 2)
											- 2 * widthStep;
			int y = heightStep * 2;

			return new Pair<Integer, Integer>(x, y);
		}
		else if (index < 28)
		{
			int x =
							(-pad - 3 * widthStep)
											+ (((index - 18)) * widthStep * 2);
			int y = heightStep * 1;

			return new Pair<Integer, Integer>(x, y);
		}

		// Any index of 28 or more has no slot and yields null.
		return null;
	}

	/**
	 * Area around the base row at unscaled card size, widened by half the pharaoh width and an 8
	 * dp margin. Its bottom is the lower of two lines: 100 dp below the UI panel top, and the
	 * bottom of the pharaoh picture, less a further 28 dp.
	 */
	private RectF getBoundingRect()
	{
		RectF rect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
		rect.left =
						getCoordsForIndex(18).first
										- (CardPosition.WIDTH / 2)
										- (pharaohWidth / 2)
										- dptopx(8);
		rect.top =
						getCoordsForIndex(0).second
										+ (CardPosition.HEIGHT / 2)
										+ dptopx(8);
		rect.right =
						getCoordsForIndex(27).first
										+ (CardPosition.WIDTH / 2)
										+ (pharaohWidth / 2)
										+ dptopx(8);
		// The panel top is taken to screen pixels, moved 100 dp down the screen and taken back to
		// table units; Math.min picks the lower line because table y grows upward.
		rect.bottom =
						Math.min(screenToTable(new PointF(0f, tableToScreen(new PointF(0, getUiPanelLayoutMarginTop())).y + dptopx(100))).y,
										heightStep * -2
														+ (CardPosition.HEIGHT / 2)
														- pharaohHeight)
										- dptopx(28);

		return rect;
	}

	/**
	 * Same area as getBoundingRect but with card sizes scaled by pyramidsZoom and without the
	 * pharaoh margin; it frames the background sprite and places the sky and sand split.
	 */
	private RectF getAfterZoomBoundingRect()
	{
		RectF rect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);

		rect.left =
						getCoordsForIndex(18).first
										- (CardPosition.WIDTH * pyramidsZoom / 2f)
										- dptopx(8);

		rect.right =
						getCoordsForIndex(27).first
										+ (CardPosition.WIDTH * pyramidsZoom / 2)
										+ dptopx(8);
		rect.bottom =
						Math.min(screenToTable(new PointF(0f, tableToScreen(new PointF(0, getUiPanelLayoutMarginTop())).y + dptopx(100))).y,
										heightStep * -2
														+ (CardPosition.HEIGHT / 2)
														- pharaohHeight)
										- dptopx(28);

		rect.top =
						getCoordsForIndex(0).second
										+ (CardPosition.HEIGHT * pyramidsZoom / 2)
										+ dptopx(8);

		return rect;
	}

	/**
	 * Area that the initial zoom fits to the screen: from the base row's left edge to the wild
	 * card's right edge plus half the pharaoh width and 8 dp on each side, and from 17 dp above
	 * the stock row down to a bottom taken from the hint label's frame.
	 */
	private RectF getBottomRectangle()
	{
		RectF rect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
		rect.left =
						-pad
										- (3 * widthStep)
										- (CardPosition.WIDTH / 2)
										- (pharaohWidth / 2)
										- dptopx(8);

		rect.right =
						-pad
										- (3 * widthStep)
										+ (18 * widthStep)
										+ (CardPosition.WIDTH / 2)
										+ (pharaohWidth / 2)
										+ dptopx(8);

		rect.bottom =
						tableToScreen(new PointF(0, renderer.viewHeight
										- getNextCardMessageRect().bottom)).y;
		rect.top =
						heightStep * -2
										+ (CardPosition.HEIGHT / 2)
										+ dptopx(17);

		return rect;
	}

	/**
	 * Screen frame of the stock count label, in GL pixels with y growing upward. It follows the
	 * top stock card: with 2 cards it moves 2 steps right of the full-stack position, matching the
	 * top card's offset of 3 - 1 steps.
	 */
	private RectF getDeckSizeMessageRect()
	{
		int padd = Math.min(4, deckView.size()) * deckStep;
		int padd4 = 4 * deckStep;

		int x =
						-pad - 3 * widthStep + padd4 - padd
										- pharaohWidth / 2;
		int y = heightStep * -2 - padd4 + padd;

		RectF rect = new RectF();
		PointF pointA =
						new PointF(x - (CardPosition.WIDTH / 2), y
										+ (CardPosition.HEIGHT / 2));
		PointF pointB =
						new PointF(pointA.x + CardPosition.WIDTH, pointA.y
										- CardPosition.HEIGHT);
		// tableToScreen yields y measured from the top of the screen, so the y values are flipped
		// with viewHeight into the bottom-up space used by the text views.
		PointF point1 = tableToScreen(pointA);
		PointF point2 = tableToScreen(pointB);
		rect.left = point1.x;
		rect.right = point2.x;
		rect.top = renderer.viewHeight - point1.y;
		rect.bottom = renderer.viewHeight - point2.y;

		return rect;
	}

	/**
	 * Places part types 1 to 9 on a grid of three columns to the left of small deck 1, rows going
	 * downward, neighbours overlapping by one unit. Type 5 gives order 4, column 1 and row 1, so
	 * it lands at x + (width - 1) and y - (height - 1).
	 */
	private PharaohPosition getPharaohPartPosition(PharaohPart part)
	{
		int order = part.getType() - 1;
		int x =
						(int)getSmallDeckPosition(1).getX()
										- 3 * PharaohPosition.PHARAOH_PART_WIDTH
										- scale(dptopx(8))
										- DeckPosition.SMALL_DECK_WIDTH / 2
										+ PharaohPosition.PHARAOH_PART_WIDTH
										/ 2;
		int y =
						(int)getSmallDeckPosition(1).getY()
										+ DeckPosition.SMALL_DECK_HEIGHT / 2
										- PharaohPosition.PHARAOH_PART_HEIGHT
										/ 2;
		return new PharaohPosition(x + (order % 3)
						* (PharaohPosition.PHARAOH_PART_WIDTH - 1), y - (order / 3)
						* (PharaohPosition.PHARAOH_PART_HEIGHT - 1));
	}

	/**
	 * Sky band in table units, from the top of the visible screen down to a line below the scaled
	 * board top, a fixed fraction of that board's height; height() is negative for a rectangle
	 * with top above bottom, hence the abs.
	 */
	private RectF getSkyBoundingRect()
	{
		RectF rect = new RectF();
		PointF zeroPoint = screenToTable(new PointF(0.0f, 0.0f));
		rect.left = zeroPoint.x;
		rect.top = zeroPoint.y;
		rect.right = screenToTable(new PointF(renderer.viewWidth, 0.0f)).x;
		rect.bottom = (float)(getAfterZoomBoundingRect().top - (Math.abs(getAfterZoomBoundingRect().height()) * 0.5277777777777778));

		return rect;
	}

	/**
	 * Sand band from the same dividing line down to the bottom of the visible screen.
	 */
	private RectF getSandsBoundingRect()
	{
		RectF rect = new RectF();
		PointF zeroPoint = screenToTable(new PointF(0.0f, renderer.viewHeight));
		rect.left = zeroPoint.x;
		rect.bottom = zeroPoint.y;
		rect.right = screenToTable(new PointF(renderer.viewWidth, 0.0f)).x;
		rect.top = (float)(getAfterZoomBoundingRect().top - (Math.abs(getAfterZoomBoundingRect().height()) * 0.5277777777777778));

		return rect;
	}

	/**
	 * Label frame in GL pixels, three small decks wide and 12 dp tall, starting 5 dp above small
	 * deck 1 at its left edge.
	 */
	private RectF getDecksLeftMessageRect()
	{
		RectF rect = new RectF();
		PointF zeroPoint =
						tableToScreen(new PointF(getSmallDeckPosition(1)
										.getX() - DeckPosition.SMALL_DECK_WIDTH
										/ 2, getSmallDeckPosition(1).getY()
										+ DeckPosition.SMALL_DECK_HEIGHT / 2));
		rect.left = zeroPoint.x;
		rect.right = rect.left + 3 * DeckPosition.SMALL_DECK_WIDTH;
		rect.bottom = renderer.viewHeight - zeroPoint.y + dptopx(5);
		rect.top = rect.bottom + dptopx(12);

		return rect;
	}

	/**
	 * Label frame in GL pixels, one card wide and 12 dp tall, 5 dp above the wild card.
	 */
	private RectF getWildMessageRect()
	{
		RectF rect = new RectF();
		PointF zeroPoint =
						tableToScreen(new PointF(-pad - 3 * widthStep
										+ (widthStep * 18) - CardPosition.WIDTH / 2
										+ pharaohWidth / 2, heightStep * -2
										+ CardPosition.HEIGHT / 2));
		rect.left = zeroPoint.x;
		rect.right = rect.left + CardPosition.WIDTH;
		rect.bottom = renderer.viewHeight - zeroPoint.y + dptopx(5);
		rect.top = rect.bottom + dptopx(12);

		return rect;
	}

	private RectF getNextCardMessageRect()
	{
		RectF rect = new RectF();
		PointF bottomPoint =
						tableToScreen(new PointF(0f, Math.min(destinationPointY
										+ CardPosition.HEIGHT / 2
										- pharaohHeight,
										screenToTable(new PointF(0f,tableToScreen(new PointF(0f, getUiPanelLayoutMarginTop())).y + dptopx(87))).y)));
		rect.top = renderer.viewHeight - bottomPoint.y - dptopx(5);
		rect.bottom =
						rect.top - dptopx(17);
		rect.left = 0f;
		rect.right = renderer.viewWidth;

		return rect;
	}

	/**
	 * Frame of the hint label, which also serves as its tap area in onClick. It is 28 dp tall,
	 * starts 155 dp right of the discard's right edge and runs to the screen's right edge, just
	 * below the small deck row.
	 */
	private RectF getNextCardMessageRectWithLink()
	{
		RectF rect = new RectF();
		PointF bottomPoint =
						tableToScreen(new PointF(destinationPointX
										+ CardPosition.WIDTH / 2, getSmallDeckPosition(0)
										.getY() - DeckPosition.SMALL_DECK_HEIGHT / 2));
		rect.top = renderer.viewHeight - bottomPoint.y - dptopx(4);
		rect.bottom =
						rect.top - dptopx(28);
		rect.left = bottomPoint.x + dptopx(155);
		rect.right = renderer.viewWidth;

		return rect;
	}

	/**
	 * Spare deck i sits i + 1 slots left of the wild card's left edge, each slot one small deck
	 * wide plus a scale(4) gap; deck tops align with the wild card's top.
	 */
	private DeckPosition getSmallDeckPosition(int i)
	{
		int x =
						-pad - 3 * widthStep + (widthStep * 18)
										- CardPosition.WIDTH / 2
										- (DeckPosition.SMALL_DECK_WIDTH * (i + 1))
										- scale(4) * (i + 1);
		int y =
						heightStep * -2 + CardPosition.HEIGHT / 2
										- DeckPosition.SMALL_DECK_HEIGHT / 2;
		return new DeckPosition(x + pharaohWidth / 2, y);
	}

	/**
	 * Modifies and returns the given point. Table units are scaled by zoom and shifted so the
	 * camera offset lands at the view centre, then y is flipped to top-down screen pixels. With
	 * zoom 2, offset (10, 0) and an 800x600 view, table (0, 0) maps to (380, 300).
	 */
	public PointF tableToScreen(PointF point)
	{
		point.x =
						point.x
										* camera.zoom
										+ (renderer.viewWidth / 2 - camera.offsetX
										* camera.zoom);
		point.y =
						point.y
										* camera.zoom
										+ (renderer.viewHeight / 2 - camera.offsetY
										* camera.zoom);

		point.y = renderer.viewHeight - point.y;

		return point;
	}

	/**
	 * Exact inverse of tableToScreen; it also modifies and returns the point it is given.
	 */
	public PointF screenToTable(PointF point)
	{
		point.y = renderer.viewHeight - point.y;

		point.x =
						(point.x - (renderer.viewWidth / 2 - camera.offsetX
										* camera.zoom))
										/ camera.zoom;
		point.y =
						(point.y - (renderer.viewHeight / 2 - camera.offsetY
										* camera.zoom))
										/ camera.zoom;

		return point;
	}

	/**
	 * Strict containment test for rectangles whose top is above their bottom, as in table units
	 * and GL pixels.
	 */
	private boolean pointIsInsideRect(RectF rect, float x, float y) {
		return x > rect.left &&
						x < rect.right &&
						y < rect.top &&
						y > rect.bottom;
	}

	/**
	 * Tests slots from 27 down, so cards in lower rows win where cards overlap. A hit card that is
	 * being dragged or animated is skipped and the search goes on to cards below it; -1 means
	 * nothing usable was hit.
	 */
	private int cardFromPyramids(PointF point)
	{
		for (int i = pyramidesView.size() - 1; i >= 0; i--)
		{
			CardView card = pyramidesView.get(i);
			if (card != null)
			{
				RectF rect = card.getPosition().getBoundingRect();
				if (pointIsInsideRect(rect, point.x, point.y)) {
					if (!card.isDraging() && !card.isAnimating())
					{
						return i;
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Plays a pyramid card if the model allows it: the card is added to the discard, its slot
	 * emptied in the model and the view list, the view animated onto the pile and the move
	 * reported to the server. Returns false and changes nothing otherwise.
	 */
	private boolean cardFromPyramidsClick(int cardIndex)
	{
		if (cardIndex >= 0 && cardIndex < pyramidesView.size())
		{
			CardView view = pyramidesView.get(cardIndex);
			// Offset taken before the view joins usedCards, so the card lands one step above the
			// cards beneath it, capped at three.
			int padd = Math.min(3, usedCards.size()) * deckStep;

			if (model.isCardFreeAt(cardIndex)
							&& model.isPosibleMove(cardIndex))
			{
				model.addCardsToDiscard(view.getCard());
				pyramidesView.set(cardIndex, null);
				model.removeCard(cardIndex);
				view.setPosition(
								new CardPosition(destinationPointX
												- padd,
												destinationPointY + padd), true);
				usedCards.add(view);
				onButtonStateChange.onButtonStateChange(true);
				state.cardMove(FROM_PYRAMIDS,
								model.getLastCardInDiscard());
				updateText();
				cardIsAnimating = true;
				// Removing slot 0, 1 or 2 finishes that pyramid; onDrawFrame launches its pharaoh
				// part once the discard animation ends.
				if (cardIndex < 3)
				{
					pyramidOpen = cardIndex;
				}
				requestRender();
				// Stamps an open time on every free card still in the pyramids, cards that were
				// free before as well as cards this move uncovered.
				for (int i = 0; i < CardModel.CARDS_IN_PYRAMIDS; i++)
				{
					if (model.getCard(i) != null && model.isCardFreeAt(i))
					{
						model.getCard(i).setOpenTime();
					}
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the first four stock views are tested, since every view from index 3 upward shares the
	 * position of index 3 and so covers no extra area.
	 */
	private boolean cardFromDeck(PointF point)
	{
		for (int i = 0; i < Math.min(4, deckView.size()); i++)
		{
			CardView card = deckView.get(i);
			if (card != null)
			{
				RectF rect = card.getPosition().getBoundingRect();
				if (pointIsInsideRect(rect, point.x, point.y)) {
					if (!card.isDraging() && !card.isAnimating())
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Moves the top stock card face down onto the discard and asks the server to open it. The
	 * model stays blocked until onCardOpen receives the face and unblocks it. Callers need a
	 * non-empty stock.
	 */
	private void cardFromDeckClick()
	{
		int padd = Math.min(3, usedCards.size()) * deckStep;

		lastOpenCardView =
						deckView.get(deckView.size() - 1);
		lastOpenCardView.setPosition(new CardPosition(destinationPointX
						- padd, destinationPointY + padd), true);
		deckView.remove(deckView.size() - 1);
		usedCards.add(lastOpenCardView);
		state.openCardFromStock();
		cardIsAnimating = true;
		model.block();
		deckSizeView.setText(deckView.size() + "");
		// Below four cards the top card sits at a new offset, so the count label frame is moved
		// with it.
		if ((deckView.size() < 4))
		{
			deckSizeView.setFrame(getDeckSizeMessageRect());
		}
		requestRender();
	}

	private boolean jokerClicked(PointF point)
	{
		if (jokerView != null
				&& showWild
				&& pointIsInsideRect(jokerView.getPosition().getBoundingRect(), point.x, point.y)
				&& !jokerView.isDraging() && !jokerView.isAnimating())
		{
			return true;
		}

		return false;
	}

	/**
	 * Unlike a pyramid move this does not enable undo; the wild card view joins usedCards, so it
	 * is drawn as part of the discard while showWild hides it at its own spot.
	 */
	private void jokerClick()
	{
		int padd = Math.min(3, usedCards.size()) * deckStep;

		model.addCardsToDiscard(jokerView.getCard());
		model.setWild(false);
		showWild = false;

		usedCards.add(jokerView);
		jokerView.setPosition(new CardPosition(destinationPointX - padd,
						destinationPointY + padd), true);
		onButtonStateChange.onButtonStateChange(false);

		state.cardMove(FROM_WILD, model.getLastCardInDiscard());
		updateText();

		cardIsAnimating = true;
		requestRender();
	}

	/**
	 * A tap is ignored while no game runs, while a pharaoh part flies or while a finished pyramid
	 * waits for its part. The draw lock keeps the renderer from drawing half-changed lists.
	 * Targets are checked in order: pyramid, stock, wild card, hint link.
	 */
	@Override
	public void onClick(float rawX, float rawY)
	{
		if (!state.isGameInProgress())
		{
			return;
		}

		if (lastPartView != null && lastPartView.isAnimating())
		{
			return;
		}

		if (pyramidOpen > -1)
		{
			return;
		}

		renderer.drawLock.lock();

		PointF tablePoint = screenToTable(new PointF(rawX, rawY));

		int pyramidCardfound = cardFromPyramids(tablePoint);
		if (pyramidCardfound > -1)
		{
			if (!cardFromPyramidsClick(pyramidCardfound))
			{
				SoundEngine.getInstance().playSound(SoundEngine.Sound.NOT_SELECTED);
			}
		}
		else if (cardFromDeck(tablePoint))
		{
			cardFromDeckClick();
		}
		else if (jokerClicked(tablePoint))
		{
			jokerClick();
		}
		else if (pharaoh.isEmpty()
		        && pointIsInsideRect(getNextCardMessageRectWithLink(), rawX, renderer.viewHeight - rawY))
		{
			Log.d("More click");
			showFullNextCardMessage();
		}
		else
		{
			SoundEngine.getInstance().playSound(SoundEngine.Sound.NOT_SELECTED);
		}

		renderer.drawLock.unlock();
	}

	private void showFullNextCardMessage() {
		Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
		messageBuilder.setMessage(getTextForNextCardDialog());
		messageBuilder.addOption("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Messenger.getInstance().postMessage(messageBuilder.create(), true, false);
	}

	/**
	 * Refuses to capture a new card while the previous drag card is still dragging or animating
	 * back: dragCard is cleared, so the rest of the gesture moves nothing.
	 */
	private void saveCardView(CardView card, boolean fromPyramids) {
		if (dragCard != null &&
		    (dragCard.isAnimating() || dragCard.isDraging())) {
			dragCard = null;
			Log.d("Card is null");
			return;
		}

		Log.d("Capture card");
		dragCard = card;
		dragCard.setDraging(true);

		if (fromPyramids) {
			realCardWidth = CardPosition.WIDTH * pyramidsZoom;
			realCardHeight = CardPosition.HEIGHT * pyramidsZoom;
		}
		else {
			realCardWidth = CardPosition.WIDTH;
			realCardHeight = CardPosition.HEIGHT;
		}
	}

	/**
	 * Picks the card under the finger for dragging. Pyramid cards are checked only with
	 * isPosibleMove here; whether the card is free is checked on drop by cardFromPyramidsClick.
	 */
	@Override
	public void onDragStarted(float startX, float startY)
	{
		if ( !state.isGameInProgress()
			|| (lastPartView != null && lastPartView.isAnimating()) )
		{
			dragCard = null;
			return;
		}

		Log.d("started");
		renderer.drawLock.lock();

		PointF tablePoint = screenToTable(new PointF(startX, startY));

		int pyramidCardfound = cardFromPyramids(tablePoint);
		if (pyramidCardfound > -1)
		{
			if (model.isPosibleMove(pyramidCardfound))
			{
				saveCardView(pyramidesView.get(pyramidCardfound), true);
			}
			else
			{
				dragCard = null;
				SoundEngine.getInstance().playSound(SoundEngine.Sound.NOT_SELECTED);
			}
		}
		else if (cardFromDeck(tablePoint))
		{
			saveCardView(deckView.get(deckView.size() - 1), false);
			// Shows the count as if the top card had already left; setDraggingStartPosition or
			// cardFromDeckClick sets it right again.
			deckSizeView.setText(deckView.size() - 1 + "");
		}
		else if (jokerClicked(tablePoint))
		{
			saveCardView(jokerView, false);
		}
		else
		{
			Log.d("Card is null");
			dragCard = null;
			SoundEngine.getInstance().playSound(SoundEngine.Sound.NOT_SELECTED);
		}

		renderer.drawLock.unlock();
	}

	/**
	 * Animates a card back to its home spot: its pyramid slot at the current zoom, the top of the
	 * stock or the wild card position.
	 */
	public void setDraggingStartPosition(CardView card)
	{
		int index = -1;
		if ((index = pyramidesView.indexOf(card)) >= 0)
		{
			Pair<Integer, Integer> coords = getCoordsForIndex(index);
			pyramidesView.get(index).setPosition(
							new CardPosition(coords.first, coords.second,
											CardPosition.WIDTH * pyramidsZoom,
											CardPosition.HEIGHT * pyramidsZoom),
							true);
		}
		if (deckView.contains(card))
		{
			// The dragged stock card is the last of the list, index size - 1, so its offset uses
			// that index, capped at three steps.
			int padd = Math.min(3, deckView.size() - 1) * deckStep;
			card.setPosition(new CardPosition(-pad
							- 3
							* widthStep
							- padd
							+ deckPad - pharaohWidth / 2, heightStep * -2
							+ padd), true);
			deckSizeView.setText(deckView.size() + "");
		}
		if (card == jokerView)
		{
			card.setPosition(new CardPosition(-pad - 3 * widthStep
							+ (widthStep * 18) + pharaohWidth / 2,
							heightStep * -2), true);
		}
	}

	@Override
	public void onDragMoved(float dx, float dy)
	{
		renderer.drawLock.lock();

		if (dragCard == null)
		{
			renderer.drawLock.unlock();
			return;
		}

		// Finger movement in screen pixels is divided by zoom to get table units, and y is
		// subtracted because screen y grows downward while table y grows upward; at zoom 2 a 10 px
		// move shifts the card 5 units.
		PointF to = new PointF(dragCard.getPosition().getX() + dx / camera.zoom,
						dragCard.getPosition().getY() - dy / camera.zoom);

		dragCard.setPosition(
						new CardPosition(to.x, to.y,
										realCardWidth,
										realCardHeight), true);

		renderer.drawLock.unlock();

		requestRender();
	}

	@Override
	public void onDragCancelled()
	{
		if (dragCard == null)
		{
			return;
		}

		renderer.drawLock.lock();
		setDraggingStartPosition(dragCard);
		dragCard.setDraging(false);
		renderer.drawLock.unlock();
		requestRender();
	}

	/**
	 * A drop counts as a move only if the card centre is within half a card width and half a card
	 * height of the discard centre; any other drop, or a pyramid move the model rejects, sends the
	 * card back.
	 */
	@Override
	public void onDragStoped(float x, float y, float vX, float vY)
	{
		Log.d("cancelled");

		if (dragCard == null)
		{
			Log.d("null");
			return;
		}
		Log.d("ok");

		renderer.drawLock.lock();

		if (Math.abs(dragCard.getPosition().getX() - destinationPointX) < (CardPosition.WIDTH) / 2
						&& Math.abs(dragCard.getPosition().getY()
						- destinationPointY) < (CardPosition.HEIGHT) / 2)
		{
			if (pyramidesView.contains(dragCard))
			{
				if (!cardFromPyramidsClick(pyramidesView.indexOf(dragCard)))
				{
					setDraggingStartPosition(dragCard);
				}
			}
			else if (deckView.contains(dragCard))
			{
				cardFromDeckClick();
			}
			else if (dragCard == jokerView)
			{
				jokerClick();
			}
		}
		else
		{
			setDraggingStartPosition(dragCard);
		}

		dragCard.setDraging(false);
		renderer.drawLock.unlock();

		requestRender();
	}

	@Override
	public void onZoomIn(float x, float y)
	{
		// The converted point is not used, so zooming keeps the current camera offset.
		screenToTable(new PointF(x, y));
		camera.zoomIn();
	}

	@Override
	public void onZoomOut(float x, float y)
	{
		screenToTable(new PointF(x, y));
		camera.zoomOut();
	}

	@Override
	public void onDoubleClick(float x, float y)
	{
	}

	/**
	 * True once the renderer has received a surface size.
	 */
	public boolean isInitialized()
	{
		return (renderer != null && renderer.viewWidth > 0);
	}

	public OnInitializedListener getOnInitializedListener()
	{
		return onInitializedListener;
	}

	public void setOnInitializedListener(
					OnInitializedListener onInitializedListener)
	{
		this.onInitializedListener = onInitializedListener;
	}

	public OnButtonStateChange getOnButtonStateChange()
	{
		return onButtonStateChange;
	}

	public void setOnButtonStateChange(
					OnButtonStateChange onButtonStateChange)
	{
		this.onButtonStateChange = onButtonStateChange;
	}

	public Camera getCamera()
	{
		return camera;
	}

	/**
	 * Rebuilds the board from the model. It first waits for onDeckChanged to finish and, for a new
	 * deal, for the surface to be sized, polling every 10 ms on the calling thread.
	 */
	@Override
	public void onCardsUpdated()
	{
		cardsUpdate = true;

		while (deckChange)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				Log.d("Exception!");
				e.printStackTrace();
			}
		}

		setModel(state.getModel());

		if (model.getDiscardSize() == 0)
		{
			while (!surfaceChanged)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					Log.d("Exception!");
					e.printStackTrace();
				}
			}
		}

		renderer.drawLock.lock();
		pyramidesView.clear();
		decksLeft = model.getDeckLeft();

		// An empty discard means a new deal: all 28 pyramid views start face down on top of the
		// stock and are dealt by onDrawFrame, which needs alreadyAnimated at 0 as set by
		// onDeckChanged beforehand.
		if (model.getDiscardSize() == 0)
		{
			// New game
			int padd = 3 * deckStep;
			for (int i = 0; i < model.getBoardLength(); i++)
			{
				CardView card = new CardView(
								model.getCard(i),
								-pad - 3 * widthStep + deckPad - padd
												- pharaohWidth / 2, heightStep * -2
												+ padd, 0f);
				card.getCard().setClose(true);
				pyramidesView.add(card);
			}
			shuffling =
							Math.abs((new Random(System.currentTimeMillis()).nextInt() % 4));
		}
		else
		{
			deckView.clear();
			usedCards.clear();
			pharaoh.clear();

			alreadyAnimated = 29;

			for (int i = 1; i >= decksLeft; i--)
			{
				smallDeckView[1 - i] = null;
			}

			for (int i = 0; i < model.getBoardLength(); i++)
			{
				Pair<Integer, Integer> pair = getCoordsForIndex(i);
				CardView card =
								new CardView(model.getCard(i), pair.first,
												pair.second, CardPosition.WIDTH
																* pyramidsZoom,
												CardPosition.HEIGHT
																* pyramidsZoom);
				if (model.getCard(i) != null)
				{
					pyramidesView.add(card);
				}
				else
				{
					pyramidesView.add(null);
				}
			}

			for (int i = 0; i < model.getDiscardSize(); i++)
			{
				int padd = Math.min(3, i) * deckStep;
				CardView card;
				card = new CardView(
								model.getDiscardCard(i),
								destinationPointX - padd,
								destinationPointY + padd,
								0f);
				usedCards.add(card);
			}

			for (int i = 0; i < model.getStockSize(); i++)
			{
				int padd = Math.min(3, i) * deckStep;
				CardView card = new CardView(
								new Card(),
								-pad - 3 * widthStep
												+ deckPad - padd - pharaohWidth
												/ 2,
								heightStep * -2 + padd, 0f);
				deckView.add(card);
			}

			showNextCardMessage = true;

			for (int i = 0; i < (2 - decksLeft) * 3; i++)
			{
				PharaohPart part = PharaohPart.getPart(i);
				pharaoh.add(new PharaohPartView(part, getPharaohPartPosition(part)));
			}

			for (int i = 0; i < 3; i++)
			{
				if (pyramidesView.get(i) == null)
				{
					PharaohPart part =
									PharaohPart.getPart((2 - decksLeft) * 3
													+ i);
					pharaoh.add(new PharaohPartView(part, getPharaohPartPosition(part)));
				}
			}

			if (!usedCards.isEmpty())
			{
				updateText();
			}
		}

		renderer.showTextView = true;
		deckSizeView.setText(deckView.size() + "");
		deckLeftView.setText(String.format(decksLeftStr, decksLeft));
		deckSizeView.setFrame(getDeckSizeMessageRect());

		showWild = model.isWild();

		renderer.drawLock.unlock();

		cardsUpdate = false;
		requestRender();
	}

	/**
	 * Receives the face of the stock card just opened. It waits until any onCardsUpdated rebuild
	 * is over, then shows the face, disables undo, refreshes the hint and unblocks the model.
	 */
	@Override
	public void onCardOpen(Card card)
	{
		Log.d("on card open");
		while (cardsUpdate)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				Log.d("Exception!");
				e.printStackTrace();
			}
		}

		renderer.drawLock.lock();
		// On the first card of a deal no view has moved yet: the top stock view is chosen here,
		// and onDrawFrame moves it to the discard after the deal ends, so the count already shows
		// one card fewer.
		if (usedCards.isEmpty())
		{
			lastOpenCardView =
							deckView.get(deckView.size() - 1);
			deckSizeView.setText(deckView.size() - 1 + "");
			deckSizeView.setFrame(getDeckSizeMessageRect());
		}
		lastOpenCardView.setCard(model.getLastCardInDiscard());
		onButtonStateChange.onButtonStateChange(false);

		updateText();

		model.unblock();

		renderer.drawLock.unlock();
		requestRender();
	}

	/**
	 * Starts a new stock. It first waits until no pharaoh part is flying and no finished pyramid
	 * is pending, so the last part is placed before the lists are cleared.
	 */
	@Override
	public void onDeckChanged()
	{
		deckChange = true;
		while (lastPartView != null || pyramidOpen > -1)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				Log.d("Exception!");
				e.printStackTrace();
			}
		}

		renderer.drawLock.lock();
		// The next spare deck slides onto the stock position; onDrawFrame hides the stock cards
		// until it stops and then removes it.
		if (decksLeft < 2 && smallDeckView[1 - decksLeft] != null)
		{
			smallDeckView[1 - decksLeft].setPosition(
							new DeckPosition(
											-pad
															- 3
															* widthStep
															+ deckPad - pharaohWidth / 2,
											heightStep * -2,
											CardPosition.WIDTH,
											CardPosition.HEIGHT), true);
		}
		deckView.clear();
		usedCards.clear();
		pyramidesView.clear();
		// Resetting the counter re-enables the deal stages, which run once onCardsUpdated has
		// placed the new pyramid views.
		alreadyAnimated = 0;
		dragCard = null;

		// Builds DECK_SIZE face-down stock views, stacked with offsets capped at three steps.
		for (int i = 0; i < CardModel.DECK_SIZE; i++)
		{
			int padd = Math.min(3, i) * deckStep;
			CardView card =
							new CardView(new Card(), -pad - 3 * widthStep
											+ deckPad - padd
											- pharaohWidth / 2, heightStep * -2
											+ padd, 0f);
			deckView.add(card);
		}

		lastOpenCardView = null;
		showNextCardMessage = false;

		deckChange = false;

		if (deckLeftView != null)
		{
			deckLeftView.setText(String.format(decksLeftStr, decksLeft));
		}

		renderer.drawLock.unlock();
	}

	public void removeOnGameBoardLoadListener(OnGameBoardLoadListener listener)
	{
		boardListeners.remove(listener);
	}

	/**
	 * Table x just right of the discard pile, plus 4 units.
	 */
	public int getUiPanelLayoutMarginLeft()
	{
		return destinationPointX + CardPosition.WIDTH / 2 + 4;
	}

	/**
	 * Top edge of the discard pile in table units.
	 */
	public int getUiPanelLayoutMarginTop()
	{
		return destinationPointY + CardPosition.HEIGHT / 2;
	}

	/**
	 * Full hint for the dialog: the required ranks, followed by the alternatives still available,
	 * the stock and/or the wild card.
	 */
	private String getTextForNextCardDialog() {
		StringBuilder sb = new StringBuilder();
		sb.append(nextCardString);
		if (showWild && !deckView.isEmpty()) {
			sb.append(" ");
			sb.append(getContext().getString(R.string.or));
			sb.append(" ");
			sb.append(getContext().getString(R.string.a_card_from_deck));
			sb.append(" ");
			sb.append(getContext().getString(R.string.or));
			sb.append(" ");
			sb.append(getContext().getString(R.string.a_wild_card));
		}
		else if (showWild) {
			sb.append(" ");
			sb.append(getContext().getString(R.string.or));
			sb.append(" ");
			sb.append(getContext().getString(R.string.use));
			sb.append(" ");
			sb.append(getContext().getString(R.string.a_wild_card));
		}
		else if (!deckView.isEmpty()) {
			sb.append(" ");
			sb.append(getContext().getString(R.string.or));
			sb.append(" ");
			sb.append(getContext().getString(R.string.use));
			sb.append(" ");
			sb.append(getContext().getString(R.string.a_card_from_deck));
		}
		return sb.toString();
	}

	/**
	 * Rebuilds the hint from the top discard card and hands it to the label; the discard needs at
	 * least one card.
	 */
	private void updateText()
	{
		StringBuilder sb = new StringBuilder();
		String nextCardMessage =
						getContext().getString(R.string.next_card_message);
		Card card = model.getLastCardInDiscard();

		// Wild card on top: any card can follow
		if (card.getType() == CardModel.TYPE_JOKER)
		{
			sb.append(getContext().getString(R.string.any_card));
			firstRankStart = 0;
			firstRankEnd = 0;
			secondRankStart = 0;
			secondRankEnd = 0;

			nextCardString = String.format(nextCardMessage, sb.toString());
			showNextCardText();
			return;
		}

		int firstRank = 0;
		int secondRank = 0;

		// The rank is the second character of the card's text, with '0' standing for ten. Each
		// rank accepts its neighbours, wrapping around: a king takes a queen or an ace, an ace a
		// king or a two.
		switch (card.toString().charAt(1))
		{
			case '2':
				firstRank = R.string.ace;
				secondRank = R.string.three;
				break;
			case '3':
				firstRank = R.string.two;
				secondRank = R.string.four;
				break;
			case '4':
				firstRank = R.string.three;
				secondRank = R.string.five;
				break;
			case '5':
				firstRank = R.string.four;
				secondRank = R.string.six;
				break;
			case '6':
				firstRank = R.string.five;
				secondRank = R.string.seven;
				break;
			case '7':
				firstRank = R.string.six;
				secondRank = R.string.eight;
				break;
			case '8':
				firstRank = R.string.seven;
				secondRank = R.string.nine;
				break;
			case '9':
				firstRank = R.string.eight;
				secondRank = R.string.ten;
				break;
			case '0':
				firstRank = R.string.nine;
				secondRank = R.string.jack;
				break;
			case 'J':
				firstRank = R.string.ten;
				secondRank = R.string.queen;
				break;
			case 'Q':
				firstRank = R.string.jack;
				secondRank = R.string.king;
				break;
			case 'K':
				firstRank = R.string.queen;
				secondRank = R.string.ace;
				break;
			case 'A':
				firstRank = R.string.king;
				secondRank = R.string.two;
				break;
		}

		sb.append(getContext().getString(firstRank));
		sb.append(" ");
		sb.append(getContext().getString(R.string.or));
		sb.append(" ");
		sb.append(getContext().getString(secondRank));

		// The red ranges use fixed offsets: the ranks are taken to start at character 5 of the
		// formatted message, with four characters between them. For "King or Two": first 5 to 9,
		// second 13 to 16.
		firstRankStart = 5;
		firstRankEnd = firstRankStart + getContext().getString(firstRank).length();
		secondRankStart = firstRankEnd + 4;// + or length
		secondRankEnd = secondRankStart + getContext().getString(secondRank).length();

		nextCardString = String.format(nextCardMessage, sb.toString());

		showNextCardText();
	}

	/** Puts the hint and its red ranges on the label, once the renderer has made it. */
	private void showNextCardText()
	{
		if (renderer != null && nextCardView != null)
		{
			nextCardView.setText(nextCardString);
			nextCardView.setRedParts(firstRankStart, firstRankEnd,
							secondRankStart, secondRankEnd);
		}

		requestRender();
	}

	public void addOnGameBoardLoadListener(OnGameBoardLoadListener listener)
	{
		boardListeners.add(listener);
	}

	/**
	 * Takes the top discard card back. model.setCard returns the slot it went to; if that slot is
	 * in the pyramids, the top discard view flies there and onDrawFrame puts it back into
	 * pyramidesView once it lands.
	 */
	@Override
	public void onMoveUndo(Card cardToUndo, int cardUndoPosition)
	{
		renderer.drawLock.lock();
		model.deleteLastCardInDiscard();

		lastAnimatedCardPostion = model.setCard(cardToUndo, cardUndoPosition);

		if (lastAnimatedCardPostion < pyramidesView.size()
						&& usedCards.size() > 0)
		{
			CardView card = usedCards.get(usedCards.size() - 1);
			usedCards.remove(card);
			card.setCard(cardToUndo);
			Pair<Integer, Integer> coords = getCoordsForIndex(lastAnimatedCardPostion);
			card.setPosition(new CardPosition(coords.first,
							coords.second, CardPosition.WIDTH * pyramidsZoom,
							CardPosition.HEIGHT * pyramidsZoom), true);
			animatedPyramidsCard = card;
			onButtonStateChange.onButtonStateChange(false);
		}

		updateText();
		deckSizeView.setText(deckView.size() + "");

		renderer.drawLock.unlock();
		requestRender();
	}

	@Override
	public void onCardsInPyramidsOpen()
	{
		onButtonStateChange.onButtonStateChange(false);
		requestRender();
	}

	public void setDefaultTextPaint(TextPaint textPaint) {
		this.textPaint = textPaint;
	}

	/**
	 * Listener called when the board surface has been set up
	 */
	public static interface OnGameBoardLoadListener
	{
		/**
		 * Called from Renderer.onSurfaceChanged on the GL thread, once per surface size change,
		 * for each listener added with addOnGameBoardLoadListener.
		 */
		void onGameBoardLoadListener();
	}

	/**
	 * Steps a fling Scroller every 10 ms on the main handler, feeding each position to
	 * Camera.setOffset; once the scroller finishes it gives the camera a chance to recentre.
	 */
	private class TableScroller implements Runnable
	{
		private Scroller scroller;

		public TableScroller(Context context)
		{
			scroller = new Scroller(context);
		}

		@Override
		public void run()
		{
			if (!scroller.isFinished())
			{
				scroller.computeScrollOffset();
				camera.setOffset(scroller.getCurrX(), scroller.getCurrY());
				handler.postDelayed(this, 10);
			}
			else
			{
				camera.onAnimationEnded();
			}
		}

		public void forceFinished()
		{
			if (!scroller.isFinished())
			{
				scroller.forceFinished(true);
			}
		}
	}

	/**
	 * Holds the view offset and zoom and animates them toward targets in 10 ms steps on the main
	 * handler; the renderer applies offset and zoom to every frame.
	 */
	public class Camera implements Runnable
	{
		private static final float ZOOM_STEP = .15f;
		/**
		 * Float.MAX_VALUE marks a target as not set; isAnimating compares against the same value.
		 */
		private static final float NOT_SET = Float.MAX_VALUE;

		/**
		 * Limits used to clamp the fit zoom; reset replaces them with the fit zoom plus or minus
		 * 0.6.
		 */
		private float MAX_ZOOM = 2.45f;
		private float MIN_ZOOM = 0.4f;

		private float targetX = NOT_SET;
		private float targetY = NOT_SET;
		private float targetZoom = NOT_SET;
		private float speedZ = 0.08f;
		private float speedX;
		private float speedY;
		private float zoom = 1f;
		private float zoomToFit = 1f;

		private float offsetX;
		private float offsetY;

		private boolean recenterAutomatically = false;

		private Camera()
		{
			super();
		}

		/**
		 * Stores zoom as whole steps relative to the fit zoom: with a fit of 1.0 and zoom 1.3, it
		 * saves 0.3 / 0.15 = 2.
		 */
		private void savePreferredZoom(float zoom)
		{
			final String CAMERA = "camera.settings";
			final String ZOOM = "zoom";

			zoom -= zoomToFit;
			int zoomInt = Math.round(zoom / ZOOM_STEP);

			SharedPreferences prefs =
							BaseApplication.getInstance()
											.getSharedPreferences(CAMERA,
															Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(ZOOM, zoomInt);
			editor.commit();
		}

		private float getInitZoom()
		{
			return getInitZoom(renderer.viewWidth, renderer.viewHeight);
		}

		/**
		 * Fits the bottom rectangle to the given size; its height is negative because top is above
		 * bottom, hence the minus. The smaller of both scales is clamped to the current zoom
		 * limits and kept as zoomToFit.
		 */
		private float getInitZoom(int width, int height)
		{
			RectF boundingRect = getBottomRectangle();

			final float scaleX = width / boundingRect.width();
			final float scaleY = height / -boundingRect.height();
			Log.d("scaleX", String.valueOf(scaleX));
			Log.d("scaleY", String.valueOf(scaleY));
			zoomToFit = Math.min(scaleX, scaleY);
			zoomToFit = Math.min(MAX_ZOOM, zoomToFit);
			zoomToFit = Math.max(MIN_ZOOM, zoomToFit);

			return zoomToFit;
		}

		/**
		 * Called on every surface size change: zoom is set to fit, the zoom limits are set around
		 * it and the view is centred. pyramidsZoom is then chosen so three pyramids fit the width
		 * of the bottom rectangle and the height between the sky line and the stock row, less 16
		 * dp, and the pyramid views move to match.
		 */
		private void reset()
		{
			zoom = getInitZoom();
			MAX_ZOOM = zoom + 0.6f;
			MIN_ZOOM = zoom - 0.6f;

			offsetX = boundingRect.centerX();
			offsetY =
							(getNextCardMessageRect().top - dptopx(8)) / zoom;

			targetX = Float.MAX_VALUE;
			targetY = Float.MAX_VALUE;
			targetZoom = Float.MAX_VALUE;

			float scaleX = (getBottomRectangle().width() - dptopx(16))
							/ (widthStep * 18 + CardPosition.WIDTH);
			float scaleY =
							(getSkyBoundingRect().top
											- (getBottomRectangle().top)
											- dptopx(16))
											/ (heightStep * 3 + CardPosition.HEIGHT);
			Log.d("PscaleX", String.valueOf(scaleX));
			Log.d("PscaleY", String.valueOf(scaleY));
			pyramidsZoom = Math.min(scaleX, scaleY);
			updatePyramidsCardsPosition();

			GameBoard.this.requestRender();
		}

		/**
		 * Before the first surface size arrives no visible area exists, and all camera moves are
		 * ignored.
		 */
		private boolean isLocked()
		{
			return renderer == null || renderer.tableVisibleArea == null;
		}

		private boolean isAnimating()
		{
			return targetX != Float.MAX_VALUE || targetY != Float.MAX_VALUE
							|| targetZoom != Float.MAX_VALUE;
		}

		private boolean isZooming()
		{
			return targetZoom != Float.MAX_VALUE;
		}

		/**
		 * Uses the running target if a zoom is in progress; the 0.01 tolerance absorbs float
		 * rounding, so with a limit of 2.45 a zoom of 2.445 already counts as the maximum.
		 */
		public boolean isZoomedInMax()
		{
			if ( targetZoom != Float.MAX_VALUE) {
				return targetZoom - MAX_ZOOM > -0.01f;
			}
			else  {
				return zoom - MAX_ZOOM > -0.01f;
			}
		}

		public boolean isZoomedOutMax()
		{
			if (targetZoom != Float.MAX_VALUE) {
				return MIN_ZOOM - targetZoom > -0.01f;
			}
			else  {
				return MIN_ZOOM - zoom > -0.01f;
			}
		}

		/**
		 * Each axis is accepted only if a quarter of the screen on both sides stays inside
		 * boundingRect; an axis outside keeps its old value instead of being clamped.
		 */
		private void setOffset(float x, float y)
		{
			if (isLocked())
			{
				return;
			}

			int paddingX = renderer != null ? renderer.viewWidth / 4 : 0;
			int paddingY = renderer != null ? renderer.viewHeight / 4 : 0;

			if (x - paddingX > boundingRect.left
							&& x + paddingX < boundingRect.right)
			{
				offsetX = x;
			}

			if (y - paddingY > boundingRect.bottom
							&& y + paddingY < boundingRect.top)
			{
				offsetY = y;
			}

			GameBoard.this.requestRender();
		}

		/**
		 * Clamps the target into boundingRect and sets per-step speeds of a twentieth of the
		 * distance; an axis less than 1 unit away is not animated. Pending steps are removed first
		 * so the camera never steps twice per tick.
		 */
		private void moveTo(float x, float y)
		{
			// Avoid moving beyond bounding rect
			if (x < boundingRect.left)
			{
				x = boundingRect.left;
			}
			if (x > boundingRect.right)
			{
				x = boundingRect.right;
			}
			if (y < boundingRect.bottom)
			{
				y = boundingRect.bottom;
			}
			if (y > boundingRect.top)
			{
				y = boundingRect.top;
			}

			if (Math.abs(x - offsetX) > 1f)
			{
				targetX = x;
				speedX = Math.abs((targetX - offsetX) / 20);
			}
			else
			{
				targetX = NOT_SET;
			}
			if (Math.abs(y - offsetY) > 1f)
			{
				targetY = y;
				speedY = Math.abs((targetY - offsetY) / 20);
			}
			else
			{
				targetY = NOT_SET;
			}

			handler.removeCallbacks(this);
			handler.postDelayed(this, 10);
		}

		public void zoomIn()
		{
			zoomIn(offsetX, offsetY);
		}

		/**
		 * Ignored before the surface is sized, during another zoom or at the limit. A step of 0.15
		 * gives a speed of 0.0075, but run moves at least 0.01 per tick, so the zoom takes 15
		 * ticks. The target zoom is saved at once.
		 */
		public void zoomIn(float x, float y)
		{
			if (isLocked())
			{
				return;
			}

			if (isZooming())
			{
				return;
			}

			if (isZoomedInMax())
			{
				return;
			}

			scroller.forceFinished();

			targetZoom = zoom + ZOOM_STEP;
			speedZ = Math.abs((targetZoom - zoom) / 20);

			moveTo(x, y);
			savePreferredZoom(targetZoom);
		}

		public void zoomOut()
		{
			zoomOut(offsetX, offsetY);
		}

		public void zoomOut(float x, float y)
		{
			if (isLocked())
			{
				return;
			}

			if (isZooming())
			{
				return;
			}

			if (isZoomedOutMax())
			{
				return;
			}

			scroller.forceFinished();

			targetZoom = zoom - ZOOM_STEP;
			speedZ = Math.abs((targetZoom - zoom) / 20);

			moveTo(x, y);
			savePreferredZoom(targetZoom);
		}

		/**
		 * One animation tick: each axis with a target moves toward it by its speed, at least 0.01,
		 * and snaps exactly onto the target when less than one step remains, which also clears
		 * that target.
		 */
		@Override
		public void run()
		{
			if (!isAnimating())
			{
				return;
			}

			if (targetX != NOT_SET)
			{
				float delta = Math.max(speedX, .01f);
				float requiredDelta = targetX - offsetX;

				if (Math.abs(requiredDelta) < delta)
				{
					delta = requiredDelta;
					targetX = NOT_SET;
				}
				else
				{
					delta = delta * Math.signum(requiredDelta);
				}

				offsetX += delta;
			}

			if (targetY != NOT_SET)
			{
				float delta = Math.max(speedY, .01f);
				float requiredDelta = targetY - offsetY;

				if (Math.abs(requiredDelta) < delta)
				{
					delta = requiredDelta;
					targetY = NOT_SET;
				}
				else
				{
					delta = delta * Math.signum(requiredDelta);
				}

				offsetY += delta;
			}

			if (targetZoom != NOT_SET)
			{
				float delta = Math.max(speedZ, .01f);
				float requiredDelta = targetZoom - zoom;

				if (Math.abs(requiredDelta) < delta)
				{
					delta = requiredDelta;
					targetZoom = NOT_SET;
				}
				else
				{
					delta = delta * Math.signum(requiredDelta);
				}

				zoom += delta;
			}

			GameBoard.this.requestRender();

			if (isAnimating())
			{
				handler.postDelayed(this, 10);
			}
			else
			{
				onAnimationEnded();
			}
		}

		/**
		 * Eases the view back to the board centre, offset by half the UI panel, but only when
		 * recentring is on, the bottom rectangle fits the screen at the current zoom, and the
		 * offset is less than 64 dp but more than 1 unit off on some axis.
		 */
		private void onAnimationEnded()
		{
			int screenWidth = renderer.viewWidth;
			int screenHeight = renderer.viewHeight - UI_HEIGHT;
			RectF bottomRect = getBottomRectangle();
			int bottomRectHeight = (int)(bottomRect.top - bottomRect.bottom);
			int bottomRectCenterY =
							(int)((bottomRect.top + bottomRect.bottom) / 2);
			int diffX = (int)Math.abs(offsetX - bottomRect.centerX());
			int diffY =
							(int)Math.abs(offsetY
											- (bottomRectCenterY - UI_HEIGHT / zoom
											/ 2));

			if (recenterAutomatically
							&& bottomRect.width() * zoom < (screenWidth + 0.01f)
							&& bottomRectHeight * zoom < (screenHeight + 0.01f)
							&& diffX < dptopx(64)
							&& diffY < dptopx(64)
							&& (diffX > 1 || diffY > 1))
			{
				moveTo(bottomRect.centerX(), bottomRectCenterY - UI_HEIGHT / zoom
								/ 2);
			}
		}
	}

	private class Renderer implements GLSurfaceView.Renderer
	{
		/**
		 * Fair lock, so touch handlers and state callbacks waiting for it get it in arrival order
		 * and the GL thread cannot take it again ahead of them.
		 */
		private ReentrantLock drawLock = new ReentrantLock(true);
		private int viewWidth;
		private int viewHeight;

		private RectF tableVisibleArea;
		private RectF skyBoundingRect;
		private RectF sandBoundingRect;

		private CardPainter cardPainter;
		private PharaohPainter pharaohPainter;
		private SimpleSprite simpleSpriteBlue;
		private Sprite sprite;
		public boolean showTextView = false;

		public Renderer()
		{
			super();
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			gl.glClearColor(0.952941f, 0.866666f, 0.709803f, 1f);

			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnable(GL10.GL_BLEND);
			// Premultiplied-alpha blending; back faces are culled, so every quad drawn here has to
			// be wound counter-clockwise.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glFrontFace(GL10.GL_CCW);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glCullFace(GL10.GL_BACK);

			// The text views are recreated with each new GL surface, replacing those made in the
			// constructor; their frames and texts are set in onSurfaceChanged.
			deckLeftView = new GLTextView();
			deckLeftView.setTextPaint(textPaint);

			wildView = new GLTextView();
			wildView.setTextPaint(textPaint);

			deckSizeView = new GLTextView();
			// The stock counter gets its own copy of the paint, so making it white and centred
			// leaves the other labels unchanged.
			deckSizeView.setTextPaint(new TextPaint(textPaint));
			deckSizeView.setAlignment(Layout.Alignment.ALIGN_CENTER);
			deckSizeView.getTextPaint().setColor(Color.WHITE);

			nextCardView = new GLTextView();
			nextCardView.setTextPaint(textPaint);
			nextCardView.setClickableSpan(new ClickableSpan()
			{

				@Override
				public void onClick(View v)
				{
				}
			});

			// The view size is not known yet at this point, so the card painter gets a fit zoom
			// computed from the display metrics.
			cardPainter = new CardPainter(gl, camera.getInitZoom(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
			pharaohPainter = new PharaohPainter(gl);

			simpleSpriteBlue = new SimpleSprite(gl, 0xFF8CD6EA, false, false);
			simpleSpriteBlue.setVisible(true);

			InputStream inputStream = null;
			try
			{
				// If the background texture cannot be read, sprite stays null and onDrawFrame
				// draws no background image.
				inputStream =
								getContext().getAssets().open("textures/bg.png");
				if (inputStream == null)
				{
					return;
				}

				sprite =
								new Sprite(gl, BitmapFactory.decodeStream(inputStream), false, false);

				sprite.setVisible(true);

				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			gl.glViewport(0, 0, width, height);

			viewWidth = width;
			viewHeight = height;

			this.viewWidth = width;
			this.viewHeight = height;

			tableVisibleArea =
							new RectF(-viewWidth / 2, viewHeight / 2,
											viewWidth / 2, -viewHeight / 2);

			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();

			// Pixel projection with the origin at the bottom-left and y growing upward, the same
			// space as the label frames.
			gl.glOrthof(0f, width, 0f, height, -1, 1);

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			// The camera resets before the listeners run and before the label frames are computed,
			// since those frames depend on the camera's offset and zoom.
			camera.reset();

			if (onInitializedListener != null)
			{
				onInitializedListener.onOpenglFinishedInitialization();
			}

			for (OnGameBoardLoadListener listener : boardListeners)
			{
				listener.onGameBoardLoadListener();
			}

			wildView.setFrame(getWildMessageRect());
			deckLeftView.setFrame(getDecksLeftMessageRect());
			nextCardView.setFrame(getNextCardMessageRectWithLink());
			deckSizeView.setFrame(getDeckSizeMessageRect());

			if (sprite != null)
			{
				sprite.setFrame(getAfterZoomBoundingRect());
			}

			skyBoundingRect = getSkyBoundingRect();
			sandBoundingRect = getSandsBoundingRect();

			wildView.setText(wildCardStr);
			deckSizeView.setText(deckView.size() + "");
			deckLeftView.setText(String.format(decksLeftStr, decksLeft));
			nextCardView.setUseHref(true);

			if (!usedCards.isEmpty() && pharaoh.isEmpty())
			{
				updateText();
			}

			// Set last, so frames and waiting new-deal callbacks start only after everything above
			// is in place.
			surfaceChanged = true;
		}

		private void fillArray(float[] array, float... values) {
			for (int i = 0; i < values.length; i++) {
				array[i] = values[i];
			}
		}

		/**
		 * Draws a rectangle as two counter-clockwise triangles with a vertical gradient: even
		 * vertices lie on the top edge and get color1, odd ones lie on the bottom edge and get
		 * color2. Texturing is turned off while drawing and turned back on afterwards.
		 */
		public void drawSquare(GL10 gl, RectF rect, int color1, int color2)
		{
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			// Coords
			float triangleCoords[] = new float[12];
			fillArray(triangleCoords,
			          rect.left, rect.top,
			          rect.left, rect.bottom,
			          rect.right, rect.top,

			          rect.right, rect.bottom,
			          rect.right, rect.top,
			          rect.left, rect.bottom
			);

			ByteBuffer vbb = ByteBuffer.allocateDirect(384);
			// order() changes vbb itself, so the float view made on the next line uses native byte
			// order as GL expects; the view made on this line is not kept.
			vbb.order(ByteOrder.nativeOrder()).asFloatBuffer();
			FloatBuffer vertexBuffer = vbb.asFloatBuffer();
			vertexBuffer.put(triangleCoords);

			// Colors
			float triangleColors[] = new float[24];
			// Fill
			for (int i = 0; i < 6; i++)
			{
				if (i % 2 == 0)
				{
					triangleColors[i * 4] = Color.red(color1) / 255f;
					triangleColors[i * 4 + 1] =
									Color.green(color1) / 255f;
					triangleColors[i * 4 + 2] =
									Color.blue(color1) / 255f;
					triangleColors[i * 4 + 3] =
									Color.alpha(color1) / 255f;
				}
				else
				{
					triangleColors[i * 4] = Color.red(color2) / 255f;
					triangleColors[i * 4 + 1] =
									Color.green(color2) / 255f;
					triangleColors[i * 4 + 2] =
									Color.blue(color2) / 255f;
					triangleColors[i * 4 + 3] =
									Color.alpha(color2) / 255f;
				}
			}

			vbb = ByteBuffer.allocateDirect(768);
			vbb.order(ByteOrder.nativeOrder()).asFloatBuffer();
			FloatBuffer colorBuffer = vbb.asFloatBuffer();
			colorBuffer.put(triangleColors);

			vertexBuffer.rewind();
			colorBuffer.rewind();

			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

			// Render
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);

			vertexBuffer.rewind();
			colorBuffer.rewind();

			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}

		/**
		 * Draws one red point of the given size without texture or colour arrays, then restores
		 * white colour and both client arrays.
		 */
		public void drawDot(GL10 gl, float x, float y, float size)
		{
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

			gl.glPointSize(size);
			gl.glColor4f(1f, 0, 0, 1f);

			ByteBuffer vbb = ByteBuffer.allocateDirect(64);
			vbb.order(ByteOrder.nativeOrder()).asFloatBuffer();

			FloatBuffer vertexBuffer = vbb.asFloatBuffer();
			vertexBuffer.put(x);
			vertexBuffer.put(y);
			vertexBuffer.rewind();

			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glDrawArrays(GL10.GL_POINTS, 0, 1);

			// Revert
			gl.glColor4f(1f, 1f, 1f, 1f);

			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}

		/**
		 * Draws one frame under drawLock in layers: sky, sand, background, placed pharaoh parts,
		 * spare decks, stock, pyramids, wild card, discard, flying undo card, dragged card and
		 * flying part, then labels in screen pixels. It also drives the deal stages and the
		 * discard-landing events.
		 */
		@Override
		public void onDrawFrame(GL10 gl)
		{
			if (state == null)
			{
				return;
			}

			if (!surfaceChanged)
			{
				return;
			}

			drawLock.lock();
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

			gl.glPushMatrix();

			// Translate to offsets
			gl.glTranslatef(viewWidth / 2 - camera.offsetX * camera.zoom,
							viewHeight / 2 - camera.offsetY * camera.zoom, 0f);

			// Scale for zoom
			gl.glScalef(camera.zoom, camera.zoom, 1f);

			// Draw table
			drawSquare(gl, skyBoundingRect, Color.rgb(61, 104, 155), Color.rgb(132, 173, 196));
			drawSquare(gl, sandBoundingRect, Color.rgb(240, 220, 180), Color.rgb(212, 187, 139));

			if (sprite != null)
			{
				sprite.render(gl);
			}

			for (PharaohPartView view : pharaoh)
			{
				if (!view.isAnimating())
				{
					pharaohPainter.addPart(view);
				}
			}

			pharaohPainter.renderParts(gl);

			for (int i = 1; i >= 0; i--)
			{
				if (smallDeckView[i] != null)
				{
					cardPainter.addCard(smallDeckView[i]);
				}
			}

			// The stock stays hidden while a spare deck slides onto it; once the slide ends, that
			// spare deck view is dropped.
			if (!smallDeckIsAnimating())
			{
				for (int i = 0; i < deckView.size(); i++)
				{
					if (!deckView.get(i).isDraging())
					{
						cardPainter.addCard(deckView.get(i));
					}
				}
				if (decksLeft < 2)
				{
					smallDeckView[1 - decksLeft] = null;
				}
			}

			// Animate cards
			if (!pyramidesView.isEmpty() && !smallDeckIsAnimating())
			{
				SoundEngine.Sound sound =
								SoundEngine.getInstance().getNewLineSound(shuffling);
				if (alreadyAnimated < 3)
				{
					SoundEngine.getInstance().playSound(sound);
					for (int i = 0; i < 3; i++)
					{
						CardView card = pyramidesView.get(i);

						Pair<Integer, Integer> pair = getCoordsForIndex(i);
						card.setPosition(
										new CardPosition(pair.first, pair.second,
														CardPosition.WIDTH * pyramidsZoom,
														CardPosition.HEIGHT * pyramidsZoom), true);
						alreadyAnimated++;
					}
					requestRender();
				}
				if (alreadyAnimated == 3
								&& !pyramidesView.get(2).isAnimating())
				{
					SoundEngine.getInstance().playSound(sound);
					for (int i = 0; i < 6; i++)
					{
						CardView card = pyramidesView.get(i + 3);

						Pair<Integer, Integer> pair = getCoordsForIndex(i + 3);
						card.setPosition(
										new CardPosition(pair.first, pair.second,
														CardPosition.WIDTH * pyramidsZoom,
														CardPosition.HEIGHT * pyramidsZoom), true);
						alreadyAnimated++;
					}
					requestRender();
				}
				if (alreadyAnimated == 9
								&& !pyramidesView.get(8).isAnimating())
				{
					SoundEngine.getInstance().playSound(sound);
					for (int i = 0; i < 9; i++)
					{
						CardView card = pyramidesView.get(i + 9);

						Pair<Integer, Integer> pair = getCoordsForIndex(i + 9);
						card.setPosition(
										new CardPosition(pair.first, pair.second,
														CardPosition.WIDTH * pyramidsZoom,
														CardPosition.HEIGHT * pyramidsZoom), true);
						alreadyAnimated++;
					}
					requestRender();
				}
				if (alreadyAnimated == 18
								&& !pyramidesView.get(17).isAnimating())
				{
					SoundEngine.getInstance().playSound(sound);
					for (int i = 0; i < 10; i++)
					{
						CardView card = pyramidesView.get(i + 18);

						Pair<Integer, Integer> pair = getCoordsForIndex(i + 18);
						card.setPosition(
										new CardPosition(pair.first,
														pair.second,
														CardPosition.WIDTH * pyramidsZoom,
														CardPosition.HEIGHT * pyramidsZoom),
										true);
						card.getCard().setClose(false);
						alreadyAnimated++;
					}
					requestRender();
				}
				// Draws every pyramid card the model still has, except the dragged card and the
				// slot an undone card flies back to; any exception is logged with the slot's state
				// and the frame goes on.
				for (int i = 0; i < model.getBoardLength(); i++)
				{
					try
					{
						if (model.getCard(i) != null
										&& lastAnimatedCardPostion != i)
						{
							if (!pyramidesView.get(i).isDraging())
							{
								cardPainter.addCard(pyramidesView.get(i));
							}
						}
					}
					catch (Exception e)
					{
						Log.d(String.valueOf(i));
						Log.d(String.valueOf(model.getCard(i)));
						Log.d(String.valueOf(lastAnimatedCardPostion));
						Log.d(String.valueOf(pyramidesView.get(i)));
					}
				}
			}

			if (jokerView != null && showWild)
			{
				if (!jokerView.isDraging())
				{
					cardPainter.addCard(jokerView);
				}
			}

			for (CardView card : usedCards)
			{
				cardPainter.addCard(card);
			}

			// Runs once per discard landing: plays the select sound and, if a pyramid was
			// finished, launches part pyramidOpen + (2 - decksLeft) * 3 from that pyramid's top
			// slot to its place. For example, pyramid 2 on the second deck gives part 5.
			if (!usedCards.isEmpty()
							&& !usedCards.get(usedCards.size() - 1).isAnimating()
							&& cardIsAnimating)
			{
				cardIsAnimating = false;
				SoundEngine.getInstance().playSound(SoundEngine.Sound.SELECT);
				if (pyramidOpen > -1)
				{
					Pair<Integer, Integer> pair = getCoordsForIndex(pyramidOpen);
					PharaohPart part =
									PharaohPart.getPart(pyramidOpen
													+ (2 - decksLeft)
													* 3);
					lastPartView =
									new PharaohPartView(part, new PharaohPosition(pair.first,
													pair.second));
					lastPartView.setPosition(getPharaohPartPosition(part), true);

					// The flying part is still drawn as lastPartView, but it joins the placed
					// parts only if that type is not already there.
					boolean hasSamePart = false;
					for (PharaohPartView pharaohPartView : pharaoh)
					{
						if (pharaohPartView.getPharaohPart().getType() == lastPartView
										.getPharaohPart().getType())
						{
							hasSamePart = true;
						}
					}

					if (!hasSamePart)
					{
						pharaoh.add(lastPartView);
					}

					pyramidOpen = -1;
					SoundEngine.getInstance().playSound(SoundEngine.Sound.PYRAMID_FINISH);
				}
			}
			else if (usedCards.isEmpty()
							&& lastOpenCardView != null
							&& pyramidesView != null
							&& alreadyAnimated == 28
							&& !pyramidesView.get(27)
											.isAnimating())
			{
				lastOpenCardView.setPosition(new CardPosition(
								destinationPointX,
								destinationPointY), true);
				usedCards.add(lastOpenCardView);
				deckView.remove(deckView.size() - 1);
				model.getLastCardInDiscard().setClose(false);
				showNextCardMessage = true;
			}

			boolean animating = false;
			// Synchronize pyramids card to board once animated
			if (animatedPyramidsCard != null)
			{
				if (animatedPyramidsCard.isAnimating())
				{
					cardPainter.addCard(animatedPyramidsCard);
					animating = true;
				}
				else
				{
					if (lastAnimatedCardPostion < CardModel.CARDS_IN_PYRAMIDS)
					{
						pyramidesView.set(lastAnimatedCardPostion,
										animatedPyramidsCard);
						lastAnimatedCardPostion = CardModel.CARDS_IN_PYRAMIDS;
						cardPainter.addCard(animatedPyramidsCard);
						animatedPyramidsCard = null;

						requestRender();
					}
				}
			}

			if (dragCard != null &&
			((dragCard.isAnimating()
							|| dragCard.isDraging()) && animatedPyramidsCard == null))
			{
				cardPainter.addCard(dragCard);
			}

			// Any moving view keeps frames coming, since the view renders only on request.
			for (CardView view : pyramidesView)
			{
				if (view != null && view.isAnimating())
				{
					animating = true;
					break;
				}
			}

			if (!animating)
			{
				for (CardView view : deckView)
				{
					if (view != null && view.isAnimating())
					{
						animating = true;
						break;
					}
				}
			}

			if (!animating)
			{
				for (CardView view : usedCards)
				{
					if (view != null && view.isAnimating())
					{
						animating = true;
						break;
					}
				}
			}

			if (!animating)
			{
				for (CardView view : smallDeckView)
				{
					if (view != null && view.isAnimating())
					{
						animating = true;
						break;
					}
				}
			}

			if (!animating)
			{
				animating = jokerView.isAnimating()
								|| (lastPartView != null && lastPartView.isAnimating());
			}

			cardPainter.renderCards(gl);
			// The flying part is drawn above the cards; once it stops it is dropped, which lets
			// clicks, drags and onDeckChanged go on.
			if (lastPartView != null && lastPartView.isAnimating())
			{
				pharaohPainter.addPart(lastPartView);
			}
			else
			{
				lastPartView = null;
			}

			pharaohPainter.renderParts(gl);

			// Text views below are drawn without the table transform
			gl.glPopMatrix();

			// Labels draw only with a non-empty frame whose top lies above its bottom in GL
			// pixels; any other frame throws with the frame, the view size and the seconds since
			// the last restore.
			if (showTextView)
			{
				if (showWild)
				{
					if (wildView.getFrame().left >= wildView.getFrame().right
									|| wildView.getFrame().bottom >= wildView
									.getFrame().top)
					{
						RectF f = wildView.getFrame();
						throw new IllegalStateException(String.format("Left: %f; Top: %f; Right: %f; Bottom: %f; Screen width: %d; Screen height: %d; Time after onResume: %d",
										f.left,
										f.top,
										f.right,
										f.bottom,
										renderer.viewWidth,
										renderer.viewHeight,
										(System.currentTimeMillis() - time) / 1000));
					}
					wildView.render(gl);
				}

				if (!TextUtils.isEmpty(deckLeftView.getText()))
				{
					if (deckLeftView.getFrame().left >= deckLeftView.getFrame().right
									|| deckLeftView.getFrame().bottom >= deckLeftView
									.getFrame().top)
					{
						RectF f = deckLeftView.getFrame();
						throw new IllegalStateException(String.format("Left: %f; Top: %f; Right: %f; Bottom: %f; Screen width: %d; Screen height: %d; Time after onResume: %d",
										f.left,
										f.top,
										f.right,
										f.bottom,
										renderer.viewWidth,
										renderer.viewHeight,
										(System.currentTimeMillis() - time) / 1000));
					}
					deckLeftView.render(gl);
				}

				if (pharaoh.isEmpty()
								&& showNextCardMessage
								&& !TextUtils.isEmpty(nextCardView.getText()))
				{
					if (nextCardView.getFrame().left >= nextCardView.getFrame().right
									|| nextCardView.getFrame().bottom >= nextCardView
									.getFrame().top)
					{
						RectF f = nextCardView.getFrame();
						throw new IllegalStateException(String.format("Left: %f; Top: %f; Right: %f; Bottom: %f; Screen width: %d; Screen height: %d; Time after onResume: %d",
										f.left,
										f.top,
										f.right,
										f.bottom,
										renderer.viewWidth,
										renderer.viewHeight,
										(System.currentTimeMillis() - time) / 1000));
					}
					nextCardView.render(gl);
				}

				if (!deckView.isEmpty() && deckSizeView.getText() != null)
				{
					if (deckSizeView.getFrame().left >= deckSizeView.getFrame().right
									|| deckSizeView.getFrame().bottom >= deckSizeView
									.getFrame().top)
					{
						RectF f = deckSizeView.getFrame();
						throw new IllegalStateException(String.format("Left: %f; Top: %f; Right: %f; Bottom: %f; Screen width: %d; Screen height: %d; Time after onResume: %d",
										f.left,
										f.top,
										f.right,
										f.bottom,
										renderer.viewWidth,
										renderer.viewHeight,
										(System.currentTimeMillis() - time) / 1000));
					}
					deckSizeView.render(gl);
				}
			}

			drawLock.unlock();

			// Keeps requesting frames while anything moves or the deal has not reached all 28
			// cards.
			if (animating || alreadyAnimated < 28)
			{
				requestRender();
			}
		}

	}
}
