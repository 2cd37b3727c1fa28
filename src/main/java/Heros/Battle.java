/*
 * Runs the strategy map and the turn-based battles of the game. It holds the tile map, packed hero
 * records, cities and three armies, reads key state each tick and draws whichever screen the
 * current mode selects. The hosting canvas calls runTurn repeatedly: runTurn starts a new turn
 * when mode is 4, animates, and routes input through processKey, which serves an open dialog
 * first, then an option menu, then the handler for the current mode. Blocking helpers such as
 * showDialog, showOptionMenu, chooseAction and performAction run their own loops of processKey,
 * redraw and pause. Battles copy army troops into flat unit rows, one index range per side, and
 * write the results back afterwards; readState and writeState must keep the same field order.
 */
package Heros;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle
{
	private GameCanvas game;
	private boolean gameOver = false;
	/**
	 * One Sound per row of soundData, built in the constructor. playSound picks one by index, and
	 * the battle code passes the result code 0, 1 or 2 as that index.
	 */
	private Sound[] sounds =
	{
		null, null, null
	};
	/**
	 * Handed unchanged to the Sound constructor, so row i becomes sounds[i]; the row count must
	 * match the length of sounds.
	 */
	byte[][] soundData =
	{
	{
		2, 0x4a, 0x3a, 0x40, 0x4, 0x0, 0x11, 0x1c,
		-0x7e, 0x2c, 0x27, 0x2, -0x70, 0x2d, 0x3, 0x10,
		0x37, 0x0, 0x0
	},
	{
		2,
		74,
		58,
		64,
		4,
		0,
		0x11,
		38,
		70,
		36,
		98,
		70,
		-124,
		32,
		66,
		-120,
		35,
		0,
		0
	},
	{
		2, 0x4a, 0x3a, 0x40, 0x4, 0x0, 0x15, 0x1c,
		0x4e, -0x7c, 0x20, 0x42, -0x78, 0x31, 0x42, 0x10,
		0x21, 0x44, -0x6a, -0x60, 0
	}
	};
	private Font font;
	private Random random = new Random();
	/**
	 * Shared animation counter. The map blink in advanceAnimation, the cursor bob in chooseAction,
	 * the float-text and fade steps of performAction and the page number of the equip panel all
	 * reuse it, so each of these resets or clamps it before use.
	 */
	private int frame = 0;
	/**
	 * Cycles 0..6; the map cursor sprite alternates on its parity.
	 */
	private int blinkFrame = 0;
	/**
	 * Sprite shown on the cursor tile, chosen by refreshHint; updateMapInput uses 42, 43 and 52 to
	 * decide what the action key does there.
	 */
	private int hintIcon = 0;
	/**
	 * Turn counter; runTurn pays income when turn % 7 == 2.
	 */
	private int turn = 0;
	/**
	 * Map status line, option-menu title and, during a battle action, the floating result text
	 * over the target.
	 */
	private String statusText = "";
	private String[] introText =
	{
		"\u6c34\u6d52\u82f1\u96c4",
		"\u5b8b\u671d\u672b\u5e74\uff0c\u653f\u6cbb\u8150\u8d25\uff0c\u6c11\u4e0d\u4e86\u751f\u3002\u5728\u6c34\u6cca\u6881\u5c71\uff0c\u805a\u96c6\u4e86\u4e00\u7fa4\u82f1\u96c4\u8c6a\u6770\u3002\u3002\u3002",
		"\u5176\u4e2d\u5728\u4e00\u4e2a\u53eb\u5b8b\u6c5f\u7684\u82f1\u96c4\u8eab\u4e0a\uff0c\u53d1\u751f\u4e86\u4e00\u4e9b\u6545\u4e8b\u3002\u3002\u3002",
		"\u4efb\u52a1\u63cf\u8ff0:\u6307\u6325\u5b8b\u6c5f,\u5360\u9886\u5168\u90e8\u57ce\u9547\u3002"
	};
	/**
	 * Per skill (action number minus 1): 0 targets the acting unit's own side, 1 the other side,
	 * and 2 selects no target, because findTarget returns 0 at once.
	 */
	private int[] skillRange =
	{
		1, 0, 2, 0, 0, 1, 1, 1
	};
	/**
	 * Stamina (hero stat 3) a skill needs before getAttackOptions offers it; performAction deducts
	 * the same amount after use.
	 */
	private int[] skillCost =
	{
		50, 10, 40, 30, 10, 60, 20, 35
	};
	static String[] skillNames =
	{
		"\u64d2\u5c06", "\u9f13\u821e", "\u8ba1\u514d", "\u7ed3\u9635", "\u6062\u590d", "\u8f6c\u79fb", "\u6c34\u6df9", "\u7591\u5175"
	};
	static String[] signTexts =
	{
		"\u6c34\u4e2d\u6709\u9cc4\u9c7c\uff0c\u7981\u6b62\u6e38\u6cf3\u3002", "\u79c1\u4eba\u9886\u5730\uff0c\u7981\u6b62\u9493\u9c7c\u3002",
		"\u6c34\u6df1\u5371\u9669\uff0c\u5c0f\u5fc3\u843d\u6c34\u3002", "\u6b64\u5730\u6709\u731b\u864e\u51fa\u6ca1\u3002",
		"\u6b64\u5904\u7981\u6b62\u5c0f\u72d7\u62c9\u5c3f\u3002", "\u6b64\u5904\u6709\u5c71\u8d3c\u51fa\u6ca1\u3002"
	};
	static String[] itemNames =
	{
		"\u5b59\u5b50\u5175\u6cd5", "\u8bf8\u845b\u7fbd\u6247", "\u677e\u7eb9\u5251", "\u6e29\u5019\u94f6\u621f",
		"\u9752\u9f99\u5043\u6708", "\u4e03\u661f\u5b9d\u5200",
		"\u547c\u5ef6\u94c1\u97ad", "\u795e\u884c\u7532\u9a6c",
		"\u8ffd\u98ce\u9774", "\u75be\u884c\u9774"
	};
	/**
	 * Bonus per item for hero stats 0, 1 and 2; getCharStat adds row item-1 when withItem is set.
	 */
	private int[][] itemBonus =
	{
		{
			0, 8, 0
		},
		{
			0, 6, 0
		},
		{
			1, 4, 0
		},
		{
			6, 0, 0
		},
		{
			5, 0, 0
		},
		{
			4, 0, 0
		},
		{
			2, 0, 1
		},
		{
			0, 0, 6
		},
		{
			0, 0, 4
		},
		{
			0, 0, 2
		}
	};
	static String[] cityNames =
	{
		"\u77f3\u78a3\u6751", "\u90d3\u57ce\u53bf", "\u8708\u86a3\u5cad", "\u67f4\u5bb6\u5e84", "\u66fe\u5934\u5e02",
		"\u6881\u5c71", "\u9752\u5dde", "\u96c1\u95e8\u5173", "\u5e7d\u5dde", "\u4e8c\u9f99\u5c71",
		"\u6e05\u98ce\u5be8", "\u9633\u8c37\u53bf", "\u4e1c\u5e73\u5e9c", "\u6c5f\u5dde", "\u5b5f\u5dde",
		"\u5c11\u6797\u5bfa", "\u5927\u540d\u5e9c", "\u6ca7\u5dde", "\u535e\u6881"
	};
	static String[] heroNames =
	{
		"\u5b8b\u6c5f", "\u5362\u4fca\u4e49", "\u5434\u7528", "\u516c\u5b59\u80dc", "\u5173\u80dc",
		"\u547c\u5ef6\u707c", "\u79e6\u660e", "\u6797\u51b2", "\u82b1\u8363", "\u6b66\u677e", "\u9c81\u667a\u6df1",
		"\u8463\u5e73", "\u5f20\u6e05", "\u962e\u5c0f\u4e8c", "\u962e\u5c0f\u4e94", "\u962e\u5c0f\u4e03",
		"\u67f4\u8fdb", "\u53f2\u8fdb", "\u674e\u4fca", "\u674e\u5e94", "\u6731\u4edd", "\u96f7\u6a2a",
		"\u89e3\u73cd", "\u89e3\u5b9d", "\u71d5\u9752", "\u674e\u9035", "\u5f90\u5b81", "\u5f20\u6a2a",
		"\u5f20\u987a", "\u6768\u5fd7", "\u7d22\u8d85", "\u6768\u96c4", "\u5218\u5510", "\u77f3\u79c0",
		"\u7a46\u5f18", "\u6234\u5b97", "\u897f\u95e8\u5e86", "\u848b\u95e8\u795e", "\u9646\u8c26",
		"\u9ad8\u8859\u5185", "\u6248\u4e09\u5a18", "\u5b59\u4e8c\u5a18", "\u5b89\u9053\u5168",
		"\u5218\u68a6\u9f99", "\u8521\u4eac", "\u7ae5\u8d2f", "\u9ad8\u4fc5", "\u6881\u4e2d\u4e66", "\u795d\u9f99",
		"\u795d\u864e", "\u795d\u5f6a", "\u53f2\u6587\u606d", "\u5140\u989c\u5ef6\u5bff",
		"\u592a\u771f\u9a78\u9a6c", "\u674e\u91d1\u543e", "\u8036\u5f8b\u5f97\u8363", "\u8036\u5f8b\u5f97\u534e"
	};
	static String[] statHeaders =
	{
		"\u82f1\u96c4", "\u6b66\u529b", "\u667a\u8c0b", "\u654f\u6377"
	};
	/**
	 * Name and effect text for the eight resource kinds; the index matches getResourceIndex,
	 * City.resourceCount and sprite 8 + index. Kinds 3, 4, 5 and 7 are applied in battle healing,
	 * attack, experience and capture morale, and kinds 0, 2 and 4 gate unit types through
	 * requiredResource.
	 */
	private String[][] resources =
	{
		{
			"\u9a6c", "\u53ef\u62db\u52df\u9a91\u5175"
		},
		{
			"\u91d1", "\u589e\u52a0100\u6536\u5165"
		},
		{
			"\u94c1", "\u53ef\u62db\u52df\u5f13\u5175"
		},
		{
			"\u4e2d\u836f", "\u6218\u6597\u4e2d\u533b\u75975%\u58eb\u5175"
		},
		{
			"\u94dc", "\u90e8\u961f\u653b\u51fb\u589e\u52a010%"
		},
		{
			"\u74f7\u5668", "\u591a\u83b7\u5f9710%\u7ecf\u9a8c\u3002"
		},
		{
			"\u76d0", "\u57ce\u9547\u58eb\u5175\u589e\u957f\u591a10%"
		},
		{
			"\u73cd\u73e0", "\u90e8\u961f\u58eb\u6c14\u5230100%"
		}
	};
	private String[] treasureNames =
	{
		"\u91d1\u5b50", "\u7bdd\u706b", "\u5b9d\u7bb1", "\u5b9d\u7269", "\u5b9d\u7269", "\u9ab8\u9aa8"
	};
	private String[] unitTypeNames =
	{
		"\u6b65\u5175", "\u9a91\u5175", "\u5f13\u5175", "\u94dc\u4eba"
	};
	/**
	 * counterType[a] is the unit type that type a hits at 150%; when the defender's entry names
	 * the attacker, the attacker deals 70%. Type 3 maps to itself, so type 3 against type 3 gives
	 * 150%.
	 */
	private int[] counterType =
	{
		2, 0, 1, 3
	};
	/**
	 * Per unit type: 0 when soldiers need no resource, otherwise the resource index plus one that
	 * the city must hold.
	 */
	private int[] requiredResource =
	{
		0, 1, 3, 5
	};
	/**
	 * Speed of hero-less units by type; getUnitStat 15 uses it to order who acts first.
	 */
	private int[] defaultSpeed =
	{
		50, 80, 60, 90
	};
	private String[] landmarkNames =
	{
		"\u9b54\u6cd5\u4e95", "\u8def\u724c"
	};
	/**
	 * Six ints per hero. Slots 0-3 are stats (3 is the stamina that skills spend). Slot 4 packs
	 * unit type (bits 0-7), a linked city or hero index (8-15), a condition code (16-23) and item
	 * + 1 (24-31). Slot 5 packs a byte at bits 24-31 and learned-skill flags from bit 0. Use
	 * getCharStat and setRawCharStat rather than raw access.
	 */
	private int[][] heroData;
	private int tileSize = 24;
	private int viewX = 0;
	private int viewY = 0;
	private int mapPixelWidth, mapPixelHeight;
	/**
	 * Height of the map area above the status bar, which drawTile clips against; viewTop is the
	 * top edge used as the clip floor for map sprites.
	 */
	private int viewHeight, viewTop;
	/**
	 * Redraw request; paintScreen clears it.
	 */
	private boolean dirty = true;
	/**
	 * Key currently held, 0 for none. Negative codes are direction and soft keys; 49 to 53 are the
	 * MIDP codes of keys 1 to 5.
	 */
	private int key;
	/**
	 * keyReleased is set by releaseKey; keyDelay counts ticks before a held key repeats, and -1
	 * marks a fresh press.
	 */
	private int keyReleased, keyDelay;
	/**
	 * 0 map cursor, 1 army movement, 2 map input after idleAction, 3 battle, 4 turn end pending, 5
	 * troops in a player city, 6 and 7 city heroes (7 for a player city), 8 army equipment.
	 */
	private int mode;
	/**
	 * Visible tile range computed by centerOn; the last column and row are exclusive.
	 */
	private int firstCol, firstRow, lastCol, lastRow;
	private int cursorX, cursorY;
	/**
	 * Strip of terrain tiles, one tile high, addressed by column in tileDefs.
	 */
	private Image mapImage;
	/**
	 * Sprite sheet that drawIcon cuts with the rectangles in sprites.
	 */
	private Image objImage = null;
	static String[] terrainNames =
	{
		"\u8349\u5730", "\u6c99\u5730", "\u6cb3\u6d41"
	};
	static String[] obstacleNames =
	{
		"\u6811\u6869", "\u77f3\u5934", "\u6811\u6797"
	};
	/**
	 * Terrain table indexed by the low byte of a cell: column in mapImage, rotation in degrees,
	 * and terrain class (index into terrainNames; class 2 blocks movement).
	 */
	private int[][] tileDefs =
	{
		{
			0, 0, 0
		},
		{
			1, 0, 0
		},
		{
			2, 0, 0
		},
		{
			3, 0, 1
		},
		{
			3, 90, 1
		},
		{
			3, 180, 1
		},
		{
			3, 270, 1
		},
		{
			4, 0, 0
		},
		{
			4, 90, 0
		},
		{
			4, 180, 0
		},
		{
			4, 270, 0
		},
		{
			5, 0, 1
		},
		{
			5, 90, 1
		},
		{
			5, 180, 1
		},
		{
			5, 270, 1
		},
		{
			6, 0, 1
		},
		{
			6, 90, 1
		},
		{
			6, 180, 1
		},
		{
			6, 270, 1
		},
		{
			7, 0, 0
		},
		{
			7, 90, 0
		},
		{
			7, 180, 0
		},
		{
			7, 270, 0
		},
		{
			8, 0, 1
		},
		{
			9, 0, 1
		},
		{
			10, 0, 2
		},
		{
			11, 0, 2
		},
		{
			11, 90, 2
		},
		{
			11, 180, 2
		},
		{
			11, 270, 2
		},
		{
			12, 0, 2
		},
		{
			12, 90, 2
		},
		{
			12, 180, 2
		},
		{
			12, 270, 2
		},
		{
			13, 0, 1
		},
		{
			13, 90, 1
		},
		{
			13, 180, 1
		},
		{
			13, 270, 1
		}
	};
	/**
	 * Row-major grid map[y][x]. Each cell packs terrain id (bits 0-7), object id (8-15, 0 for
	 * none, drawn as sprite id-1), a value (16-23: city index for city and resource tiles, soldier
	 * count for guards, item index for treasure) and army id 1..3 (24-31). Object ranges: 1-8
	 * obstacles, 9-16 resources, 17 well, 18-21 cities, 22 forces terrain class 0, 23-28
	 * treasures, 29-32 guards, 33 road sign.
	 */
	private int[][] map;
	/**
	 * Source rectangles in objImage addressed by sprite kind; drawIcon documents the field order.
	 */
	private int[][] sprites =
	{
		{
			180, 44, 20, 20
		},
		{
			159, 37, 18, 11
		},
		{
			159, 17, 17, 20
		},
		{
			54, 87, 28, 20
		},
		{
			116, 95, 20, 12
		},
		{
			119, 55, 27, 27, 13, 20
		},
		{
			146, 48, 25, 31, 12, 22
		},
		{
			171, 65, 29, 35, 15, 27
		},
		{
			0, 0, 24, 21
		},
		{
			24, 0, 24, 21
		},
		{
			48, 0, 24, 21
		},
		{
			72, 0, 24, 21
		},
		{
			96, 0, 23, 21
		},
		{
			119, 0, 11, 21
		},
		{
			130, 0, 24, 18
		},
		{
			154, 0, 24, 17
		},
		{
			178, 0, 22, 22
		},
		{
			0, 21, 57, 41
		},
		{
			58, 21, 44, 39
		},
		{
			102, 21, 53, 33
		},
		{
			0, 62, 52, 25
		},
		{
			0, 87, 42, 21
		},
		{
			100, 70, 19, 14
		},
		{
			177, 22, 23, 22
		},
		{
			82, 88, 20, 19
		},
		{
			102, 107, 17, 14
		},
		{
			84, 107, 18, 16
		},
		{
			136, 91, 26, 16
		},
		{
			70, 107, 14, 32, 7, 24
		},
		{
			25, 109, 28, 35, 14, 26
		},
		{
			56, 60, 16, 27, 8, 19
		},
		{
			53, 107, 16, 35, 8, 27
		},
		{
			102, 84, 14, 22
		},
		{
			0, 108, 25, 36, 13, 24
		},
		{
			175, 99, 25, 36, 13, 24
		},
		{
			146, 80, 11, 11, 11, 11
		},
		{
			164, 93, 7, 4, 4, 4
		},
		{
			164, 79, 7, 10, 4, 10
		},
		{
			164, 89, 7, 4, 4, 10
		},
		{
			84, 123, 21, 21
		},
		{
			105, 121, 23, 23
		},
		{
			171, 49, 9, 9
		},
		{
			95, 60, 10, 10
		},
		{
			87, 70, 9, 9
		},
		{
			171, 57, 9, 8
		},
		{
			87, 60, 9, 10
		},
		{
			116, 84, 10, 10
		},
		{
			43, 95, 6, 11
		},
		{
			43, 90, 11, 6
		},
		{
			48, 95, 6, 11
		},
		{
			43, 85, 11, 6
		},
		{
			138, 82, 8, 8
		},
		{
			105, 60, 10, 10
		},
		{
			128, 107, 21, 31, 10, 31
		},
		{
			150, 106, 25, 37, 12, 37
		},
		{
			72, 60, 15, 27, 7, 27
		},
		{
			157, 80, 7, 11
		},
		{
			112, 140, 9, 5
		},
		{
			112, 121, 9, 5
		},
		{
			181, 135, 18, 9
		},
		{
			126, 82, 12, 12
		},
		{
			86, 79, 9, 9
		},
		{
			174, 137, 7, 7
		},
		{
			105, 128, 5, 9
		},
		{
			123, 128, 5, 9
		},
		{
			162, 97, 9, 9
		},
		{
			187, 22, 6, 6
		}
	};

	/**
	 * Capped near 50000 by income; spent on armies, heroes and soldiers at 1 gold each.
	 */
	private int gold;
	/**
	 * The game is won once this reaches the number of cities.
	 */
	private int citiesTaken;
	/**
	 * Heroes the player controls; runTurn ends the game as lost when it drops to 0 or below.
	 */
	private int heroTotal;
	/**
	 * Armies 1 to 3 by id; the id stored in the map's top byte is the array index plus 1, so 0
	 * means no army.
	 */
	private Army[] armies =
	{
		null, null, null
	};
	/**
	 * Set by refreshHint from the cursor tile and read by the panel and movement handlers.
	 */
	private Army currentArmy;
	private City[] cities;
	private City currentCity;
	private City battleCity;
	/**
	 * One colour per row step of the dialog title gradient.
	 */
	private int[] titleGradient =
	{
		6786015, 9218541, 9875173, 11124208, 12044017, 12832755, 14739193
	};
	private String dialogTitle;

	private String[] dialogLines;
	private String[] menuOptions;
	private int[] lineColors;
	private int menuIndex;

	private int dialogWidth = GameCanvas.screenWidth;
	private int dialogHeight = GameCanvas.screenHeight;
	private int lineCount;
	/**
	 * First wrapped line shown in the dialog body.
	 */
	private int scrollLine = 0;
	/**
	 * 0 for a dialog that closes on any key or by timeout; 1 or 2 pick the label pair in okLabels
	 * and cancelLabels.
	 */
	private int dialogButtons = 0;
	private int listIndex;
	private String[] okLabels =
	{
		"\u786e\u5b9a", "\u8fdb\u653b"
	};
	private String[] cancelLabels =
	{
		"\u53d6\u6d88", "\u7b97\u4e86"
	};
	/**
	 * Vertical offset of floating numbers per frame; its length sets how many frames those
	 * animations run.
	 */
	private int[] floatOffsets =
	{
		-8, -12, -16, -13, -11, -10
	};
	private int floatColor;
	/**
	 * 0 is a plain attack, n > 0 is skill n-1.
	 */
	private int currentAction;
	/**
	 * Battle rows of five ints: hero id (or unit type with the top bit set for hero-less units),
	 * soldiers, morale 0..100, soldiers at battle start, and a packed word with a signed draw
	 * offset (bits 0-15), buff rounds (16-23), stun rounds (24-27) and stat-18 rounds (28-31).
	 * Unit indexes below friendlyUnits.length address this array, higher ones enemyUnits.
	 */
	private int[][] friendlyUnits;
	/**
	 * Per player unit, the remembered action and target index, used to preselect them in the next
	 * round.
	 */
	private int[][] unitOrders;
	private int[][] enemyUnits;
	/**
	 * Largest soldier count in the battle; the denominator of every health bar.
	 */
	private int maxSoldiers = 0;
	/**
	 * One counter per side (0 player, 1 enemy); while positive, getAttackOptions offers that side
	 * only the plain attack.
	 */
	private int[] immunity =
	{
		0, 0
	};

	/**
	 * Bar colours; drawUnit draws them from last to first with growing height.
	 */
	private int[] enemyBarColors =
	{
		0, 5640208, 11469590, 16751772
	};
	private int[] friendlyBarColors =
	{
		0, 5853458, 12167493, 16774355
	};
	/**
	 * Terrain ids for the battle background, drawn only through drawTerrainLayer, so only the low
	 * byte of each value counts.
	 */
	private int[][] battleField =
	{
		{
			13, 5, 0, 0, 19, 8, 5, 0
		},
		{
			14, 21, 0, 0, 0, 0, 0, 22
		},
		{
			17, 5, 0, 0, 0, 0, 22, 11
		},
		{
			20, 0, 22, 21, 0, 22, 11, 37
		},
		{
			0, 22, 11, 18, 21, 4, 16, 30
		},
		{
			0, 19, 12, 13, 20, 22, 15, 34
		},
		{
			21, 0, 19, 20, 0, 4, 16, 24
		},
		{
			5, 0, 0, 0, 0, 0, 4, 8
		},
		{
			1, 0, 0, 0, 0, 0, 0, 0
		}
	};
	private int[] actionOptions;
	private int actionIndex;
	/**
	 * 0 slide-in, 1 choosing an action, 2 choosing a target, 3 action animation, 4 fade of a
	 * removed unit, 10 regeneration numbers.
	 */
	private int battlePhase = 0;
	private int actingUnit;
	/**
	 * targetFirst..targetLast is an inclusive unit-index range set by findTarget.
	 */
	private int targetUnit, targetFirst, targetLast;

	/**
	 * Loads the terrain strip, builds the sounds, one City per name and armies with ids 1 to 3.
	 * The map, heroes and objImage come later through readState, called from startGame. Throws
	 * when map.png or a sound cannot be created.
	 */
	public Battle(Font font, GameCanvas game) throws Exception
	{
		this.font = font;
		this.game = game;
		mapImage = Image.createImage("/map.png");
		lineColors = new int[16];
		dialogLines = new String[16];
		for (int cnt = 0; cnt < sounds.length; cnt++)
		{
			sounds[cnt] = new Sound(soundData[cnt], 1);
		}
		cities = new City[cityNames.length];
		for (int cnt = 0; cnt < cities.length; cnt++)
		{
			cities[cnt] = new City(cnt);
		}
		viewTop = 0;
		// Leaves two text lines plus 4 px at the bottom for the status bar.
		viewHeight = GameCanvas.screenHeight - (this.font.getHeight() * 2 + 4);
		for (int cnt = 0; cnt < armies.length; cnt++)
		{
			armies[cnt] = new Army(this, cnt + 1);
		}
	}

	/**
	 * Reads a hero field: 0-3 raw stats (plus item bonus when withItem), 4 unit type, 5 equipped
	 * item or -1, 6 condition, 7 linked index, 8 top byte of slot 5, 9 soldier limit (stat 0 with
	 * item times 100), 10 and up a learned-skill flag. Out-of-range refs return -1, which is how
	 * hero-less battle units with negative ids fall back to their type. Example: slot 4 =
	 * 0x03000201 gives type 1, stat 7 = 2, condition 0 and item 2, and stat 1 gains
	 * itemBonus[2][1] = 4.
	 */
	int getCharStat(int ref, int stat, boolean withItem)
	{
		if (ref < 0 || ref >= heroData.length)
		{
			return -1;
		}
		// top byte of slot 4 holds the equipped item + 1
		int item = heroData[ref][4] >> 24;
		int num = 0;
		switch (stat)
		{
			case 0:
			case 1:
			case 2:
			case 3:
				num = heroData[ref][stat];
				// Only stats 0-2 have bonus columns; stat 3 gets none because each row has length
				// 3.
				if (withItem && item > 0 && stat < itemBonus[item - 1].length)
				{
					num += itemBonus[item - 1][stat];
				}
				break;
			case 4:
				num = heroData[ref][4] & 0xff;
				break;
			case 5:
				num = item - 1;
				break;
			case 6:
				num = (heroData[ref][4] >> 16) & 0xff;
				break;
			case 7:
				num = (heroData[ref][4] >> 8) & 0xff;
				break;
			case 8:
				num = heroData[ref][5] >> 24;
				break;
			case 9:
				num = getCharStat(ref, 0, true) * 100;
				break;
			default:
				// learned skills are bit flags in slot 5
				num = (heroData[ref][5] >> (stat - 10)) & 0x1;
		}
		return num;
	}

	/**
	 * Writes a battle unit field using getUnitStat's numbering; numbers without a writable field
	 * are ignored. Morale is capped at 100 but not floored here, and orders (11, 12) exist only
	 * for player units.
	 */
	void setUnitStat(int ref, int stat, int num)
	{
		int[] row = (ref < friendlyUnits.length) ? friendlyUnits[ref] : enemyUnits[ref - friendlyUnits.length];
		switch (stat)
		{
			case 2:
				row[1] = num;
				break;
			case 3:
				if (num > 100)
				{
					num = 100;
				}
				row[2] = num;
				break;
			case 4:
				row[3] = num;
				break;
			case 5:
				row[4] &= ~0xff0000;
				row[4] |= (num << 16);
				break;
			case 6:
				row[4] &= ~0xffff;
				// Stored as a 16-bit two's-complement value that getUnitStat 6 reads back through
				// a short cast; -15 is kept as 0xfff1.
				row[4] |= ((short) num) & 0xffff;
				break;
			case 11:
				if (ref < unitOrders.length)
				{
					unitOrders[ref][0] = num;
				}
				break;
			case 12:
				if (ref < unitOrders.length)
				{
					unitOrders[ref][1] = num;
				}
				break;
			case 13:
				// Immunity belongs to the whole side of ref, not to the unit.
				immunity[(ref < friendlyUnits.length ? 0 : 1)] = num;
				break;
			case 16:
				// Only bits 24-27 are cleared, so num must stay below 16 or it spills into the
				// stat-18 bits; performAction passes at most 10.
				row[4] &= 0xf0ffffff;
				row[4] |= num << 24;
				break;
			case 18:
				row[4] &= 0x0fffffff;
				row[4] |= num << 28;
				break;
			default:
				break;
		}
	}

	/**
	 * Plays sound i once at a fixed gain, unless sound is switched off or another sound is still
	 * playing, in which case the request is dropped.
	 */
	void playSound(int i)
	{
		if (!GameCanvas.soundOn)
		{
			return;
		}
		for (int cnt = 0; cnt < sounds.length; cnt++)
		{
			// state 0: a sound is still playing
			if (sounds[cnt].getState() == 0)
			{
				return;
			}
		}
		sounds[i].setGain(240);
		sounds[i].play(1);
	}

	/**
	 * Shows options as a menu with title as heading and blocks, polling processKey every 50 ms,
	 * until a choice is made. Returns the chosen index; on cancel it returns -1 when cancel is
	 * true, otherwise the highlighted index. Clearing menuOptions on any reply hands input back to
	 * the mode handlers.
	 */
	int showOptionMenu(String[] options, String title, boolean cancel)
	{
		statusText = title;
		menuOptions = options;
		menuIndex = 0;
		dirty = true;
		while (true)
		{
			int reply = processKey();
			if (reply != 0)
			{
				menuOptions = null;
			}
			if (reply > 0)
			{
				return menuIndex;
			}
			else if (reply < 0)
			{
				return cancel ? -1 : menuIndex;
			}
			if (dirty)
			{
				game.redraw();
			}
			game.pause(50);
		}
	}

	/**
	 * Starts a game from the bundled stream /data.png, read in the same format as a save, then
	 * opens the intro dialog without waiting, so the input loop of runTurn dismisses it. Load
	 * failures are swallowed, and whatever state already exists remains.
	 */
	void startGame()
	{
		playSound(2);
		try
		{
			if (objImage == null)
			{
				objImage = Image.createImage("/objs.png");
			}
			InputStream is = getClass().getResourceAsStream("/data.png");
			DataInputStream dis = new DataInputStream(is);
			readState(dis);
			dis.close();
			// Overrides the stored hero count, so the loss check in runTurn starts from 2.
			this.heroTotal = 2;
		}
		catch (Exception ex)
		{
		}
		menuOptions = null;
		showDialog(introText[0], introText[1], false, 0, null);
		addDialogLine(introText[2], 0);
		addDialogLine(introText[3], 8323072);
		refreshHint();
	}

	/**
	 * Opens the dialog with a title, wrapped content and optional extra lines, at most 140 px
	 * wide. With waitClick it blocks until a key closes it, returning 1 for confirm and 2 for
	 * cancel (any closing key gives 1 when buttons is 0); a dialog without buttons returns 0 after
	 * 50 polls. Without waitClick it returns 0 and leaves the lines open, so later processKey
	 * calls go to handleDialogKey.
	 */
	int showDialog(String subtitle, String cont, boolean waitClick, int buttons, String[] strs)
	{
		int width = GameCanvas.screenWidth - 24;
		if (width > 140)
		{
			width = 140;
		}
		dialogButtons = buttons;
		lineCount = 0;
		scrollLine = 0;
		dialogTitle = subtitle;
		dialogWidth = width;
		// Base height is the title plus a margin; a button row needs one more text line.
		if (buttons == 0)
		{
			dialogHeight = font.getHeight() + 20;
		}
		else
		{
			dialogHeight = font.getHeight() * 2 + 16;
		}
		addDialogLine(cont, 9321);
		if (strs != null)
		{
			for (int i2 = 0; i2 < strs.length; i2++)
			{
				addDialogLine(strs[i2], 32575);
			}
		}
		int reply = 0;
		if (waitClick)
		{
			game.redraw();
			int waited = 0;
			// Clears any held key, so the keypress that led here does not also close the dialog.
			key = 0;
			while (true)
			{
				reply = processKey();
				if (reply != 0)
				{
					break;
				}
				if (dirty)
				{
					game.redraw();
				}
				game.pause(50);
				// a dialog without buttons closes by itself after a while
				if (++waited > 50 && dialogButtons == 0)
				{
					break;
				}
			}
			// Dropping the lines hides the box once the caller continues.
			lineCount = 0;
		}
		return reply;
	}

	/**
	 * Wraps cont to dialogWidth-4 pixels by character width and appends the lines in the given
	 * colour. dialogHeight grows one line per wrapped line while it stays 10 px short of
	 * viewHeight; past that the text scrolls. Lines beyond the 16-slot buffer are dropped.
	 */
	private void addDialogLine(String cont, int color)
	{
		if (cont == null || cont.length() <= 0 || lineCount > dialogLines.length)
		{
			return;
		}
		int lineHeight = font.getHeight() + 2;
		int maxWidth = dialogWidth - 4;
		while (cont.length() > 0 && lineCount < dialogLines.length)
		{
			dialogLines[lineCount] = "";
			lineColors[lineCount] = color;
			int width = 0;
			int pos = 0;
			while (width < maxWidth && pos < cont.length())
			{
				char ch = cont.charAt(pos);
				// '|' forces a line break
				if (ch == '|')
				{
					pos++;
					break;
				}
				int charWidth = font.charWidth(ch);
				// A character that would overflow stays for the next line, since pos is not
				// advanced.
				if (width + charWidth > maxWidth)
				{
					break;
				}
				width += charWidth;
				pos++;
				dialogLines[lineCount] += ch;
			}
			cont = cont.substring(pos);
			lineCount++;
			if (dialogHeight + lineHeight < viewHeight - 10)
			{
				dialogHeight += lineHeight;
			}
		}
	}

	/**
	 * Asks for confirmation; on confirm it sets mode 4, so the next runTurn starts a new turn, and
	 * notifies the canvas.
	 */
	private void confirmEndTurn()
	{
		int reply = showDialog("\u63d0\u793a", "\u7ed3\u675f\u5168\u90e8\u64cd\u4f5c\uff0c\u5f00\u59cb\u4e0b\u4e00\u56de\u5408?", true, 1, null);
		if (reply != 1)
		{
			return;
		}
		mode = 4;
		game.onEndTurn();
	}

	/**
	 * Map cursor mode. Horizontal keys move cursorX and the list keys move cursorY, both wrapping
	 * at the map edge. Key -7 acts on the hinted tile: resource info, the city panel, or the army
	 * under the cursor (move mode when it has moves, equipment otherwise). Keys 1, 2, 3 and 5 jump
	 * between cities and armies or end the turn.
	 */
	private void updateMapInput()
	{
		cursorX = stepIndexCursor(cursorX, map[0].length);
		cursorY = stepIndex(cursorY, map.length);
		if (isCancelled())
		{
			key = 0;
			switch (hintIcon)
			{
				case 42:
				{
					int resource = getResourceIndex(cursorX, cursorY);
					int cityIndex = getTileValue(cursorX, cursorY);
					String[] lines =
					{
						"\u6548\u679c:" + resources[resource][1], "\u57ce\u5e02:" + cityNames[cityIndex]
					};
					showDialog("\u7279\u4ea7", "\u540d\u79f0:" + resources[resource][0], true, 0, lines);
					break;
				}
				case 43:
					listIndex = 0;
					// Owner 0 is the player, so the player's own city opens in mode 7.
					if (currentCity.owner == 0)
					{
						mode = 7;
					}
					else
					{
						mode = 6;
					}
					break;
				case 52:
					if (currentArmy == null)
					{
						break;
					}
					if (currentArmy.moves > 0)
					{
						currentArmy.prepareMove(false);
						mode = 1;
					}
					else
					{
						listIndex = 0;
						mode = 8;
					}
					break;
				default:
					break;
			}
		}
		switch (key)
		{
			case 50:
			{
				key = 0;
				// Ids are 1-based, so the current id is already the array index of the next army;
				// with three armies and army 2 selected, indexes 2, 0 and 1 are checked.
				int index = currentArmy == null ? 0 : currentArmy.id;
				for (int count = 0; count < armies.length; count++, index++)
				{
					if (index >= armies.length)
					{
						index = 0;
					}
					if (!armies[index].disbanded && armies[index].moves > 0)
					{
						break;
					}
				}
				// When no army qualified, the loop has run past the end, so the index wraps before
				// the final check.
				index %= armies.length;
				if (armies[index].disbanded || armies[index].moves == 0)
				{
					confirmEndTurn();
				}
				else
				{
					selectLocation(null, armies[index]);
				}
				break;
			}
			case 51:
			case 49:
			{
				// Starts after the current city and wraps to 0.
				int cityIndex = currentCity == null ? 0 : currentCity.index + 1;
				if (cityIndex >= cities.length)
				{
					cityIndex = 0;
				}
				if (key == 49)
				{
					// jump to the next city the player owns
					for (int count = 0; count < cities.length && cities[cityIndex].owner != 0; count++)
					{
						cityIndex++;
						if (cityIndex >= cities.length)
						{
							cityIndex = 0;
						}
					}
					// No player city exists, so the cursor stays where it is.
					if (cities[cityIndex].owner != 0)
					{
						break;
					}
				}
				selectLocation(cities[cityIndex], null);
				key = 0;
				break;
			}
			case 53:
				key = 0;
				confirmEndTurn();
				break;
			default:
				break;
		}
		// Recentres and updates the hint only when input changed something.
		if (dirty)
		{
			centerOn(cursorX, cursorY);
			refreshHint();
		}
	}

	/**
	 * Builds hero-less enemy groups for a guard tile: at most one more group than the player has
	 * units, at most 5, shrunk until each group averages at least 5 soldiers, which are then dealt
	 * round-robin. Example: 3 player units and 12 guards give size 4, then 3, then 2 (12 / 2 = 6),
	 * so two groups of 6. rebuildFriendlyTroops must run first, since it resets maxSoldiers.
	 */
	private void spawnGuards(int unitType, int cnt)
	{
		int size = friendlyUnits.length + 1;
		if (size > 5)
		{
			size = 5;
		}
		while ((cnt / size < 5) && size > 1)
		{
			size--;
		}
		enemyUnits = new int[size][5];
		for (int i = 0; cnt > 0; cnt--)
		{
			enemyUnits[i][1]++;
			if (i + 1 < size)
			{
				i++;
			}
			else
			{
				i = 0;
			}
		}
		for (int count = 0; count < size; count++)
		{
			// the high bit marks a unit without a hero
			enemyUnits[count][0] = unitType | 0x80000000;
			enemyUnits[count][2] = 80;
			enemyUnits[count][3] = enemyUnits[count][1];
			enemyUnits[count][4] = 0;
			if (maxSoldiers < enemyUnits[count][1])
			{
				maxSoldiers = enemyUnits[count][1];
			}
		}
	}

	/**
	 * Builds one enemy unit per city hero with morale 70 and deals city.soldiers round-robin; 10
	 * soldiers over 3 heroes give 4, 3, 3. With no heroes the array is empty and the loop does not
	 * run, and handleMapEvent then counts the city as won without a fight.
	 */
	private void spawnEnemyCity(City city)
	{
		int size = city.heroCount;
		enemyUnits = new int[size][5];
		for (int i = 0, cnt = city.soldiers; cnt > 0 && size > 0; cnt--)
		{
			enemyUnits[i][1]++;
			if (i + 1 < size)
			{
				i++;
			}
			else
			{
				i = 0;
			}
		}
		for (int count = 0; count < size; count++)
		{
			enemyUnits[count][0] = city.heroes[count];
			enemyUnits[count][2] = 70;
			enemyUnits[count][3] = enemyUnits[count][1];
			enemyUnits[count][4] = 0;
			if (maxSoldiers < enemyUnits[count][1])
			{
				maxSoldiers = enemyUnits[count][1];
			}
		}
	}

	private void spawnOwnedCity(City city)
	{
		int size = city.heroCount;
		enemyUnits = new int[size][5];
		for (int i = 0, cnt = city.soldiers; cnt > 0; cnt--)
		{
			enemyUnits[i][1]++;
			if (i + 1 < size)
			{
				i++;
			}
			else
			{
				i = 0;
			}
		}
		for (int count = 0; count < size; count++)
		{
			enemyUnits[count][0] = city.heroes[count];
			enemyUnits[count][2] = 80;
			enemyUnits[count][3] = enemyUnits[count][1];
			enemyUnits[count][4] = 0;
			if (maxSoldiers < enemyUnits[count][1])
			{
				maxSoldiers = enemyUnits[count][1];
			}
		}
	}

	/**
	 * Copies the current army's troops that still have soldiers into friendlyUnits, records each
	 * troop's count as its starting maximum, resets maxSoldiers and gives every unit the default
	 * order: a plain attack on the first enemy. It must run before a spawn method, which only
	 * raises maxSoldiers.
	 */
	private void rebuildFriendlyTroops()
	{
		Army army = this.currentArmy;
		maxSoldiers = 0;
		if (army == null)
		{
			return;
		}
		for (int count = 0; count < army.heroCount; count++)
		{
			army.troops[count][3] = army.troops[count][1];
		}
		int size = 0;
		for (int count = 0; count < army.heroCount; count++)
		{
			if (army.troops[count][1] != 0)
			{
				size++;
			}
		}
		friendlyUnits = new int[size][5];
		for (int count = 0, i = 0; i < army.heroCount; i++)
		{
			if (army.troops[i][1] == 0)
			{
				continue;
			}
			for (int j = 0; j < army.troops[count].length; j++)
			{
				friendlyUnits[count][j] = army.troops[i][j];
			}
			friendlyUnits[count][3] = friendlyUnits[count][1];
			friendlyUnits[count][4] = 0;
			if (maxSoldiers < friendlyUnits[count][1])
			{
				maxSoldiers = friendlyUnits[count][1];
			}
			count++;
		}
		unitOrders = new int[size][2];
		for (int count = 0; count < size; count++)
		{
			unitOrders[count][0] = 0;
			unitOrders[count][1] = friendlyUnits.length;
		}
	}

	/**
	 * Stores surviving enemy soldiers on the guard tile (clearing the tile when none remain) or in
	 * the city, and returns the experience base: the enemy's starting soldiers plus, per hero, the
	 * mean of stats 0-2, minus the survivors. Example: two guard groups of 30 without heroes, all
	 * killed, give 60.
	 */
	private int countRemainingTroops(City city)
	{
		int power = 0;
		int survivors = 0;
		for (int count = 0; count < enemyUnits.length; count++)
		{
			power += enemyUnits[count][3];
			survivors += enemyUnits[count][1];
			int hero = enemyUnits[count][0];
			// Hero-less units have negative ids, for which getCharStat returns -1, so they add no
			// stat bonus.
			if (getCharStat(hero, 0, true) > 0)
			{
				int statSum = 0;
				for (int count2 = 0; count2 <= 2; count2++)
				{
					statSum += getCharStat(hero, count2, true);
				}
				power += statSum / 3;
			}
		}
		if (city == null)
		{
			if (survivors == 0)
			{
				setTileObject(currentArmy.targetX, currentArmy.targetY, 0);
			}
			else
			{
				setTileValue(currentArmy.targetX, currentArmy.targetY, survivors);
			}
		}
		else
		{
			city.soldiers = survivors;
		}
		return power - survivors;
	}

	/**
	 * Applies a battle result: 2 flight (morale -20), 1 defeat (army disbanded and taken off the
	 * map, its heroes subtracted from heroTotal), 0 victory (morale +10, army settles). Soldiers
	 * and clamped morale go back to the army's troops, enemy survivors are stored, and only a
	 * victory awards experience, raised 10% per owned resource of kind 5. Example: base 60 with
	 * one such resource gives 60 * 110 / 100 = 66.
	 */
	private void resolveBattle(Army army, City city, int result)
	{
		int moraleChange = 0;
		if (result == 2)
		{
			showDialog("\u4fe1\u606f",
					"\u4f60\u4ece\u6218\u6597\u4e2d\u9003\u4e86\u51fa\u6765\uff0c\u58eb\u5175\u7684\u58eb\u6c14\u5927\u5927\u964d\u4f4e!",
					true, 0, null);
			moraleChange = -20;
		}
		else if (result == 1)
		{
			heroTotal -= army.heroCount;
			army.disbanded = true;
			setTileOwner(army.tileX, army.tileY, 0);
			mode = 0;
		}
		else
		{
			moraleChange = 10;
			army.settle(game);
		}
		for (int count = 0; count < friendlyUnits.length; count++)
		{
			friendlyUnits[count][2] += moraleChange;
			if (friendlyUnits[count][2] < 0)
			{
				friendlyUnits[count][2] = 0;
			}
			else if (friendlyUnits[count][2] > 100)
			{
				friendlyUnits[count][2] = 100;
			}
			// Units are matched by hero id, because friendlyUnits skipped troops with no soldiers
			// and its indexes can differ from the army's.
			int index = army.indexOf(friendlyUnits[count][0]);
			if (index >= 0)
			{
				army.troops[index][1] = friendlyUnits[count][1];
				army.troops[index][2] = friendlyUnits[count][2];
			}
		}
		// Runs for every result, so guard tiles and garrisons shrink even after a defeat or
		// flight.
		int experience = countRemainingTroops(city) * (100 + countOwnedResource(5) * 10) / 100;
		if (result != 0)
		{
			return;
		}
		showDialog("\u80dc\u5229", "\u4f60\u83b7\u5f97\u4e86" + experience + "\u70b9\u6218\u6597\u7ecf\u9a8c!", true, 0, null);
		army.addExperience(experience);
	}

	/**
	 * Gives a non-player city to the player and handles its heroes from last to first, so
	 * removeHero does not shift entries not yet visited. Heroes whose condition is not 6
	 * surrender, get condition and link cleared and add to heroTotal. Those with condition 6 get
	 * condition 7, which case 4 of the leader dialog in handleMapEvent checks for, and leave the
	 * city. A city with resource kind 7 restores the army's morale to 100.
	 */
	private void captureCity(City city, Army army)
	{
		if (city.owner == 0)
		{
			return;
		}
		citiesTaken++;
		String message = "\u4f60\u5f97\u5230\u4e86\u57ce\u9547:" + cityNames[city.index], surrendered = "", fallen = "";
		city.owner = 0;
		for (int count = city.heroCount - 1; count >= 0; count--)
		{
			int id = city.heroes[count];
			if (getCharStat(id, 6, true) != 6)
			{
				setRawCharStat(id, 6, 0);
				setRawCharStat(id, 7, 0);
				surrendered += "," + heroNames[id];
				heroTotal++;
			}
			else
			{
				setRawCharStat(id, 6, 7);
				setRawCharStat(id, 7, 0);
				fallen += "," + heroNames[id];
				city.removeHero(count);
			}
		}
		if (fallen.length() > 0)
		{
			message += fallen + "\u6218\u6b7b\u4e86\u3002";
		}
		if (surrendered.length() > 0)
		{
			message += surrendered + "\u5f52\u964d\u4e86\u3002";
		}
		showDialog("\u4fe1\u606f", message, true, 0, null);
		if (city.resourceCount(7) > 0)
		{
			for (int i = 0; i < army.heroCount; i++)
			{
				army.troops[i][2] = 100;
			}
		}
	}

	/**
	 * Move mode. A direction key asks the army to step, and when step returns true the tile at
	 * targetX, targetY decides the outcome: well, city, guard, road sign, treasure, or plain
	 * ground where the army settles. Key 5 opens the city panel when the army stands in a city,
	 * else the equipment panel; any other key leaves move mode.
	 */
	private void handleMapEvent()
	{
		boolean execute;
		switch (key)
		{
			case -4:
				execute = currentArmy.step(2);
				break;
			case -3:
				execute = currentArmy.step(0);
				break;
			case -2:
				execute = currentArmy.step(1);
				break;
			case -1:
				execute = currentArmy.step(3);
				break;
			case 53:
				currentCity = getCityAt(currentArmy.tileX, currentArmy.tileY);
				if (currentCity != null)
				{
					mode = 5;
				}
				else
				{
					mode = 8;
				}
				return;
			default:
				mode = 0;
				refreshHint();
				return;
		}
		// pressKey records a key only when it differs from key, so after this a further step needs
		// a new press event.
		key = 0;
		if (execute)
		{
			int tx = currentArmy.targetX;
			int ty = currentArmy.targetY;
			// The well sets stat 3 of each hero in the army to the hero's stat 1, the cap that
			// runTurn also regenerates toward.
			if (isWell(tx, ty) >= 0)
			{
				currentArmy.settle(game);
				showDialog("\u4fe1\u606f",
						"\u559d\u4e0b\u6e05\u51c9\u7684\u4e95\u6c34,\u82f1\u96c4\u4eec\u7684\u4f53\u529b\u6062\u590d\u4e86\u3002",
						true, 0, null);
				for (int count = 0; count < currentArmy.heroCount; count++)
				{
					int ref = currentArmy.troops[count][0];
					setRawCharStat(ref, 3, getCharStat(ref, 1, true));
				}
			}
			else if (getCityAt(tx, ty) != null)
			{
				currentCity = getCityAt(tx, ty);
				int leader = currentCity.heroes[0];
				// Entering a player city opens troop management.
				if (currentCity.owner == 0)
				{
					currentArmy.settle(game);
					mode = 5;
					listIndex = 0;
				}
				else
				{
					String speaker = heroNames[leader] + ":";
					boolean joins = false;
					// the leader may join peacefully depending on his condition
					int condition = getCharStat(leader, 6, true);
					int other = getCharStat(leader, 7, true);
					String speech;
					// Condition 2 joins once city other belongs to the player, 3 when hero other
					// is in this army, 4 when hero other has condition 7; every other condition
					// leads to the attack prompt.
					switch (condition)
					{
						case 2:
							if (cities[other].owner == 0)
							{
								speech = speaker + "\u611f\u8c22\u4e3b\u516c\u653b\u4e0b" + cityNames[other]
										+ ",\u6211\u4eec\u51b3\u5b9a\u8ffd\u968f\u4e3b\u516c\u3002";
								joins = true;
								break;
							}
							speech = speaker + "\u5982\u679c\u4f60\u80fd\u653b\u5360" + cityNames[other]
									+ "\u6211\u4eec\u5c06\u611f\u6fc0\u4e0d\u5c3d\u3002";
							break;
						case 3:
							if (currentArmy.indexOf(other) >= 0)
							{
								speech = speaker + "\u65e2\u7136" + heroNames[other]
										+ "\u5927\u54e5\u8981\u6c42\uff0c\u81ea\u5f53\u6548\u529b\u3002";
								joins = true;
								break;
							}
							speech = speaker + "\u9664\u4e86" + heroNames[other]
									+ "\u5927\u54e5\uff0c\u6211\u8c01\u4e5f\u4e0d\u89c1\uff01";
							break;
						case 4:
							if (getCharStat(other, 6, true) == 7)
							{
								speech = speaker + "\u4e3b\u516c\u9664\u6389\u4e86\u672b\u5c06\u7684\u4ec7\u4eba" + heroNames[other]
										+ ",\u6211\u7b49\u81ea\u5f53\u8ffd\u968f\u4e3b\u516c\u3002";
								joins = true;
								break;
							}
							speech = speaker + "\u6211\u4e0e" + heroNames[other] + "\u4e0d\u5171\u6234\u5929\u3002";
							break;
						default:
							speech = speaker + "\u60f3\u593a\u53d6" + cityNames[currentCity.index]
									+ "?\u6211\u4eec\u5148\u89c1\u4e2a\u9ad8\u4e0b\u5427\u3002";
							break;
					}
					if (joins)
					{
						showDialog(cityNames[currentCity.index], speech, true, 0, null);
						captureCity(currentCity, currentArmy);
						currentArmy.settle(game);
						mode = 5;
						listIndex = 0;
					}
					else
					{
						String[] ops =
						{
							"\u57ce\u4e2d\u6709" + currentCity.soldiers + "\u58eb\u5175\u3002",
							"\u6307\u6325\u5927\u519b\u5f3a\u653b" + cityNames[currentCity.index] + "?"
						};
						// Two-button dialog; only confirm (1) starts the siege.
						if (showDialog(cityNames[currentCity.index], speech, true, 2, ops) != 1)
						{
							return;
						}
						rebuildFriendlyTroops();
						spawnEnemyCity(currentCity);
						// A city without heroes has no defenders and counts as won at once.
						int result = enemyUnits.length == 0 ? 0 : playBattleRounds(currentCity);
						playSound(result);
						resolveBattle(currentArmy, currentCity, result);
						// The city is captured only on victory; mode 5 then lets the player manage
						// troops there.
						if (result == 0)
						{
							captureCity(currentCity, currentArmy);
							mode = 5;
							listIndex = 0;
						}
					}
				}
			}
			else if (getGuardIndex(tx, ty) >= 0)
			{
				// The guard kind is the unit type of the enemy groups, and the tile value is their
				// total soldiers.
				int id = getGuardIndex(tx, ty);
				int cnt = getTileValue(tx, ty);
				if (showDialog("\u8b66\u544a", "\u4e00\u7fa4\u7531" + cnt + "\u4e2a" + unitTypeNames[id]
						+ "\u7ec4\u6210\u7684\u90e8\u961f\u963b\u6b62\u4f60\u901a\u8fc7\u6b64\u5730\uff0c\u6d88\u706d\u4ed6\u4eec\u5417?",
						true, 2, null) != 1)
				{
					return;
				}
				rebuildFriendlyTroops();
				spawnGuards(id, cnt);
				int result = playBattleRounds(null);
				statusText = "";
				resolveBattle(currentArmy, null, result);
				playSound(result);
			}
			else if (getRoadSignIndex(tx, ty) >= 0)
			{
				// getRoadSignIndex yields only 0 or -1, so the text shown here is signTexts[0].
				currentArmy.settle(game);
				int id = getRoadSignIndex(tx, ty);
				showDialog("\u8def\u724c\u544a\u793a", signTexts[id], true, 0, null);
			}
			else if (getTreasureIndex(tx, ty) >= 0)
			{
				playSound(0);
				int treasure = getTreasureIndex(tx, ty);
				int value = getTileValue(tx, ty);
				// The tile is cleared before the reward, so the treasure is collected once.
				setTileObject(tx, ty, 0);
				currentArmy.settle(game);
				switch (treasure)
				{
					case 0:
					{
						int ds = (randomInt(5) + 2) * 10;
						gold += ds;
						showDialog("\u4fe1\u606f", "\u4f60\u5e78\u8fd0\u5730\u5f97\u5230\u4e86" + ds + "\u91d1\u3002", true, 0, null);
						break;
					}
					case 1:
					{
						String rc = "\u4e00\u7fa4\u5f3a\u76d7\u6b63\u5728\u4e3e\u884c\u805a\u4f1a\uff0c\u4f60\u51fb\u8d25\u4e86\u4ed6\u4eec\uff0c\u5f97\u5230";
						// nextInt is positive about half the time, which picks experience over
						// gold.
						if (random.nextInt() > 0)
						{
							int ds = randomInt(50) + 20;
							showDialog("\u4fe1\u606f", rc + ds + "\u7ecf\u9a8c", true, 0, null);
							currentArmy.addExperience(ds);
							break;
						}
						int ds = randomInt(50) + 20;
						String msg = rc + ds + "\u91d1";
						gold += ds;
						showDialog("\u4fe1\u606f", msg, true, 0, null);
						break;
					}
					case 2:
					{
						int ds = (randomInt(5) + 2) * 10;
						showDialog("\u4fe1\u606f",
								"\u83b7\u5f97\u5c71\u8d3c\u7684\u6b66\u5b66\u5b9d\u5178\uff0c\u7ecf\u9a8c\u589e\u52a0" + ds + "\u70b9",
								true, 0, null);
						currentArmy.addExperience(ds);
						break;
					}
					case 3:
					case 4:
						// Item treasures take the item index from the tile value; when addItem
						// fails, nothing is shown and the treasure is gone anyway.
						if (value >= 0 && value < itemNames.length && currentArmy.addItem(value))
						{
							showDialog("\u4fe1\u606f", "\u5f97\u5230\u4e00\u4ef6\u7a00\u4e16\u5b9d\u7269:" + itemNames[value], true, 0, null);
						}
						break;
					case 5:
					{
						// randomInt(21) gives 0..20: 20 (1 in 21) a random item, 0-9 (10 in 21)
						// 100 experience, 10-19 100 gold.
						int rep = randomInt(21);
						String addit = "\u4f60\u597d\u5fc3\u5730\u63a9\u57cb\u4e86\u4e00\u5177\u8def\u8fb9\u7684\u9057\u9ab8\uff0c\u610f\u5916\u83b7\u5f97\u4e86";
						if (rep == 20)
						{
							int item = randomInt(itemNames.length);
							if (!currentArmy.addItem(item))
							{
								break;
							}
							addit += "\u5b9d\u7269:" + itemNames[item];
						}
						else if (rep < 10)
						{
							currentArmy.addExperience(100);
							addit += "100\u7ecf\u9a8c";
						}
						else
						{
							gold += 100;
							addit += "100\u91d1";
						}
						showDialog("\u4fe1\u606f", addit, true, 0, null);
						break;
					}
					default:
						break;
				}
			}
			else
			{
				currentArmy.settle(game);
			}
			// A lost battle disbands the army, so there is nothing left to select.
			if (currentArmy == null || currentArmy.disbanded)
			{
				mode = 0;
				hintIcon = 0;
				return;
			}
			selectLocation(null, currentArmy);
			if (currentArmy.moves <= 0 && mode != 5)
			{
				// out of moves: hand over to the next army
				mode = 0;
				// Simulates key 2, so updateMapInput selects the next army with moves or asks to
				// end the turn.
				key = 50;
				processKey();
			}
		}
	}

	/**
	 * Returns a value in 0..maxN-1 from the shared Random; for maxN of 0 or less it returns the
	 * raw, possibly negative, int.
	 */
	int randomInt(int maxN)
	{
		int value = random.nextInt();
		return maxN > 0 ? (Math.abs(value) % (maxN)) : value;
	}

	private int idleAction()
	{
		return 0;
	}

	/**
	 * One input tick. While keyDelay counts down, nothing is handled; otherwise the held key goes
	 * to an open dialog, then to an option menu, then to the handler of mode. Returns the dialog
	 * reply, the menu index plus 1 (or -1 on cancel), or what a battle selection handler returns;
	 * map handlers give 0. A key released since the last tick is cleared at the end, so even a
	 * short press is handled once.
	 */
	private int processKey()
	{
		int result = 0;
		if (keyDelay > 0)
		{
			keyDelay--;
		}
		else if (key != 0)
		{
			dirty = true;
			if (lineCount > 0)
			{
				result = handleDialogKey();
			}
			else if (menuOptions != null && menuOptions.length > 0)
			{
				menuIndex = stepIndex(menuIndex, menuOptions.length);
				if (isConfirmed())
				{
					result = menuIndex + 1;
				}
				else if (isCancelled())
				{
					return -1;
				}
			}
			else
			{
				switch (mode)
				{
					case 0:
						updateMapInput();
						break;
					case 1:
						handleMapEvent();
						break;
					case 2:
						result = idleAction();
						updateMapInput();
						break;
					case 3:
						switch (battlePhase)
						{
							case 1:
								result = handleActionKey();
								break;
							case 2:
								result = handleTargetKey();
								break;
							default:
								break;
						}
						break;
					case 5:
						handleTroopTransfer();
						break;
					case 6:
					case 7:
						handleRecruit();
						break;
					case 8:
						handleEquip();
						break;
					default:
						break;
				}
			}
			// pressKey marks a fresh press with -1, so the first press acts immediately. After
			// that, the key repeats only after the delay.
			if (keyDelay < 0)
			{
				keyDelay = 5;
			}
		}
		if (keyReleased != 0)
		{
			keyReleased = 0;
			key = 0;
		}
		return result;
	}

	/**
	 * Moves the cursor to the city when one is given, else to the army, recentres the view and
	 * refreshes currentCity, currentArmy and the status line.
	 */
	private void selectLocation(City city, Army army)
	{
		cursorX = city != null ? city.tileX : army.tileX;
		cursorY = city != null ? city.tileY : army.tileY;
		centerOn(cursorX, cursorY);
		refreshHint();
		dirty = true;
	}

	/**
	 * Main per-tick entry; returns true only once gameOver is set, after dropping objImage. In
	 * mode 4 it runs the turn change: stamina grows by 1 up to stat 1, income on income turns,
	 * guard growth, four moves per active army and a simulated key 2 to select the first army.
	 * Then it animates the map, handles input, redraws and checks for victory (all cities taken)
	 * and defeat (no heroes).
	 */
	boolean runTurn(GameCanvas game)
	{
		if (gameOver)
		{
			objImage = null;
			return true;
		}
		if (mode == 4)
		{
			mode = 0;
			turn++;
			// cities pay income every seventh turn
			boolean incomeTurn = (turn % 7 == 2);
			for (int count = 0; count < heroData.length; count++)
			{
				int stamina = getCharStat(count, 3, true);
				if (stamina < getCharStat(count, 1, true))
				{
					stamina++;
					setRawCharStat(count, 3, stamina);
				}
			}
			for (int count = 0; count < cities.length; count++)
			{
				// Each city is shown in turn, with one redraw per city.
				selectLocation(cities[count], null);
				if (incomeTurn)
				{
					int income = cities[count].collectIncome(this);
					// collectIncome runs for every city, but only player cities pay; the cap is
					// tested before adding, so gold can end slightly above 50000.
					if (gold < 50000 && cities[count].owner == 0)
					{
						gold += income;
					}
				}
				game.redraw();
			}
			if (incomeTurn)
			{
				for (int y = 0; y < map.length; y++)
				{
					for (int x = 0; x < map[y].length; x++)
					{
						if (getGuardIndex(x, y) >= 0)
						{
							// Each guard tile gains 10 to 19 soldiers, capped at 50000; counts
							// above 255 spill past the value byte as setTileValue describes.
							int guards = getTileValue(x, y) + (randomInt(10) + 10);
							if (guards > 50000)
							{
								guards = 50000;
							}
							setTileValue(x, y, guards);
						}
					}
				}
			}
			for (int count = 0; count < armies.length; count++)
			{
				if (!armies[count].disbanded)
				{
					armies[count].moves = 4;
					selectLocation(null, armies[count]);
					game.redraw();
					game.pause(100);
				}
			}
			key = 50;
			processKey();
			if (citiesTaken >= cityNames.length)
			{
				showDialog("\u6210\u529f\u4e86", "\u63a7\u5236\u5168\u90e8\u57ce\u9547\uff0c\u4efb\u52a1\u5b8c\u6210\u4e86!", true, 0, null);
				gameOver = true;
			}
		}
		// Map animation runs only in the map modes; battles and panels animate inside their own
		// loops.
		if (mode == 0 || mode == 1)
		{
			advanceAnimation();
			for (int count = 0; count < armies.length; count++)
			{
				if (armies[count].animate())
				{
					dirty = true;
				}
			}
		}
		processKey();
		if (dirty)
		{
			game.redraw();
		}
		if (heroTotal <= 0)
		{
			showDialog("\u5931\u8d25", "\u4f17\u53db\u4eb2\u79bb\uff0c\u4f60\u5931\u8d25\u4e86!", true, 0, null);
			gameOver = true;
		}
		return false;
	}

	/**
	 * Chooses the status line and hint sprite for the cursor tile, checking army, obstacle,
	 * resource, city, treasure, guard, well, road sign and then plain terrain, in that order. It
	 * also sets currentCity and currentArmy from the cursor tile, which other handlers rely on.
	 * Only hints 42, 43 and 52 have an action in updateMapInput.
	 */
	private void refreshHint()
	{
		hintIcon = 0;
		String position = "(" + (cursorX + 1) + "," + (cursorY + 1) + ")";
		currentCity = getCityAt(cursorX, cursorY);
		currentArmy = getArmyAt(cursorX, cursorY);
		if (currentArmy != null)
		{
			hintIcon = 52;
			int soldiers = 0;
			for (int count = 0; count < currentArmy.heroCount; count++)
			{
				soldiers += currentArmy.troops[count][1];
			}
			// Shows the lead hero, the remaining moves and the army's total soldiers.
			statusText = heroNames[currentArmy.troops[0][0]] + "(\u673a\u52a8" + currentArmy.moves + " \u58eb\u5175" + soldiers + ")";
		}
		else if (getObstacleIndex(cursorX, cursorY) >= 0)
		{
			hintIcon = 41;
			int forest = getObstacleIndex(cursorX, cursorY);
			statusText = obstacleNames[forest] + position;
		}
		else if (getResourceIndex(cursorX, cursorY) >= 0)
		{
			hintIcon = 42;
			int resource = getResourceIndex(cursorX, cursorY);
			int cityIndex = getTileValue(cursorX, cursorY);
			statusText = resources[resource][0] + '-' + cityNames[cityIndex] + position;
		}
		else if (currentCity != null)
		{
			hintIcon = 43;
			statusText = cityNames[currentCity.index] + "(" + currentCity.describe(1) + ")";
		}
		else if (getTreasureIndex(cursorX, cursorY) >= 0)
		{
			hintIcon = 45;
			statusText = treasureNames[getTreasureIndex(cursorX, cursorY)] + position;
		}
		else if (getGuardIndex(cursorX, cursorY) >= 0)
		{
			hintIcon = 46;
			statusText = unitTypeNames[getGuardIndex(cursorX, cursorY)] + "(" + getTileValue(cursorX, cursorY) + ")";
		}
		else if (isWell(cursorX, cursorY) >= 0)
		{
			statusText = landmarkNames[0] + position;
		}
		else if (getRoadSignIndex(cursorX, cursorY) >= 0)
		{
			statusText = landmarkNames[1] + position;
		}
		else
		{
			int terrain = getTerrainIndex(cursorX, cursorY);
			if (terrain >= 2)
			{
				hintIcon = 41;
			}
			statusText = terrainNames[terrain] + position;
		}
	}

	/**
	 * Lists the actions of unit ptr: entry 0 is the plain attack (0), followed by skill+1 for each
	 * learned skill whose cost the hero's stat 3 covers. Hero-less units, and any unit whose side
	 * has positive immunity, get only the plain attack. The list is counted first and filled
	 * second, so both passes must use the same test.
	 */
	private int[] getAttackOptions(int ptr)
	{
		int count = 0, hero = getUnitStat(ptr, 0);
		if (getUnitStat(ptr, 13) > 0)
		{
			hero = -1;
		}
		if (hero >= 0)
		{
			for (int skill = 0; skill < skillNames.length; skill++)
			{
				if (getCharStat(hero, 10 + skill, true) != 0
						&& getCharStat(hero, 3, true) >= skillCost[skill])
				{
					count++;
				}
			}
		}
		int[] options = new int[count + 1];
		options[0] = 0;
		if (hero >= 0)
		{
			for (int skill = 0, count2 = 0; skill < skillNames.length; skill++)
			{
				if (getCharStat(hero, 10 + skill, true) != 0
						&& getCharStat(hero, 3, true) >= skillCost[skill])
				{
					options[count2 + 1] = skill + 1;
					count2++;
				}
			}
		}
		return options;
	}

	/**
	 * Sets the candidate range targetFirst..targetLast for action kind and a default targetUnit;
	 * for range 2 it sets nothing and returns 0. A player unit keeps its remembered target when
	 * that unit is alive and in range, else gets the first living one, and the return value is the
	 * number of living candidates, so the caller knows whether to ask. Enemy units get an
	 * automatic pick and 0: the living unit with the fewest soldiers, or for action 6 the largest
	 * one not under stat 18.
	 */
	private int findTarget(int ptr, int kind)
	{
		int range = kind == 0 ? 1 : skillRange[kind - 1];
		if (range > 1)
		{
			return 0;
		}
		// range 1 targets the other side, range 0 the own side
		if (ptr >= friendlyUnits.length)
		{
			// Flips the side for enemies, so range 1 then means the player's units.
			range = 1 - range;
		}
		if (range > 0)
		{
			targetFirst = friendlyUnits.length;
			targetLast = targetFirst + enemyUnits.length - 1;
		}
		else
		{
			targetFirst = 0;
			targetLast = friendlyUnits.length - 1;
		}
		if (ptr < friendlyUnits.length)
		{
			targetUnit = getUnitStat(ptr, 12);
			if (targetUnit < targetFirst || targetUnit > targetLast || getUnitStat(targetUnit, 2) <= 0)
			{
				targetUnit = targetFirst;
			}
			int cnt = 0;
			int targetSoldiers = getUnitStat(targetUnit, 2);
			for (int count = targetFirst; count <= targetLast; count++)
			{
				if (getUnitStat(count, 2) > 0)
				{
					cnt++;
					if (targetSoldiers <= 0)
					{
						targetUnit = count;
						targetSoldiers = 1;
					}
				}
			}
			return cnt;
		}
		targetUnit = targetFirst;
		int best = getUnitStat(targetUnit, 2);
		for (int count = targetFirst + 1; count <= targetLast; count++)
		{
			int soldiers = getUnitStat(count, 2);
			if (soldiers == 0)
			{
				continue;
			}
			if (currentAction == 6)
			{
				if (getUnitStat(count, 18) <= 0
						&& (best == 0 || soldiers > best || getUnitStat(targetUnit, 18) > 0))
				{
					targetUnit = count;
					best = soldiers;
				}
			}
			else if (best > soldiers || best == 0)
			{
				targetUnit = count;
				best = soldiers;
			}
		}
		return 0;
	}

	/**
	 * Steps targetUnit by step, wrapping inside the candidate range, until it lands on a living
	 * unit; at least one living candidate must exist, as findTarget returning 1 or more ensures.
	 */
	private void moveTargetCursor(int step)
	{
		do
		{
			targetUnit += step;
			if (targetUnit < targetFirst)
			{
				targetUnit = targetLast;
			}
			else if (targetUnit > targetLast)
			{
				targetUnit = targetFirst;
			}
		}
		while (getUnitStat(targetUnit, 2) <= 0);
	}

	/**
	 * Blocks until the player picks in the current battle phase, cycling frame from 0 to interval
	 * for the cursor bob. Returns the reply minus 1 (an action index or a target unit). A cancel
	 * asks whether to flee and returns -1 only when confirmed; otherwise selection continues.
	 */
	private int chooseAction(int interval)
	{
		while (true)
		{
			if (frame < interval)
			{
				frame++;
			}
			else
			{
				frame = 0;
			}
			int reply = processKey();
			if (reply > 0)
			{
				return reply - 1;
			}
			else if (reply < 0 && showDialog("\u8b66\u544a", "\u4f60\u786e\u8ba4\u8981\u9003\u79bb\u6218\u6597?", true, 1, null) == 1)
			{
				return -1;
			}
			game.redraw();
			game.pause(50);
		}
	}

	/**
	 * Highest stat 1 among living units on ptr's side, hero-less units counting 0; -1 when none
	 * live.
	 */
	private int maxIntelligence(int ptr)
	{
		int first, end;
		if (ptr < friendlyUnits.length)
		{
			first = 0;
			end = friendlyUnits.length;
		}
		else
		{
			first = friendlyUnits.length;
			end = friendlyUnits.length + enemyUnits.length;
		}
		int max = -1;
		for (int count2 = first; count2 < end; count2++)
		{
			if (getUnitStat(count2, 2) > 0)
			{
				int hero = getUnitStat(count2, 0);
				int stat;
				if (hero < 0)
				{
					stat = 0;
				}
				else
				{
					stat = getCharStat(hero, 1, true);
				}
				if (max < 0 || max < stat)
				{
					max = stat;
				}
			}
		}
		return max;
	}

	/**
	 * Plain-attack damage. The percentage starts at 100, becomes 150 when the defender's type is
	 * the one the attacker counters and 70 in the reverse case, then drops by the defender's stat
	 * 7 (50 while buffed; stunned defenders add 80) and, for player attackers, rises by 10 per
	 * owned resource of kind 4. The attack value (stat 8) is scaled by it and spread at random,
	 * with a floor of 1. Example: attack 20 at 150 against a buffed defender gives 100 and a base
	 * of 20.
	 */
	private int calcDamage(int attacker, int defender)
	{
		int attackerType = getUnitStat(attacker, 1);
		int defenderType = getUnitStat(defender, 1);
		int percent = 100;
		if (defenderType == counterType[attackerType])
		{
			percent = 150;
		}
		else if (attackerType == counterType[defenderType])
		{
			percent = 70;
		}
		percent -= getUnitStat(defender, 7);
		if (attacker < friendlyUnits.length)
		{
			percent += 10 * countOwnedResource(4);
		}
		int damage = percent * getUnitStat(attacker, 8) / 100;
		// nextInt can be negative, so the spread is plus or minus damage/4. For damage 20, the result
		// lies between 15 and 25.
		damage += random.nextInt() % (damage / 4 + 1);
		return damage > 0 ? damage : 1;
	}

	/**
	 * Reads a battle value for unit index ptr (player rows first, then enemy rows): 0 id, 1 type,
	 * 2 soldiers, 3 morale, 4 starting soldiers, 5 buff, 6 draw offset, 7 defence modifier, 8
	 * attack, 9 and 10 screen position, 11 and 12 action and target, 13 side immunity, 14 sprite,
	 * 15 speed, 16 stun, 17 hero stat 1 (30 without a hero), 18 stat-18 rounds. Hero-based values
	 * fall back to type-based ones when the id is negative.
	 */
	private int getUnitStat(int ptr, int stat)
	{
		int[] row = (ptr < friendlyUnits.length) ? friendlyUnits[ptr] : enemyUnits[ptr - friendlyUnits.length];
		int ret = 0;
		switch (stat)
		{
			case 0:
				ret = row[0];
				break;
			case 1:
				// units without a hero keep their type in the low byte
				ret = getCharStat(row[0], 4, true);
				if (ret < 0)
				{
					ret = row[0] & 0xff;
				}
				break;
			case 2:
				ret = row[1];
				break;
			case 3:
				ret = row[2];
				break;
			case 4:
				ret = row[3];
				break;
			case 5:
				ret = (row[4] >> 16) & 0xff;
				break;
			case 6:
				ret = (short) (row[4] & 0xffff);
				break;
			case 7:
				ret = (((row[4] >> 16) & 0xff) == 0) ? 0 : 50;
				if (((row[4] >> 24) & 0x0f) != 0)
				{
					ret -= 80;
				}
				break;
			case 8:
				// Each soldier counts 6, or 9 while buffed, plus hero stat 0 + 1, all scaled by
				// (morale + 20) / 3000. Example: 100 soldiers, no buff, stat 0 of 49, morale 80
				// give (600 + 50) * 100 / 3000 = 21.
				ret = (row[1] * (6 + (((row[4] >> 16) & 0xff) == 0 ? 0 : 3)) + (getCharStat(row[0], 0, true) + 1))
						* (row[2] + 20) / 3000;
				break;
			case 9:
			{
				// Units share the width equally, each centred in its slot: width 176 with 3 units
				// gives slot 58 and x = 29, 87, 145.
				int slot = GameCanvas.screenWidth / (ptr < friendlyUnits.length ? friendlyUnits.length : enemyUnits.length);
				if (ptr < friendlyUnits.length)
				{
					ret = slot / 2 + slot * ptr;
					break;
				}
				ret = slot / 2 + slot * (ptr - friendlyUnits.length);
				break;
			}
			case 10:
				if (ptr < friendlyUnits.length)
				{
					ret = GameCanvas.screenHeight - 6;
					break;
				}
				// Enemies stand at the top, placed so the sprite's top edge is at y = 6.
				ret = 6 - getSpriteTop(0, getUnitStat(ptr, 14));
				break;
			case 11:
			{
				if (ptr < unitOrders.length)
				{
					ret = unitOrders[ptr][0];
					break;
				}
				// enemy units pick the last usable action that looks worthwhile
				int[] ks = getAttackOptions(ptr);
				// With only the plain attack there is nothing to weigh.
				if (ks.length <= 1)
				{
					ret = ks[ks.length - 1];
					break;
				}
				ret = ks[0];
				// Options are tried from last to first; index 0 is the plain attack, which falls
				// to the default case and is accepted.
				for (int i = ks.length - 1; i >= 0; i--)
				{
					boolean yes = false;
					findTarget(ptr, ks[i]);
					switch (ks[i])
					{
						case 1:
							break;
						case 2:
							// Raises morale only when the target's morale is 70 or lower.
							if (getUnitStat(targetUnit, 3) > 70)
							{
								break;
							}
							yes = true;
							break;
						case 3:
							// Used only while the player side has no immunity.
							if (immunity[0] > 0)
							{
								break;
							}
							yes = true;
							break;
						case 4:
							if (getUnitStat(targetUnit, 5) > 0)
							{
								break;
							}
							yes = true;
							break;
						case 5:
							// Heals only a target that is down to half its starting soldiers or
							// fewer.
							if (getUnitStat(targetUnit, 2) > getUnitStat(targetUnit, 4) / 2)
							{
								break;
							}
							yes = true;
							break;
						case 7:
						{
							// Estimates skill 7's loss with a fixed 6 in place of performAction's
							// randomInt(10) and picks it when that matches or beats a plain
							// attack.
							int weq = 10 + getUnitStat(ptr, 17) - getUnitStat(targetUnit, 17) + 6;
							if (weq < 5)
							{
								weq = 5;
							}
							int loss = getUnitStat(targetUnit, 4) * weq / 100;
							if (loss < 8)
							{
								loss = 8;
							}
							yes = loss >= calcDamage(actingUnit, targetUnit);
							break;
						}
						default:
							yes = true;
							break;
					}
					if (yes)
					{
						ret = ks[i];
						break;
					}
				}
				break;
			}
			case 12:
				if (ptr < unitOrders.length)
				{
					ret = unitOrders[ptr][1];
					break;
				}
				// Enemy targets are recomputed from actingUnit and currentAction, so both must be
				// set before this read; playBattleRounds sets currentAction first.
				findTarget(actingUnit, currentAction);
				ret = targetUnit;
				break;
			case 13:
				return immunity[ptr < friendlyUnits.length ? 0 : 1];
			case 14:
				ret = getCharStat(row[0], 4, true);
				if (ret < 0)
				{
					ret = row[0] & 0xff;
				}
				if (ptr < friendlyUnits.length)
				{
					ret += 53;
					// Player sprites start at kind 53 and enemy sprites at 28, one per unit type.
					break;
				}
				ret += 28;
				break;
			case 15:
				ret = getCharStat(row[0], 2, true);
				if (ret < 0)
				{
					ret = defaultSpeed[row[0] & 0xff];
				}
				break;
			case 16:
				ret = (row[4] >> 24) & 0x0f;
				break;
			case 17:
				ret = getCharStat(row[0], 1, true);
				if (ret < 0)
				{
					ret = 30;
				}
				break;
			case 18:
				ret = (row[4] >> 28) & 0x0f;
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Writes a hero field with getCharStat's numbering. Fields 4 to 8 replace their byte without
	 * masking num, so num must fit in 8 bits. Stats 10 and up only set skill flags; nothing here
	 * clears one.
	 */
	void setRawCharStat(int ref, int stat, int num)
	{
		if (ref < 0 || ref >= heroData.length)
		{
			return;
		}
		switch (stat)
		{
			case 0:
			case 1:
			case 2:
			case 3:
				heroData[ref][stat] = num;
				break;
			case 4:
				heroData[ref][4] &= 0xffffff00;
				heroData[ref][4] |= num;
				break;
			case 5:
				heroData[ref][4] &= 0xffffff;
				heroData[ref][4] |= (num << 24);
				break;
			case 6:
				heroData[ref][4] &= 0xff00ffff;
				heroData[ref][4] |= (num << 16);
				break;
			case 7:
				heroData[ref][4] &= 0xffff00ff;
				heroData[ref][4] |= (num << 8);
				break;
			case 8:
				heroData[ref][5] &= 0xffffff;
				heroData[ref][5] |= (num << 24);
				break;
			default:
				heroData[ref][5] |= (1 << (stat - 10));
				break;
		}
	}

	/**
	 * Carries out currentAction of actingUnit on targetUnit with its animation. A unit under stat
	 * 18 instead hits a random living unit of either side other than itself, and nothing happens
	 * when the target has no soldiers. The effect is applied, skill stamina deducted and floating
	 * text shown; a unit marked for removal fades over nine frames before its soldiers drop to 0.
	 */
	private void performAction()
	{
		playSound(currentAction == 0 ? 1 : 0);
		if (getUnitStat(actingUnit, 18) > 0)
		{
			int count = 0;
			for (int i = 0; i < friendlyUnits.length + enemyUnits.length; i++)
			{
				if (getUnitStat(i, 2) > 0 && i != actingUnit)
				{
					count++;
				}
			}
			// Picks the cnt-th living unit: targetUnit first counts the living units skipped, then
			// holds the chosen index.
			int cnt = randomInt(count);
			targetUnit = 0;
			for (int i = 0; i < friendlyUnits.length + enemyUnits.length; i++)
			{
				if (getUnitStat(i, 2) > 0 && i != actingUnit)
				{
					if (targetUnit >= cnt)
					{
						targetUnit = i;
						break;
					}
					targetUnit++;
				}
			}
		}
		if (getUnitStat(targetUnit, 2) == 0)
		{
			return;
		}
		statusText = "";
		// Player units lunge up and enemies down, 3 px per frame.
		int step = (actingUnit < friendlyUnits.length) ? -3 : 3;
		battlePhase = 3;
		frame = 0;
		for (int i = 0; i < 5; i++)
		{
			setUnitStat(actingUnit, 6, step * (i + 1));
			game.redraw();
			game.pause(50);
		}
		int sd = 0;
		int del = 0;
		switch (currentAction)
		{
			// Skill 7 damage is a share of the target's starting soldiers, at least 8, and then
			// falls through into the plain-attack code with sd already set. Example: stat 17 of 60
			// against 40 and a roll of 4 give 34%, so a target that started with 200 loses 68.
			case 7:
			{
				int weq = 10 + getUnitStat(actingUnit, 17) - getUnitStat(targetUnit, 17) + randomInt(10);
				if (weq < 5)
				{
					weq = 5;
				}
				sd = (getUnitStat(targetUnit, 4) * weq) / 100;
				if (sd < 8)
				{
					sd = 8;
				}
			}
			case 0:
			{
				if (currentAction == 0)
				{
					sd = calcDamage(actingUnit, targetUnit);
				}
				int xh = getUnitStat(targetUnit, 2);
				if (sd > xh)
				{
					sd = xh;
				}
				int nu = xh - sd;
				// A blow that would empty the unit leaves 1 soldier and marks it for removal, so
				// the fade can still draw it; the count becomes 0 afterwards.
				if (nu <= 0)
				{
					nu = 1;
					del = 1;
				}
				setUnitStat(targetUnit, 2, nu);
				int morale = getUnitStat(targetUnit, 3);
				if (morale > 0)
				{
					morale--;
				}
				setUnitStat(targetUnit, 3, morale);
				// Below 30 morale a hit may stun for 10 - randomInt(5 + morale) rounds; at morale
				// 20 that is positive for rolls under 10, 10 chances in 25.
				if (morale < 30)
				{
					int stun = 10 - randomInt(5 + morale);
					if (stun > 0)
					{
						setUnitStat(targetUnit, 16, stun);
					}
				}
				floatColor = 16711680;
				statusText = "-" + sd;
				break;
			}
			case 1:
			{
				int count = getUnitStat(targetUnit, 17);
				// Capture fails when randomInt of the actor's stat 17 is below the target's stat
				// 17 plus a roll of it; at 80 against 30, the roll must reach 30 + randomInt(30).
				if (randomInt(getUnitStat(actingUnit, 17)) < randomInt(count) + count)
				{
					break;
				}
				floatColor = 8322051;
				statusText = "\u4e3b\u5c06\u88ab\u64d2";
				del = 1;
				break;
			}
			case 2:
			{
				// Adds stat17 / 5 + 1 + randomInt(10) morale, capped at 100, and lifts any stun.
				int hi2 = getUnitStat(actingUnit, 17) / 5 + 1 + randomInt(10);
				setUnitStat(targetUnit, 16, 0);
				int hi = getUnitStat(targetUnit, 3);
				if (hi2 + hi > 100)
				{
					hi2 = 100 - hi;
				}
				setUnitStat(targetUnit, 3, hi + hi2);
				floatColor = 16639;
				statusText = "+" + hi2;
				break;
			}
			case 3:
			{
				// Sets the target side's immunity to the difference of two rolls divided by 10, at
				// most 4; a result of 0 or less has no effect, since only positive values count.
				int lev = (randomInt(getUnitStat(actingUnit, 17)) - randomInt(maxIntelligence(targetUnit))) / 10;
				if (lev > 4)
				{
					lev = 4;
				}
				setUnitStat(targetUnit, 13, lev);
				break;
			}
			case 4:
			{
				// The buff lasts one round more per 40 points of stat 17.
				int as2 = getUnitStat(actingUnit, 17) / 40 + 1;
				setUnitStat(targetUnit, 5, as2);
				floatColor = 16776960;
				statusText = "+" + as2;
				break;
			}
			case 5:
			{
				int ra = getUnitStat(actingUnit, 17) + randomInt(20);
				int maxH = getUnitStat(targetUnit, 4);
				// Heal = (stat 17 + roll) * starting soldiers / 300, at least 15, capped at the
				// missing soldiers. Example: 70 + 10 on a unit that started with 300 heals 80.
				int heal = (ra * maxH) / 300;
				if (heal < 15)
				{
					heal = 15;
				}
				int current = getUnitStat(targetUnit, 2);
				if (current + heal > maxH)
				{
					heal = maxH - current;
				}
				setUnitStat(targetUnit, 2, current + heal);
				floatColor = 254716;
				statusText = "+" + heal;
				break;
			}
			case 6:
			{
				// Lasts 1 + randomInt(1 + stat17 / 50) rounds, at most 5.
				int turns = randomInt(1 + getUnitStat(actingUnit, 17) / 50) + 1;
				if (turns > 5)
				{
					turns = 5;
				}
				setUnitStat(targetUnit, 18, turns);
				statusText = "*" + turns;
				floatColor = 16776960;
				break;
			}
			case 8:
			{
				int ss = getUnitStat(targetUnit, 3);
				// The morale drop is the stat 17 difference plus a roll, capped at the current
				// morale; lower remaining morale makes a longer stun more likely.
				int as3 = getUnitStat(actingUnit, 17) - getUnitStat(targetUnit, 17) + randomInt(10);
				if (as3 > ss)
				{
					as3 = ss;
				}
				int left = ss - as3;
				setUnitStat(targetUnit, 3, left);
				floatColor = 16566787;
				statusText = "-" + as3;
				int cool = 8 - randomInt(left / 10 + 1);
				if (cool > 0)
				{
					setUnitStat(targetUnit, 16, cool);
				}
				break;
			}
			default:
				break;
		}
		// Skills cost stamina even when they fail; actors with a negative id pay nothing.
		if (currentAction > 0)
		{
			int asa = getUnitStat(actingUnit, 0);
			if (asa >= 0)
			{
				setRawCharStat(asa, 3, getCharStat(asa, 3, true) - skillCost[currentAction - 1]);
			}
		}
		frame = 0;
		while (frame < floatOffsets.length)
		{
			game.redraw();
			game.pause(50);
			frame++;
		}
		setUnitStat(actingUnit, 6, 0);
		if (del != 0)
		{
			battlePhase = 4;
			frame = 0;
			while (frame < 9)
			{
				game.redraw();
				game.pause(50);
				frame++;
			}
			setUnitStat(targetUnit, 2, 0);
		}
	}

	/**
	 * Runs a battle between friendlyUnits and enemyUnits until a side is empty or the player
	 * flees. Returns 0 for a win, 1 for a loss and 2 for flight, and sets mode to 1 or 0 by the
	 * army's remaining moves. Each round the player first picks an action and target for every
	 * able unit, then all able units act in speed order, then effect counters tick down and
	 * resource healing applies. A null city means a guard fight without enemy healing.
	 */
	int playBattleRounds(City city)
	{
		immunity[0] = 0;
		immunity[1] = 0;
		battleCity = city;
		mode = 3;
		battlePhase = 0;
		// slide both sides onto the field
		for (int cond = 6; cond > 0; cond--)
		{
			// Offsets fall from 36 to 6, player units sliding in from below and enemies from
			// above.
			int cond2 = cond * 6;
			for (int count1 = 0; count1 < enemyUnits.length + friendlyUnits.length; count1++)
			{
				setUnitStat(count1, 6, count1 < friendlyUnits.length ? cond2 : -cond2);
			}
			game.redraw();
			game.pause(50);
		}
		for (int count1 = 0; count1 < enemyUnits.length + friendlyUnits.length; count1++)
		{
			setUnitStat(count1, 6, 0);
		}
		// acting order: fastest units first
		int[] index = new int[friendlyUnits.length + enemyUnits.length];
		for (int count = 0; count < index.length; count++)
		{
			index[count] = count;
		}
		// Sorted by descending speed (stat 15) once, so speed changes during the battle do not
		// reorder turns.
		for (int i = 0; i < index.length - 1; i++)
		{
			for (int j2 = i + 1; j2 < index.length; j2++)
			{
				if (getUnitStat(index[i], 15) < getUnitStat(index[j2], 15))
				{
					int ii = index[i];
					index[i] = index[j2];
					index[j2] = ii;
				}
			}
		}
		// Healing per round: 5% of starting soldiers per owned resource of kind 3 for the player,
		// and per such resource of the city for its defenders.
		int dit = countOwnedResource(3) * 5;
		int cit = (city == null ? 0 : city.resourceCount(3)) * 5;
		while (true)
		{
			for (actingUnit = 0; actingUnit < friendlyUnits.length; actingUnit++)
			{
				// Only living, unstunned player units choose; stunned ones also skip acting below.
				if (getUnitStat(actingUnit, 2) > 0 && getUnitStat(actingUnit, 16) <= 0)
				{
					battlePhase = 1;
					actionOptions = getAttackOptions(actingUnit);
					actionIndex = 0;
					// Preselects the remembered action in the menu when it is still offered.
					int pref = getUnitStat(actingUnit, 11);
					for (int i = 0; i < actionOptions.length; i++)
					{
						if (actionOptions[i] == pref)
						{
							actionIndex = i;
							break;
						}
					}
					int act = chooseAction(8);
					if (act < 0)
					{
						mode = currentArmy.moves > 0 ? 1 : 0;
						return 2;
					}
					setUnitStat(actingUnit, 11, actionOptions[act]);
					// Actions of range 2 get 0 here and so need no target prompt.
					if (findTarget(actingUnit, actionOptions[act]) >= 1)
					{
						battlePhase = 2;
						int target = chooseAction(8);
						if (target < 0)
						{
							mode = currentArmy.moves > 0 ? 1 : 0;
							return 2;
						}
						setUnitStat(actingUnit, 12, target);
					}
				}
			}
			for (int i = 0; i < index.length; i++)
			{
				actingUnit = index[i];
				if (getUnitStat(actingUnit, 2) > 0 && getUnitStat(actingUnit, 16) <= 0)
				{
					currentAction = getUnitStat(actingUnit, 11);
					targetUnit = getUnitStat(actingUnit, 12);
					// A remembered target that died earlier in the round is replaced by
					// findTarget's default.
					if (getUnitStat(targetUnit, 2) <= 0)
					{
						findTarget(actingUnit, currentAction);
					}
					performAction();
				}
			}
			int friendlyAlive = 0;
			int enemyAlive = 0;
			boolean healed = false;
			for (int unit = 0; unit < index.length; unit++)
			{
				// Dead units are skipped, so their counters freeze.
				if (getUnitStat(unit, 2) == 0)
				{
					continue;
				}
				int xid = getUnitStat(unit, 5);
				if (xid > 0)
				{
					setUnitStat(unit, 5, --xid);
				}
				xid = getUnitStat(unit, 18);
				if (xid > 0)
				{
					setUnitStat(unit, 18, --xid);
				}
				xid = getUnitStat(unit, 16);
				if (xid > 0)
				{
					setUnitStat(unit, 16, --xid);
				}
				int percent;
				if (unit < friendlyUnits.length)
				{
					percent = dit;
					friendlyAlive++;
				}
				else
				{
					percent = cit;
					enemyAlive++;
				}
				if (percent != 0)
				{
					int maxH = getUnitStat(unit, 4);
					int hi = getUnitStat(unit, 2);
					int heal = (percent * maxH) / 100;
					if (heal + hi > maxH)
					{
						heal = maxH - hi;
					}
					if (heal != 0)
					{
						setUnitStat(unit, 2, hi + heal);
						// Reuses the draw-offset field to hold the healed amount for phase 10's
						// floating numbers; it is reset to 0 after the display.
						setUnitStat(unit, 6, heal);
						healed = true;
					}
				}
			}
			if (friendlyAlive == 0 || enemyAlive == 0)
			{
				// Checked after healing; if both sides are empty the result is 0, a win.
				int result = enemyAlive == 0 ? 0 : 1;
				mode = currentArmy.moves > 0 ? 1 : 0;
				return result;
			}
			if (healed)
			{
				battlePhase = 10;
				frame = 0;
				while (frame < floatOffsets.length)
				{
					game.redraw();
					game.pause(50);
					frame++;
				}
				for (int cnt2 = 0; cnt2 < index.length; cnt2++)
				{
					setUnitStat(cnt2, 6, 0);
				}
			}
		}
	}

	/**
	 * Moves the action highlight with the list keys; returns actionIndex + 1 on confirm, -1 on
	 * cancel and 0 otherwise, so index 0 is not mistaken for no reply.
	 */
	private int handleActionKey()
	{
		actionIndex = stepIndex(actionIndex, actionOptions.length);
		if (isCancelled())
		{
			return -1;
		}
		if (isConfirmed())
		{
			return actionIndex + 1;
		}
		return 0;
	}

	/**
	 * Horizontal keys cycle the target through living candidates; returns targetUnit + 1 on
	 * confirm, so unit 0 can be chosen, and -1 on cancel.
	 */
	private int handleTargetKey()
	{
		switch (key)
		{
			case -4:
				moveTargetCursor(1);
				break;
			case -3:
				moveTargetCursor(-1);
				break;
			default:
				break;
		}
		if (isConfirmed())
		{
			return targetUnit + 1;
		}
		else if (isCancelled())
		{
			return -1;
		}
		return 0;
	}

	/**
	 * Draws one living unit with its markers and soldier bar; player bars sit at the unit's
	 * baseline and enemy bars at y = 5. The phase adds extras: lunge offsets in 0 and 3, an actor
	 * marker in 1 and 2, a target marker in 2, while in 4 the target is drawn only as the fading
	 * sprites 60-62.
	 */
	private void drawUnit(Graphics G, int ptr)
	{
		if (getUnitStat(ptr, 2) <= 0)
		{
			return;
		}
		int x = getUnitStat(ptr, 9);
		int y = getUnitStat(ptr, 10);
		int kind = getUnitStat(ptr, 14);
		int barY;
		int[] barColors;
		if (ptr >= friendlyUnits.length)
		{
			barY = 5;
			barColors = enemyBarColors;
		}
		else
		{
			barY = y;
			barColors = friendlyBarColors;
		}
		boolean markActing = false;
		switch (battlePhase)
		{
			case 0:
			case 3:
			{
				int shift = getUnitStat(ptr, 6);
				y += shift;
				barY += shift;
				break;
			}
			case 1:
				markActing = true;
				break;
			case 2:
				if (ptr == targetUnit)
				{
					if (ptr >= friendlyUnits.length)
					{
						drawIcon(G, x, y + 12 - frame / 3, 58, false, false);
					}
					else
					{
						int lift = ptr == actingUnit ? 10 : 4;
						drawIcon(G, x, getSpriteTop(y, kind) - frame / 4 - lift, 57, false, false);
					}
				}
				markActing = true;
				break;
			case 4:
				if (ptr == targetUnit)
				{
					drawIcon(G, x, y, 60 + frame / 3, false, false);
					return;
				}
				break;
			default:
				break;
		}
		if (markActing && ptr == actingUnit)
		{
			drawIcon(G, x, getSpriteTop(y, kind) - frame / 4 - 4, 48, false, false);
		}
		drawIcon(G, x, y, kind, false, false);
		if (getUnitStat(ptr, 16) > 0)
		{
			drawIcon(G, x, y - 16, 59, false, false);
		}
		if (getUnitStat(ptr, 18) > 0)
		{
			drawIcon(G, x, y - 24, 66, false, false);
		}
		int barWidth = GameCanvas.screenWidth / 5;
		int barX = x - barWidth / 2;
		if (getUnitStat(ptr, 0) >= 0)
		{
			drawIcon(G, barX + 5, barY, ptr >= friendlyUnits.length ? 45 : 52, false, false);
		}
		if (getUnitStat(ptr, 5) > 0)
		{
			drawIcon(G, barX + 5, ptr < friendlyUnits.length ? barY - 8 : barY + 8, 42, false, false);
		}
		barX += 6;
		barWidth -= 6;
		// Lengths are relative to maxSoldiers: the filled part for current soldiers, the outline
		// for starting soldiers.
		int filled = getUnitStat(ptr, 2) * barWidth / maxSoldiers;
		for (int c = 0; c < barColors.length; c++)
		{
			// Each colour is drawn taller than the last, layering the bands of the bar.
			G.setColor(barColors[barColors.length - 1 - c]);
			G.drawRect(barX, barY - c, filled, 2 * c);
		}
		G.setColor(0);
		G.drawRect(barX, barY - 3, getUnitStat(ptr, 4) * barWidth / maxSoldiers, 6);
		if (battlePhase == 10)
		{
			int hi2 = getUnitStat(ptr, 6);
			if (hi2 != 0)
			{
				String qw = "" + hi2;
				GameCanvas.drawText(qw, x - font.stringWidth(qw) / 2, y + floatOffsets[frame], G, 16711680, 1052688);
			}
		}
		else if (ptr == targetUnit && battlePhase == 3 && statusText.length() > 0)
		{
			// Floating result text appears only over the target during the action animation.
			GameCanvas.drawText(statusText, x - font.stringWidth(statusText) / 2, y + floatOffsets[frame], G, floatColor, 1052688);
		}
	}

	/**
	 * Draws the battle terrain, all units and the panel for the phase: action caption in 3, target
	 * info in 2 and a three-line action menu in 1, plus each side's immunity counter. viewHeight
	 * is switched to the full screen height for the terrain pass, because drawTile clips against
	 * it, and restored at the end.
	 */
	private void drawBattleScreen(Graphics G, DirectGraphics DG)
	{
		int cols = GameCanvas.screenWidth / tileSize + 1;
		int rows = Math.min(GameCanvas.screenHeight / tileSize + 1, battleField.length);
		int savedHeight = viewHeight;
		viewHeight = GameCanvas.screenHeight;
		drawTerrainLayer(G, DG, 0, 0, cols, rows, 0, 0, battleField);
		for (int i = 0; i < enemyUnits.length + friendlyUnits.length; i++)
		{
			drawUnit(G, i);
		}
		if (battlePhase == 3)
		{
			int actor = getUnitStat(actingUnit, 0);
			String msg = (actor >= 0 ? heroNames[actor] : unitTypeNames[getUnitStat(actingUnit, 1)])
					+ (currentAction == 0 ? "\u653b\u51fb" : skillNames[currentAction - 1]);
			// Actions of range 2 have no single target, so no target name is added.
			if (currentAction == 0 || skillRange[currentAction - 1] < 2)
			{
				int target = getUnitStat(targetUnit, 0);
				msg += target >= 0 ? heroNames[target] : unitTypeNames[getUnitStat(targetUnit, 1)];
			}
			int w = font.stringWidth(msg) + 4;
			int h = font.getHeight() + 4;
			int bx = (GameCanvas.screenWidth - w) / 2;
			int by = (GameCanvas.screenHeight - h) / 2;
			GameCanvas.fillPanel(G, bx, by, w, h, 2130706432, 16711680);
			GameCanvas.drawText(msg, bx + 2, by + 2, G, 16777184, 0);
		}
		else if (battlePhase == 2)
		{
			int action = getUnitStat(actingUnit, 11);
			String title = (action == 0 ? "\u653b\u51fb" : skillNames[action - 1]) + "\u5bf9\u8c61";
			int target = getUnitStat(targetUnit, 0);
			String info = (target >= 0 ? heroNames[target] + ":" : "") + "\u5175" + getUnitStat(targetUnit, 2) + '/'
					+ getUnitStat(targetUnit, 4) + " \u6c14" + getUnitStat(targetUnit, 3);
			int w = Math.max(font.stringWidth(title), font.stringWidth(info)) + 10;
			int lineHeight = font.getHeight() + 2;
			int h = lineHeight * 2 + 4;
			int bx = (GameCanvas.screenWidth - w) / 2;
			int by = (GameCanvas.screenHeight - h) / 2;
			GameCanvas.fillPanel(G, bx, by, w, h, 2130706432, 16711680);
			GameCanvas.drawText(title, bx + 2, by + 2, G, 16777215, 0);
			GameCanvas.drawText(info, bx + 2, by + 2 + lineHeight, G, 16777215, 0);
		}
		else if (battlePhase == 1)
		{
			int nameWidth = font.stringWidth(skillNames[0]);
			int w = nameWidth * 3;
			int lineHeight = font.getHeight() + 2;
			int h = lineHeight * 4 + 4;
			int bx = (GameCanvas.screenWidth - w) / 2;
			int by = (GameCanvas.screenHeight - h) / 3;
			GameCanvas.fillPanel(G, bx, by, w, h, 2130706432, 9408256);
			GameCanvas.drawText(heroNames[getUnitStat(actingUnit, 0)] + "\u884c\u52a8", bx + 2, by + 2, G, 16777215, 0);
			int ly = by + (lineHeight + 2);
			G.setColor(8355711);
			G.drawLine(bx + 2, ly, bx + w - 2, ly);
			ly += 2;
			// Shows a three-entry window starting one entry above the highlight.
			int first = actionIndex - 1;
			if (first < 0)
			{
				first = 0;
			}
			for (int i = first; i < first + 3 && i < actionOptions.length; i++)
			{
				int option = actionOptions[i];
				GameCanvas.drawText(option == 0 ? "\u8fdb\u653b" : skillNames[option - 1], bx + 15, ly, G,
						i == actionIndex ? 16744319 : 16777120, 0);
				if (i == actionIndex)
				{
					drawIcon(G, bx + 8, ly + lineHeight / 2, option == 0 ? 46 : 42, false, false);
				}
				// Marks skills that target the acting unit's own side.
				if (option > 0 && skillRange[option - 1] == 0)
				{
					drawIcon(G, bx + nameWidth + 22, ly + lineHeight / 2 - 1, 56, false, false);
				}
				ly += lineHeight;
			}
		}
		int enemyGuard = getUnitStat(friendlyUnits.length, 13);
		if (enemyGuard > 0)
		{
			drawIcon(G, 5, 5, 35, false, false);
			GameCanvas.drawText("" + enemyGuard, 10, 1, G, 16777215, 1052688);
		}
		int ownGuard = getUnitStat(0, 13);
		if (ownGuard > 0)
		{
			int gy = GameCanvas.screenHeight - font.getHeight() - 1;
			drawIcon(G, 5, gy + 5, 35, false, false);
			GameCanvas.drawText("" + ownGuard, 10, gy, G, 16777215, 1052688);
		}
		viewHeight = savedHeight;
	}

	/**
	 * Draws the visible map tiles, objects and armies, then the status bar below viewHeight:
	 * status text, gold, active armies over heroTotal, and cities taken.
	 */
	private void drawMapView(Graphics G, DirectGraphics DG)
	{
		drawTerrainLayer(G, DG, firstCol, firstRow, lastCol, lastRow, viewX, viewY, map);
		drawTileLayer(G, firstCol, firstRow, lastCol, lastRow, viewX, viewY, map);
		String msg;
		drawButton(G, 0, viewHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - viewHeight, null);
		GameCanvas.drawText(statusText, 4, viewHeight + 2, G, 16777184, 1052688);
		int x = 4, y = viewHeight + 2 + font.getHeight() + 1;
		// drawIcon returns the drawn width, which advances x.
		x += drawIcon(G, x + 4, y + 6, 51, false, false) + 4;
		msg = "" + gold;
		GameCanvas.drawText(msg, x, y, G, 15133695, 1052688);
		x += font.stringWidth(msg) + 4;
		x += drawIcon(G, x + 5, y + 6, 52, false, false) + 4;
		int armyCount = 0;
		for (int count = 0; count < armies.length; count++)
		{
			if (!armies[count].disbanded)
			{
				armyCount++;
			}
		}
		GameCanvas.drawText(armyCount + "/" + heroTotal, x, y, G, 15133695, 1052688);
		x = GameCanvas.screenWidth - 40;
		x += drawIcon(G, x + 6, y + 5, 43, false, false) + 4;
		GameCanvas.drawText("" + citiesTaken, x, y, G, 15133695, 1052688);
	}

	/**
	 * City hero list (modes 6 and 7). On confirm with the conditions below met, and after a yes in
	 * the dialog, the chosen hero leaves the city to lead a free army placed on the city tile, 500
	 * gold is paid and troop management opens; a no keeps the panel. Any other confirm, and
	 * cancel, return to the map.
	 */
	private void handleRecruit()
	{
		listIndex = stepIndex(listIndex, currentCity.heroCount);
		if (isCancelled())
		{
			mode = 0;
		}
		else if (isConfirmed())
		{
			Army army = findFreeArmy();
			// A new army needs 500 gold, a free army slot, a hero in the city and an enemy-free city
			// (mode 7).
			if (gold >= 500 && army != null && mode == 7 && currentCity.heroCount > 0)
			{
				int id = currentCity.heroes[listIndex];
				if (showDialog("\u4fe1\u606f", "\u4ee5" + heroNames[id] + "\u4e3a\u4e3b\u5c06\u7ec4\u5efa\u65b0\u7684\u961f\u4f0d?", true, 1, null) == 1)
				{
					currentCity.removeHero(listIndex);
					gold -= 500;
					army.disbanded = false;
					army.tileX = currentCity.tileX;
					army.tileY = currentCity.tileY;
					army.reset(false);
					army.addHero(id, 30);
					currentArmy = army;
					mode = 5;
					listIndex = 0;
					army.prepareMove(false);
					// Marks the city tile with the army id, so getArmyAt finds the new army.
					setTileOwner(army.tileX, army.tileY, army.id);
				}
			}
			else
			{
				mode = 0;
			}
		}
	}

	/**
	 * Troop management in a player city (mode 5). Rows are the army's troops plus a recruit row
	 * when the army has a free slot, the city has heroes and gold is at least 50. Key -4 buys 20
	 * soldiers and key 5 as many as possible, 1 gold each, limited by gold, city soldiers and the
	 * hero's limit (stat 9); key -3 returns a fifth to the city for a refund. Confirm on the
	 * recruit row adds a city hero for 50 gold; on a troop row it offers disbanding.
	 */
	private void handleTroopTransfer()
	{
		int rows = currentArmy.heroCount;
		if (rows < currentArmy.troops.length && currentCity.heroCount > 0 && gold >= 50)
		{
			rows++;
		}
		listIndex = stepIndex(listIndex, rows);
		if (key == -4 || key == 53)
		{
			if (listIndex >= currentArmy.heroCount)
			{
				return;
			}
			int[] troop = currentArmy.troops[listIndex];
			// Types other than 0 need the city to hold resource requiredResource[type] - 1: type 1
			// needs kind 0, type 2 kind 2, type 3 kind 4.
			int resource = requiredResource[getCharStat(troop[0], 4, true)];
			if (gold > 0 && (resource == 0 || currentCity.resourceCount(resource - 1) > 0))
			{
				int amount = key == 53 ? 20000 : 20;
				if (amount > gold)
				{
					amount = gold;
				}
				if (amount > currentCity.soldiers)
				{
					amount = currentCity.soldiers;
				}
				// Example: stat 0 of 40 with item gives a limit of 4000, so a troop at 3990 buying
				// 20 gets 10.
				int limit = getCharStat(troop[0], 9, true);
				if (troop[1] + amount > limit)
				{
					amount = limit - troop[1];
				}
				if (amount > 0)
				{
					troop[1] += amount;
					gold -= amount;
					currentCity.soldiers -= amount;
				}
			}
		}
		else if (key == -3)
		{
			if (listIndex >= currentArmy.heroCount)
			{
				return;
			}
			int[] troop = currentArmy.troops[listIndex];
			// A fifth, at least 1: 23 soldiers return 4, 3 soldiers return 1.
			int amount = troop[1] / 5;
			if (amount < 1)
			{
				amount = 1;
			}
			if (amount > troop[1])
			{
				amount = troop[1];
			}
			if (amount > 0)
			{
				troop[1] -= amount;
				gold += amount;
				currentCity.soldiers += amount;
			}
		}
		else if (isCancelled())
		{
			mode = currentArmy.moves > 0 ? 1 : 0;
			refreshHint();
		}
		else if (isConfirmed())
		{
			if (listIndex >= currentArmy.heroCount)
			{
				if (currentCity.heroCount <= 0)
				{
					return;
				}
				String[] names = new String[currentCity.heroCount];
				for (int count = 0; count < names.length; count++)
				{
					int hero = currentCity.heroes[count];
					names[count] = heroNames[hero] + "(" + unitTypeNames[getCharStat(hero, 4, true)] + ")";
				}
				int choice = showOptionMenu(names, "\u9009\u62e9\u4e00\u4e2a\u57ce\u4e2d\u7684\u82f1\u96c4\u7ec4\u5efa\u65b0\u90e8\u961f", true);
				if (choice >= 0)
				{
					gold -= 50;
					int hero = currentCity.removeHero(choice);
					currentArmy.addHero(hero, 10);
				}
			}
			else if (currentArmy.heroCount > 1
					&& currentCity.heroCount < currentCity.heroes.length
					&& showDialog("\u4fe1\u606f", "\u4f60\u786e\u8ba4\u8981\u89e3\u6563" + heroNames[currentArmy.troops[listIndex][0]]
							+ "\u7684\u90e8\u961f\u5417?", true, 1, null) == 1)
			{
				gold += currentArmy.disband(listIndex, currentCity);
				listIndex = 0;
			}
		}
	}

	/**
	 * Draws the troop table (hero, soldiers, type) with the recruit row as dashes, the city
	 * header, gold and the button for the highlighted row. The row count must match
	 * handleTroopTransfer's, and the soldier column shows arrows only when buying is possible by
	 * the same checks.
	 */
	private void drawRecruitScreen(Graphics G)
	{
		fillBox(G, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16711680);
		int font_h = font.getHeight() + 2;
		String[] strl =
		{
			"\u82f1\u96c4", "\u58eb\u5175", "\u5175\u79cd"
		};
		int rows = currentArmy.heroCount;
		if (rows < currentArmy.troops.length && currentCity.heroCount > 0 && gold >= 50)
		{
			rows++;
		}
		String[][] sll = new String[rows][3];
		for (int count = 0; count < rows; count++)
		{
			if (count < currentArmy.heroCount)
			{
				sll[count][0] = heroNames[currentArmy.troops[count][0]];
				sll[count][1] = "" + currentArmy.troops[count][1];
				sll[count][2] = unitTypeNames[getCharStat(currentArmy.troops[count][0], 4, false)];
			}
			else
			{
				for (int i3 = 0; i3 < 3; i3++)
				{
					sll[count][i3] = "----";
				}
			}
		}
		int arrowColumn = 1;
		if (listIndex < currentArmy.heroCount)
		{
			if (currentCity.soldiers > 0 && gold >= 1)
			{
				int type = getCharStat(currentArmy.troops[listIndex][0], 4, true);
				if (type > 0 && currentCity.resourceCount(requiredResource[type] - 1) <= 0)
				{
					arrowColumn = -1;
				}
			}
			else
			{
				arrowColumn = -1;
			}
		}
		else
		{
			arrowColumn = -1;
		}
		int le = GameCanvas.screenHeight - font_h * 3 - 8;
		drawTable(G, strl, sll, listIndex, arrowColumn, 1, 1, GameCanvas.screenWidth - 2, le);
		int y = drawArmyHeader(G, le, font_h);
		drawIcon(G, 50, y + 5, 51, false, false);
		GameCanvas.drawText("" + gold, 56, y, G, 16777120, 0);
		int x = 2;
		if (listIndex < currentArmy.heroCount)
		{
			if (currentArmy.heroCount > 1 && currentCity.heroCount < currentCity.heroes.length)
			{
				drawButton(G, x, y, 8, font_h + 4, "\u89e3\u6563");
			}
		}
		else if (currentCity.heroCount > 0)
		{
			drawButton(G, x, y, 8, font_h + 4, "\u7ec4\u5efa");
		}
	}

	/**
	 * Draws the city's hero stats for modes 6 and 7 under the city header, and the form-army
	 * button under the conditions handleRecruit checks.
	 */
	private void drawRecruitPanel(Graphics G)
	{
		fillBox(G, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16711680);
		int font_h = font.getHeight() + 2;
		int le = GameCanvas.screenHeight - font_h * 3 - 8;
		int y = drawArmyHeader(G, le, font_h);
		if (currentCity.heroCount <= 0)
		{
			GameCanvas.drawText("\u65e0\u5b88\u5c06", 2, 2, G, 16777120, 1052688);
		}
		else
		{
			String[][] sll = new String[currentCity.heroCount][4];
			for (int count = 0; count < currentCity.heroCount; count++)
			{
				sll[count][0] = heroNames[currentCity.heroes[count]];
				for (int i2 = 0; i2 < 3; i2++)
				{
					sll[count][i2 + 1] = "" + getCharStat(currentCity.heroes[count], i2, true);
				}
			}
			drawTable(G, statHeaders, sll, listIndex, -1, 1, 1, GameCanvas.screenWidth - 2, le);
			if (gold >= 500 && findFreeArmy() != null && mode == 7)
			{
				drawButton(G, 4, y, 8, font_h + 4, "\u7ec4\u961f");
			}
		}
	}

	/**
	 * First disbanded army, reused for a new one; null when all are active.
	 */
	private Army findFreeArmy()
	{
		for (int count = 0; count < armies.length; count++)
		{
			if (armies[count].disbanded)
			{
				return armies[count];
			}
		}
		return null;
	}

	/**
	 * Draws the city summary from top: name and description (with the flag when the player owns
	 * it), soldiers and population, then icons of held resources from right to left. Returns the y
	 * of the last line, where callers place buttons and gold.
	 */
	private int drawArmyHeader(Graphics G, int top, int font_h)
	{
		G.setColor(10526784);
		G.drawLine(1, top, GameCanvas.screenWidth - 1, top);
		int y = top + 2;
		String msg = cityNames[currentCity.index] + ":" + currentCity.describe(1);
		G.setColor(currentCity.owner == 0 ? 16777184 : 9408399);
		if (currentCity.owner == 0)
		{
			drawIcon(G, 5, y + 4, 65, false, false);
			G.drawString(msg, 12, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			G.drawString(msg, 4, y, Graphics.TOP | Graphics.LEFT);
		}
		y += font_h;
		G.drawString("\u58eb\u5175:" + currentCity.soldiers + " \u4eba\u53e3:" + currentCity.population, 4, y, Graphics.TOP | Graphics.LEFT);
		y += font_h;
		int x = GameCanvas.screenWidth - 14;
		for (int count = 0; count < resources.length; count++)
		{
			if (currentCity.resourceCount(count) > 0)
			{
				x -= drawIcon(G, x, y + 8, 8 + count, false, false);
			}
		}
		return y;
	}

	/**
	 * Draws a header row and a scrolling window of rows; it needs at least one row. A column is as
	 * wide as its header or its cell with the most characters, whichever is wider in pixels, plus
	 * 5, and leftover width is shared equally. The selected row is highlighted, and arrows
	 * surround its cell in arrowColumn when that column exists.
	 */
	private void drawTable(Graphics G, String[] strl, String[][] sll, int selectedRow, int arrowColumn, int left, int top, int width, int height)
	{
		int[] columnWidths = new int[strl.length];
		int totalWidth = 0;
		for (int count = 0; count < strl.length; count++)
		{
			int longest = 0;
			// Longest by character count, not pixel width.
			for (int count3 = 1; count3 < sll.length; count3++)
			{
				if (sll[longest][count].length() < sll[count3][count].length())
				{
					longest = count3;
				}
			}
			columnWidths[count] = Math.max(font.stringWidth(sll[longest][count]), font.stringWidth(strl[count])) + 5;
			totalWidth += columnWidths[count];
		}
		if (totalWidth < width)
		{
			int wc = (width - totalWidth) / strl.length;
			for (int j2 = 0; j2 < columnWidths.length; j2++)
			{
				columnWidths[j2] += wc;
			}
		}
		int lineHeight = font.getHeight() + 2;
		// Rows that fit below the header; with num 5 and row 7 selected, rows 3 to 7 show.
		int num = height / lineHeight - 1;
		fillBox(G, left, top, width, lineHeight, 29315, 0);
		for (int count = 0, x = left; count < strl.length; count++)
		{
			GameCanvas.drawText(strl[count], x, top + 1, G, 16777184, 1052688);
			x += columnWidths[count];
		}
		int y = top + lineHeight;
		// scroll so the selected row stays visible
		int topRow = selectedRow - num + 1;
		if (topRow < 0)
		{
			topRow = 0;
		}
		for (int count = topRow; count < topRow + num && count < sll.length; count++)
		{
			if (count == selectedRow)
			{
				fillBox(G, left, y, width, lineHeight, 175, 0);
			}
			int x = left;
			for (int count2 = 0; count2 < sll[count].length; count2++)
			{
				GameCanvas.drawText(sll[count][count2], x, y + 1, G, 14745599, 1052688);
				if (count2 == arrowColumn && count == selectedRow
						&& sll[count][count2].length() > 0)
				{
					int ax = x - 4;
					int ay = y + lineHeight / 2;
					drawIcon(G, ax, ay, 63, false, false);
					drawIcon(G, ax + font.stringWidth(sll[count][count2]) + 7, ay, 64, false, false);
				}
				x += columnWidths[count2];
			}
			y += lineHeight;
		}
	}

	/**
	 * Fills a rectangle and draws a border inside it unless border is 0, so black cannot serve as
	 * a border colour.
	 */
	private void fillBox(Graphics G, int x, int y, int width, int height, int color, int border)
	{
		G.setColor(color);
		G.fillRect(x, y, width, height);
		if (border == 0)
		{
			return;
		}
		G.setColor(border);
		G.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Equipment panel (mode 8). Confirm on a hero without an item opens a menu of the army's items
	 * and equips the choice; on an equipped hero it returns the item to the army when there is
	 * room. Horizontal keys switch between pages 0-2, held in frame.
	 */
	private void handleEquip()
	{
		listIndex = stepIndex(listIndex, currentArmy.heroCount);
		if (isCancelled())
		{
			mode = currentArmy.moves > 0 ? 1 : 0;
		}
		else if (isConfirmed())
		{
			int hero = currentArmy.troops[listIndex][0];
			int item = getCharStat(hero, 5, true);
			if (item < 0)
			{
				if (currentArmy.itemCount > 0)
				{
					String[] names = new String[currentArmy.itemCount];
					for (int i = 0; i < names.length; i++)
					{
						names[i] = itemNames[currentArmy.items[i]];
					}
					int choice = showOptionMenu(names, "\u9009\u62e9\u8981\u88c5\u5907\u7684\u5b9d\u7269", true);
					if (choice >= 0)
					{
						// Stored as item + 1, because 0 means no item.
						setRawCharStat(hero, 5, currentArmy.removeItem(choice) + 1);
					}
				}
			}
			else if (currentArmy.itemCount < currentArmy.items.length)
			{
				setRawCharStat(hero, 5, 0);
				currentArmy.addItem(item);
			}
		}
		else
		{
			// left/right switch between the three info pages
			switch (key)
			{
				case -4:
					if (frame < 2)
					{
						frame++;
					}
					dirty = true;
					break;
				case -3:
					if (frame > 0)
					{
						frame--;
					}
					dirty = true;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Draws one of three pages for the army's heroes: troops (soldiers, type, morale), stats 0-2
	 * with items, and stamina, item and learned skills joined by '/'. frame may still hold an
	 * animation value when the panel opens, hence the clamp to page 0. The button matches the
	 * action handleEquip takes on confirm.
	 */
	private void drawEquipPanel(Graphics G)
	{
		fillBox(G, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 16711680);
		int font_h = font.getHeight() + 2;
		int le = GameCanvas.screenHeight - font_h - 8;
		if (frame > 2)
		{
			frame = 0;
		}
		String[][] strl =
		{
			{
				"\u5c06\u519b", "\u58eb\u5175", "\u5175\u79cd", "\u58eb\u6c14"
			},
			statHeaders,
			{
				"\u82f1\u96c4", "\u4f53\u529b", "\u88c5\u5907", "\u8ba1\u8c0b"
			}
		};
		String[][] sll = new String[currentArmy.heroCount][4];
		for (int cnt = 0; cnt < sll.length; cnt++)
		{
			int picked = currentArmy.troops[cnt][0];
			sll[cnt][0] = heroNames[picked];
			switch (frame)
			{
				case 0:
					sll[cnt][1] = "" + currentArmy.troops[cnt][1];
					sll[cnt][2] = unitTypeNames[getCharStat(picked, 4, true)];
					sll[cnt][3] = "" + currentArmy.troops[cnt][2];
					break;
				case 1:
					for (int count2 = 0; count2 <= 2; count2++)
					{
						sll[cnt][count2 + 1] = "" + getCharStat(picked, count2, true);
					}
					break;
				case 2:
				{
					sll[cnt][1] = "" + getCharStat(picked, 3, true);
					int no2 = getCharStat(picked, 5, true);
					sll[cnt][2] = no2 >= 0 ? itemNames[no2] : "---";
					sll[cnt][3] = "";
					for (int count3 = 0; count3 < skillNames.length; count3++)
					{
						if (getCharStat(picked, count3 + 10, true) != 0)
						{
							if (sll[cnt][3].length() > 0)
							{
								sll[cnt][3] += "/";
							}
							sll[cnt][3] += skillNames[count3];
						}
					}
					break;
				}
				default:
					break;
			}
		}
		drawTable(G, strl[frame], sll, listIndex, -1, 1, 1, GameCanvas.screenWidth - 2, le);
		if (getCharStat(currentArmy.troops[listIndex][0], 5, true) < 0)
		{
			if (currentArmy.itemCount > 0)
			{
				drawButton(G, 4, le, 8, font_h + 4, "\u88c5\u5907");
			}
		}
		else if (currentArmy.itemCount < currentArmy.items.length)
		{
			drawButton(G, 4, le, 8, font_h + 4, "\u5378\u9664");
		}
	}

	/**
	 * Draws the screen of the current mode, then on top either the option menu (title wrapped
	 * across the full width over a shadowed list) or the dialog box, and clears dirty.
	 */
	void paintScreen(Graphics G)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(G);
		switch (mode)
		{
			case 0:
			{
				drawMapView(G, dg);
				int x2 = toScreenX(cursorX), y2 = toScreenY(cursorY);
				if (hintIcon > 0)
				{
					drawIcon(G, x2, y2, hintIcon, true, false);
				}
				drawIcon(G, x2, y2, 39 + blinkFrame % 2, true, false);
				break;
			}
			case 1:
				drawMapView(G, dg);
				currentArmy.drawRoute(G);
				break;
			case 3:
				drawBattleScreen(G, dg);
				break;
			case 5:
				drawRecruitScreen(G);
				break;
			case 6:
			case 7:
				drawRecruitPanel(G);
				break;
			case 8:
				drawEquipPanel(G);
				break;
			default:
				break;
		}
		if (menuOptions != null && menuOptions.length > 0)
		{
			int lHeight = font.getHeight() + 2;
			int j = 1;
			int t2 = dialogWidth;
			dialogWidth = GameCanvas.screenWidth;
			// Borrows the dialog line buffer to wrap the title, then resets lineCount and width,
			// so no dialog appears to be open; processKey would otherwise send keys to the dialog.
			addDialogLine(statusText, 0);
			fillBox(G, 0, 0, GameCanvas.screenWidth, lineCount * lHeight + 2, 0, 16711680);
			for (int count = 0; count < lineCount; count++)
			{
				GameCanvas.drawText(dialogLines[count], 2, j, G, 13303749, 0);
				j += lHeight;
			}
			lineCount = 0;
			dialogWidth = t2;
			int longest = 0;
			for (int count2 = 1; count2 < menuOptions.length; count2++)
			{
				if (menuOptions[longest].length() < menuOptions[count2].length())
				{
					longest = count2;
				}
			}
			int menuWidth = font.stringWidth(menuOptions[longest]) + 20;
			int menuHeight = lHeight * menuOptions.length + 2;
			j += 2;
			int x = (GameCanvas.screenWidth - menuWidth) / 2;
			fillBox(G, x + 4, j + 4, menuWidth, menuHeight, 0, 0);
			fillBox(G, x, j, menuWidth, menuHeight, 3158064, 24823);
			j += 2;
			for (int count3 = 0; count3 < menuOptions.length; count3++)
			{
				if (count3 == menuIndex)
				{
					fillBox(G, x + 1, j - 1, menuWidth - 2, lHeight, 128, 0);
					drawIcon(G, x + 4, j + lHeight / 2, 64, false, false);
				}
				GameCanvas.drawText(menuOptions[count3], x + 12, j, G, 16769279, 1052688);
				j += lHeight;
			}
		}
		else if (lineCount > 0)
		{
			drawDialogBox(G);
		}
		dirty = false;
	}

	/**
	 * Screen centre of a tile column under the view offset; tile 3 with viewX -24 gives 3 * 24 +
	 * 12 - 24 = 60.
	 */
	int toScreenX(int tile)
	{
		return tile * tileSize + (tileSize >> 1) + viewX;
	}

	int toScreenY(int tile)
	{
		return tile * tileSize + (tileSize >> 1) + viewY;
	}

	/**
	 * True while a dialog or menu is open or a mode other than 0 and 1 is active.
	 */
	boolean isBusy()
	{
		if (lineCount <= 0 && menuOptions == null)
		{
			if (mode == 1)
			{
				return false;
			}
			return mode != 0;
		}
		return true;
	}

	/**
	 * Loads a game: counters, map size, cursor, map cells row by row, hero records, then each army
	 * and city, in the order writeState uses. It also resets input state, mode and gameOver, and
	 * loads objImage when needed, ignoring failure.
	 */
	void readState(DataInputStream dis) throws Exception
	{
		try
		{
			if (objImage == null)
			{
				objImage = Image.createImage("/objs.png");
			}
		}
		catch (Exception ex)
		{
		}
		citiesTaken = dis.readInt();
		heroTotal = dis.readInt();
		gold = dis.readInt();
		turn = dis.readInt();
		key = 0;
		keyDelay = 0;
		keyReleased = 0;
		mode = 0;
		gameOver = false;
		int tile_w = dis.readInt();
		int tile_h = dis.readInt();
		// Pixel size used by centerOn to keep the view inside the map.
		mapPixelWidth = tile_w * tileSize;
		mapPixelHeight = tile_h * tileSize;
		cursorX = dis.readInt();
		cursorY = dis.readInt();
		map = new int[tile_h][tile_w];
		for (int count2 = 0; count2 < tile_h; count2++)
		{
			for (int count = 0; count < tile_w; count++)
			{
				map[count2][count] = dis.readInt();
			}
		}
		heroData = new int[dis.readInt()][6];
		for (int count = 0; count < heroData.length; count++)
		{
			for (int count2 = 0; count2 < heroData[count].length; count2++)
			{
				heroData[count][count2] = dis.readInt();
			}
		}
		for (int count = 0; count < armies.length; count++)
		{
			armies[count].load(dis);
		}
		for (int count = 0; count < cities.length; count++)
		{
			cities[count].load(dis);
		}
		// A view that no map gives, so that centerOn computes the tile range of the loaded map.
		viewX = Integer.MIN_VALUE;
		centerOn(cursorX, cursorY);
		refreshHint();
	}

	/**
	 * Saves in readState's order; the map size is taken from map itself.
	 */
	void writeState(DataOutputStream dos) throws Exception
	{
		dos.writeInt(citiesTaken);
		dos.writeInt(heroTotal);
		dos.writeInt(gold);
		dos.writeInt(turn);
		int a_w = map[0].length, a_h = map.length;
		dos.writeInt(a_w);
		dos.writeInt(a_h);
		dos.writeInt(cursorX);
		dos.writeInt(cursorY);
		for (int count2 = 0; count2 < a_h; count2++)
		{
			for (int count = 0; count < a_w; count++)
			{
				dos.writeInt(map[count2][count]);
			}
		}
		dos.writeInt(heroData.length);
		for (int count = 0; count < heroData.length; count++)
		{
			for (int count2 = 0; count2 < heroData[count].length; count2++)
			{
				dos.writeInt(heroData[count][count2]);
			}
		}
		for (int count = 0; count < armies.length; count++)
		{
			armies[count].save(dos);
		}
		for (int count = 0; count < cities.length; count++)
		{
			cities[count].save(dos);
		}
	}

	/**
	 * Scrolls so tile x0, y0 is centred, clamped so the view does not pass the map edges, and
	 * recomputes the visible tile range only when the offset changed; returns whether it changed.
	 * Example: width 176 and 30 columns (720 px), tile 29 gives viewX = 88 - 708 = -620, clamped
	 * to 176 - 720 = -544, so columns 22 to 30 show.
	 */
	boolean centerOn(int x0, int y0)
	{
		int x = x0 * tileSize + (tileSize >> 1);
		int y = y0 * tileSize + (tileSize >> 1);
		int tx = viewX, ty = viewY;
		viewX = (GameCanvas.screenWidth >> 1) - x;
		if (viewX > 0)
		{
			viewX = 0;
		}
		if (GameCanvas.screenWidth - viewX > mapPixelWidth)
		{
			viewX = GameCanvas.screenWidth - mapPixelWidth;
		}
		viewY = (viewHeight >> 1) - y;
		if (viewY > 0)
		{
			viewY = 0;
		}
		if (viewHeight - viewY > mapPixelHeight)
		{
			viewY = viewHeight - mapPixelHeight;
		}
		if (tx == viewX && ty == viewY)
		{
			return false;
		}
		// visible tile range
		firstCol = -viewX / tileSize;
		lastCol = (GameCanvas.screenWidth - viewX + tileSize - 1) / tileSize;
		if (lastCol > map[0].length)
		{
			lastCol = map[0].length;
		}
		firstRow = -viewY / tileSize;
		lastRow = (viewHeight - viewY + tileSize - 1) / tileSize;
		if (lastRow > map.length)
		{
			lastRow = map.length;
		}
		return true;
	}

	/**
	 * Draws object sprites (object id - 1) centred on each visible tile, plus the army standing
	 * there, row by row from the top, so lower sprites overlap upper ones. City tiles the player
	 * owns also get a flag at the sprite's top.
	 */
	private void drawTileLayer(Graphics G, int sx, int sy, int ex, int ey, int offx, int offy, int[][] grid)
	{
		int y2 = offy + sy * tileSize + (tileSize >> 1);
		int startX = offx + sx * tileSize + (tileSize >> 1);
		for (int row = sy; row < ey; row++)
		{
			int x2 = startX;
			for (int col = sx; col < ex; col++)
			{
				int tid = (grid[row][col] >> 8) & 0xff;
				if (tid > 0)
				{
					drawIcon(G, x2, y2, tid - 1, true, false);
					// flag over cities the player owns
					if (tid >= 18 && tid <= 21)
					{
						int cityIndex = (grid[row][col] >> 16) & 0xff;
						if (cities[cityIndex].owner == 0)
						{
							drawIcon(G, x2, getSpriteTop(y2, tid - 1), 65, true, false);
						}
					}
				}
				// getArmyId gives 0 on treasure and guard tiles, whose top byte holds value
				// overflow.
				int armyIndex = getArmyId(col, row);
				if (armyIndex > 0 && armyIndex <= armies.length)
				{
					armies[armyIndex - 1].draw(G, x2, y2);
				}
				x2 += tileSize;
			}
			y2 += tileSize;
		}
		G.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Draws terrain from the low byte of each cell for rows sy..ey-1 and columns sx..ex-1 at
	 * offset offx, offy; both the map and the battle screen use it.
	 */
	private void drawTerrainLayer(Graphics G, DirectGraphics DG, int sx, int sy, int ex, int ey, int offx, int offy, int[][] grid)
	{
		int y2 = offy + sy * tileSize;
		int width = mapImage.getWidth();
		for (int row = sy; row < ey; row++)
		{
			int x2 = offx + sx * tileSize;
			for (int col = sx; col < ex; col++)
			{
				int tid = grid[row][col] & 0xff;
				if (tid < tileDefs.length && tid >= 0)
				{
					drawTile(x2, y2, tid, G, DG, viewHeight, width);
				}
				x2 += tileSize;
			}
			y2 += tileSize;
		}
		G.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Draws one terrain tile from the strip mapImage, clipped to the tile and cut at bottom; tiles
	 * starting at or below bottom are skipped. Rotated tiles go through DirectGraphics, and the
	 * offsets place the rotated strip so that column indexX lands inside the clip.
	 */
	private void drawTile(int x2, int y2, int tileId, Graphics G, DirectGraphics DG, int bottom, int imageWidth)
	{
		if (y2 >= bottom)
		{
			return;
		}
		if (y2 + tileSize < bottom)
		{
			G.setClip(x2, y2, tileSize, tileSize);
		}
		else
		{
			G.setClip(x2, y2, tileSize, bottom - y2);
		}
		int indexX = tileDefs[tileId][0];
		// the second column is the rotation in degrees
		switch (tileDefs[tileId][1])
		{
			case 0:
				G.drawImage(mapImage, x2 - indexX * tileSize, y2, Graphics.TOP | Graphics.LEFT);
				break;
			case 90:
				DG.drawImage(mapImage, x2, y2 - imageWidth + (indexX + 1) * tileSize, Graphics.TOP | Graphics.LEFT, 90);
				break;
			case 180:
				DG.drawImage(mapImage, x2 - imageWidth + (indexX + 1) * tileSize, y2, Graphics.TOP | Graphics.LEFT, 180);
				break;
			case 270:
				DG.drawImage(mapImage, x2, y2 - indexX * tileSize, Graphics.TOP | Graphics.LEFT, 270);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws a bevelled button; when the label is wider than width, width grows by the label's
	 * width, so callers pass a small width as padding. A null label gives a plain panel, as used
	 * for the status bar.
	 */
	private void drawButton(Graphics G, int x, int y, int width, int height, String label)
	{
		int labelWidth = 0;
		if (label != null)
		{
			labelWidth = font.stringWidth(label);
			if (width < labelWidth)
			{
				width += labelWidth;
			}
		}
		G.setColor(1583194);
		G.fillRect(x, y, width, height);
		G.setColor(6583200);
		G.drawLine(x + 1, y, x + width - 2, y);
		G.drawLine(x, y + 1, x, y + height - 2);
		G.setColor(1121081);
		G.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
		G.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
		if (label == null)
		{
			return;
		}
		GameCanvas.drawText(label, x + (width - labelWidth) / 2, y + (height - font.getHeight()) / 2, G, 16777184, 1052688);
	}

	/**
	 * Top edge of sprite kind drawn at y, using the anchor y when given, else half the height.
	 */
	private int getSpriteTop(int y, int kind)
	{
		int[] sz = sprites[kind];
		return y - (sz.length > 5 ? sz[5] : sz[3] >> 1);
	}

	/**
	 * Draws sprite kind anchored at x, y, clipped to the screen width and vertically to the map
	 * area (isMap) or the whole screen. Returns the sprite width when anything is drawn and 0 when
	 * the sprite is fully outside or kind is unknown; callers use it to lay out rows of icons.
	 */
	int drawIcon(Graphics G, int x, int y, int kind, boolean isMap, boolean flip)
	{
		if (kind < 0 || kind >= sprites.length)
		{
			return 0;
		}
		int yMin = isMap ? viewTop : 0;
		int yMax = isMap ? viewHeight : GameCanvas.screenHeight;
		// sprite entries: x, y, width, height and optional anchor x, y
		int[] sz = sprites[kind];
		int anchorX = sz.length > 4 ? sz[4] : sz[2] >> 1;
		int top = y - (sz.length > 5 ? sz[5] : sz[3] >> 1);
		int left = x - anchorX;
		// Width and height shrink so the clip stops at the right edge and at yMax.
		int w = left + sz[2] > GameCanvas.screenWidth ? GameCanvas.screenWidth - left : sz[2];
		int h = top + sz[3] > yMax ? yMax - top : sz[3];
		int imgW = objImage.getWidth();
		if (left < GameCanvas.screenWidth && top < yMax && left + w > 0 && top + h > yMin)
		{
			if (top >= yMin)
			{
				G.setClip(left, top, w, h);
			}
			else
			{
				G.setClip(left, yMin, w, h + (top - yMin));
			}
			if (!flip)
			{
				// The whole sheet is drawn shifted by the source corner, and the clip leaves only
				// the sprite visible.
				G.drawImage(objImage, left - sz[0], top - sz[1], Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// A mirrored sheet is flipped horizontally, so the source x is measured from the
				// right edge.
				DirectUtils.getDirectGraphics(G).drawImage(objImage, left - (imgW - sz[0] - sz[2]), top - sz[1],
						Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			}
			G.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return sz[2];
		}
		return 0;
	}

	/**
	 * Stores the army id in the top byte; 0 removes the army from the tile.
	 */
	void setTileOwner(int x2, int y2, int owner)
	{
		map[y2][x2] &= 0xffffff;
		map[y2][x2] |= (owner << 24);
	}

	/**
	 * Army id from the top byte, or 0 on treasure and guard tiles, where that byte carries the
	 * value.
	 */
	private int getArmyId(int x2, int y2)
	{
		int object = map[y2][x2] >> 8 & 0xff;
		if (object >= 23 && object <= 32)
		{
			return 0;
		}
		return map[y2][x2] >> 24;
	}

	private Army getArmyAt(int x2, int y2)
	{
		int index = getArmyId(x2, y2);
		if (index > 0 && index <= armies.length)
		{
			return armies[index - 1];
		}
		return null;
	}

	/**
	 * Object ids 18-21 are cities; their value byte indexes cities.
	 */
	private City getCityAt(int x2, int y2)
	{
		int id = map[y2][x2] >> 8 & 0xff;
		if (id >= 18 && id <= 21)
		{
			id = map[y2][x2] >> 16 & 0xff;
			if (id >= 0 && id < cities.length)
			{
				return cities[id];
			}
			return null;
		}
		return null;
	}

	/**
	 * Maps obstacle object ids to an index into obstacleNames, -1 for other tiles.
	 */
	private int getObstacleIndex(int x2, int y2)
	{
		switch (map[y2][x2] >> 8 & 0xff)
		{
			case 1:
			case 2:
				return 0;
			case 3:
			case 4:
			case 5:
				return 1;
			case 6:
			case 7:
			case 8:
				return 2;
			default:
				return -1;
		}
	}

	private int isWell(int x2, int y2)
	{
		return (map[y2][x2] >> 8 & 0xff) == 17 ? 0 : -1;
	}

	/**
	 * Object ids 23-28 map to an index into treasureNames.
	 */
	private int getTreasureIndex(int x2, int y2)
	{
		int object = map[y2][x2] >> 8 & 0xff;
		if (object >= 23 && object <= 28)
		{
			return object - 23;
		}
		return -1;
	}

	/**
	 * Object ids 29-32 map to the guards' unit type.
	 */
	private int getGuardIndex(int x2, int y2)
	{
		int object = map[y2][x2] >> 8 & 0xff;
		if (object >= 29 && object <= 32)
		{
			return object - 29;
		}
		return -1;
	}

	private int getRoadSignIndex(int x2, int y2)
	{
		return (map[y2][x2] >> 8 & 0xff) == 33 ? 0 : -1;
	}

	private boolean isOutOfBounds(int x2, int y2)
	{
		if (y2 < 0 || y2 >= map.length)
		{
			return true;
		}
		if (x2 < 0 || x2 >= map[y2].length)
		{
			return true;
		}
		return false;
	}

	/**
	 * Replaces everything from bit 16 up with value, which also clears any army id on the tile.
	 */
	private void setTileValue(int x2, int y2, int value)
	{
		// The value is stored from bit 16 up. Values above 255 spill into the top byte, which
		// getArmyId ignores for these tiles.
		map[y2][x2] &= 0xffff;
		map[y2][x2] |= (value << 16);
	}

	/**
	 * Replaces the object and value bytes (bits 8-23) and keeps terrain and army id; object 0
	 * removes the object.
	 */
	private void setTileObject(int x2, int y2, int object)
	{
		map[y2][x2] &= ~0xffff00;
		map[y2][x2] |= (object << 8);
	}

	/**
	 * The arithmetic shift returns everything from bit 16 up, so guard counts above 255 come back
	 * whole.
	 */
	private int getTileValue(int x2, int y2)
	{
		return map[y2][x2] >> 16;
	}

	/**
	 * Object ids 9-16 map to a resource kind 0-7.
	 */
	private int getResourceIndex(int x2, int y2)
	{
		int object = map[y2][x2] >> 8 & 0xff;
		if (object >= 9 && object <= 16)
		{
			return object - 9;
		}
		return -1;
	}

	/**
	 * List navigation: -2 moves forward and -1 back, wrapping at both ends, so index 2 of 3 moved
	 * forward gives 0; sets dirty when it moves.
	 */
	private int stepIndex(int index, int ranges)
	{
		switch (key)
		{
			case -2:
				if (index + 1 < ranges)
				{
					index++;
				}
				else
				{
					index = 0;
				}
				dirty = true;
				break;
			case -1:
				if (index > 0)
				{
					index--;
				}
				else
				{
					index = ranges - 1;
				}
				dirty = true;
				break;
			default:
				break;
		}
		return index;
	}

	/**
	 * Same wrap for the horizontal keys, -4 forward and -3 back.
	 */
	private int stepIndexCursor(int index, int ranges)
	{
		switch (key)
		{
			case -4:
				if (index + 1 < ranges)
				{
					index++;
				}
				else
				{
					index = 0;
				}
				dirty = true;
				break;
			case -3:
				if (index > 0)
				{
					index--;
				}
				else
				{
					index = ranges - 1;
				}
				dirty = true;
				break;
			default:
				break;
		}
		return index;
	}

	/**
	 * Codes -10, -6 and -5 confirm; the key is consumed, so it acts once.
	 */
	private boolean isConfirmed()
	{
		switch (key)
		{
			case -10:
			case -6:
			case -5:
				key = 0;
				return true;
			default:
				return false;
		}
	}

	/**
	 * -7 cancels (and on the map acts on the hinted tile); unlike isConfirmed it does not consume
	 * the key.
	 */
	private boolean isCancelled()
	{
		return key == -7;
	}

	/**
	 * Records a new key. keyDelay -1 marks a press from no key, so processKey acts at once and
	 * then sets the repeat delay; repeated calls with the same key change nothing.
	 */
	void pressKey(int newKey)
	{
		if (key != newKey)
		{
			if (key == 0)
			{
				keyDelay = -1;
			}
			key = newKey;
			keyReleased = 0;
		}
	}

	/**
	 * Flags the release; processKey clears the key after handling it, so a press and release
	 * between ticks is still seen once.
	 */
	void releaseKey()
	{
		if (key != 0)
		{
			keyReleased = 1;
		}
	}

	/**
	 * Keys while a dialog is open: -7, -6 and -5 close it and return 2 for -7 with buttons, else
	 * 1; list keys scroll one line within the lines that fit. Example: font height 12, no buttons,
	 * three lines give dialogHeight 32 + 42 = 74 and (74 - 22) / 14 = 3 visible lines, so no
	 * scrolling.
	 */
	private int handleDialogKey()
	{
		int lHeight = font.getHeight() + 2;
		int EA = (dialogHeight - (dialogButtons == 0 ? lHeight + 8 : lHeight * 2)) / lHeight;
		switch (key)
		{
			case -7:
			case -6:
			case -5:
			{
				lineCount = 0;
				dirty = true;
				int rflag = key == -7 ? 2 : 1;
				key = 0;
				if (dialogButtons == 0)
				{
					return 1;
				}
				return rflag;
			}
			case -2:
				if (scrollLine + EA < lineCount)
				{
					scrollLine++;
					dirty = true;
				}
				break;
			case -1:
				if (scrollLine > 0)
				{
					scrollLine--;
					dirty = true;
				}
				break;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Draws the dialog centred in the map area: shadow, gradient title, body lines from scrollLine
	 * until the box is full, scroll arrows when the lines exceed what fits, and either a close
	 * marker or two buttons labelled by dialogButtons.
	 */
	void drawDialogBox(Graphics G)
	{
		int lHeight = font.getHeight() + 2;
		int y22 = (viewHeight - dialogHeight) >> 1;
		int lTemp = lHeight + 2;
		int t2 = (GameCanvas.screenWidth - dialogWidth) >> 1;
		GameCanvas.fillPanel(G, t2 + 2, y22 + 3, dialogWidth, dialogHeight, 2130706432, 0);
		// title bar gradient
		for (int j = 0, y = y22; j < titleGradient.length; j++)
		{
			G.setColor(titleGradient[j]);
			G.fillRect(t2, y, dialogWidth, lTemp);
			y++;
			// Each gradient row starts 1 px lower and is 2 px shorter, stacking into bands.
			lTemp -= 2;
			if (lTemp <= 0)
			{
				break;
			}
		}
		GameCanvas.drawText(dialogTitle, t2 + 4, y22 + 2, G, 0, 16777215);
		int y2 = y22 + (lHeight + 2);
		fillBox(G, t2, y2, dialogWidth, dialogHeight - lHeight - 2, 16644325, 1052688);
		y2 += 2;
		int EA2 = dialogButtons == 0 ? lHeight : lHeight * 2;
		int EA = (dialogHeight - (dialogButtons == 0 ? lHeight + 8 : lHeight * 2)) / lHeight;
		for (int count2 = scrollLine; count2 < lineCount; count2++)
		{
			GameCanvas.drawText(dialogLines[count2], t2 + 4, y2, G, lineColors[count2], 0);
			y2 += lHeight;
			if (y2 + EA2 > dialogHeight + y22 - 6)
			{
				break;
			}
		}
		int by = y22 + dialogHeight - 2;
		int cx = t2 + (dialogWidth >> 1);
		// Sprite 36 at the top, 37 when both directions can scroll, 38 at the bottom.
		if (EA < lineCount)
		{
			int tax = 36;
			if (scrollLine > 0)
			{
				tax = scrollLine + EA < lineCount ? 37 : 38;
			}
			drawIcon(G, cx, by, tax, false, false);
		}
		if (dialogButtons == 0)
		{
			drawIcon(G, t2 + dialogWidth - 2, by, 35, false, false);
		}
		else
		{
			int cotOpt = font.stringWidth(okLabels[0]) + 6;
			int x2 = t2 + 6;
			int y23 = y22 + dialogHeight - lHeight - 6;
			drawButton(G, x2, y23, cotOpt, lHeight + 2, okLabels[dialogButtons - 1]);
			drawButton(G, t2 + dialogWidth - 6 - cotOpt, y23, cotOpt, lHeight + 2, cancelLabels[dialogButtons - 1]);
		}
	}

	/**
	 * Terrain class of a cell from tileDefs; object 22 overrides it to class 0.
	 */
	private int getTerrainIndex(int mx, int my)
	{
		if (((map[my][mx] >> 8) & 0xff) == 22)
		{
			return 0;
		}
		int tile = map[my][mx] & 0xff;
		return tileDefs[tile][2];
	}

	/**
	 * A tile can be entered when it is inside the map, holds no army, obstacle or resource and has
	 * a terrain class below 2. Cities, treasures, guards, wells and signs are not excluded here,
	 * so handleMapEvent can react to them.
	 */
	boolean isPassable(int x2, int y2)
	{
		if (isOutOfBounds(x2, y2))
		{
			return false;
		}
		// Tiles holding an army block movement; treasure and guard tiles are excluded by
		// getArmyId.
		if (getArmyId(x2, y2) > 0)
		{
			return false;
		}
		if (getObstacleIndex(x2, y2) >= 0)
		{
			return false;
		}
		if (getResourceIndex(x2, y2) >= 0)
		{
			return false;
		}
		if (getTerrainIndex(x2, y2) >= 2)
		{
			return false;
		}
		return true;
	}

	/**
	 * Sums resource kind over player cities (owner 0).
	 */
	private int countOwnedResource(int resource)
	{
		int counter = 0;
		for (int count = 0; count < cities.length; count++)
		{
			if (cities[count].owner == 0)
			{
				counter += cities[count].resourceCount(resource);
			}
		}
		return counter;
	}

	/**
	 * Every fourth tick advances blinkFrame through 0..6 and requests a redraw; the cursor sprite
	 * alternates on its parity.
	 */
	private void advanceAnimation()
	{
		if (frame < 3)
		{
			frame++;
		}
		else
		{
			frame = 0;
			dirty = true;
			if (blinkFrame < 6)
			{
				blinkFrame++;
			}
			else
			{
				blinkFrame = 0;
			}
		}
	}
}
