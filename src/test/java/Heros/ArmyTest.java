/*
 * JUnit tests that drive Army and City by feeding keys to a fresh game through Play. They check
 * tiles, troop rows, gold, city stocks and saved bytes against numbers that follow from the
 * starting data. Some tests set fields or call Army methods directly to reach a case: a blocked
 * tile, a full item list or a given amount of experience.
 */
package Heros;

import static Heros.Play.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Armies and cities as the game drives them, on the shipped initial game: army 1 stands at
 * (10, 8) beside the player's city 5 at (9, 8), with a well, a road sign and treasures around it.
 */
public class ArmyTest
{
	@Test
	public void armyStepsUntilItsMovesAreSpent() throws Exception
	{
		Play p = new Play().press(FIRE, RSOFT);
		assertEquals(1, p.field("mode"));
		// The army makes two steps, right and then up, and spends two of its four moves. The owner
		// id sits in the top byte of each map value, and settle clears it on the tile that was
		// left.
		p.press(RIGHT, FIRE, UP);
		Army army = p.army(1);
		assertEquals(11, army.tileX);
		assertEquals(7, army.tileY);
		assertEquals(2, army.moves);
		assertEquals(1, p.map()[7][11] >>> 24);
		assertEquals(0, p.map()[8][10] >>> 24);
		// Key code 53 is the 5 key; here it opens mode 8, the army panel.
		p.press(53);
		assertEquals(8, p.field("mode"));
		p.press(RSOFT, UP, LEFT, RSOFT);
		// Spending the last moves brings up a dialog, but the turn counter stays 0, so running out
		// of moves does not end the turn.
		assertEquals(0, army.moves);
		assertEquals("\u63d0\u793a", Play.get(p.battle, "dialogTitle"));
		assertEquals(0, p.field("turn"));
	}

	@Test
	public void blockedTilesStopTheArmy() throws Exception
	{
		Play p = new Play().press(FIRE);
		Army army = p.army(1);
		assertTrue(army.step(0));
		// Only tileX and tileY are rewritten, so the owner mark stays at (10, 8). Each step only
		// tests the neighbour it aims at, and the last case steps up off the map from (0, 0).
		army.tileX = 12;
		army.tileY = 7;
		assertFalse(army.step(2));
		army.tileX = 9;
		army.tileY = 6;
		assertFalse(army.step(1));
		army.tileX = 8;
		army.tileY = 8;
		assertFalse(army.step(1));
		army.tileX = 11;
		assertFalse(army.step(0));
		army.tileX = 0;
		army.tileY = 0;
		assertFalse(army.step(3));
	}

	@Test
	public void mapObjectsAreTaken() throws Exception
	{
		Play p = new Play().press(FIRE);
		// Stat 3 of hero 0 is lowered first so the object taken next shows its effect by restoring
		// it to 80.
		p.battle.setRawCharStat(0, 3, 5);
		p.press(RSOFT, RIGHT, FIRE);
		assertEquals(80, p.battle.getCharStat(0, 3, false));
		p.press(RIGHT);
		assertEquals("\u8def\u724c\u544a\u793a", Play.get(p.battle, "dialogTitle"));
		p.press(LEFT, FIRE, DOWN, FIRE, FIRE);
		Army army = p.army(1);
		// The treasure joins the army's items, and bits 8..23 of its tile, the object part, are
		// cleared.
		assertEquals(1, army.itemCount);
		assertEquals(2, army.items[0]);
		assertEquals(0, p.map()[9][11] >> 8 & 0xffff);
		p.press(RSOFT, LEFT, FIRE);
		// The check uses >= because the test does not pin the exact amount of gold this treasure
		// gives.
		assertTrue(p.field("gold") >= 620);
		assertEquals(0, p.map()[9][10] >> 8 & 0xffff);
	}

	@Test
	public void cityScreenBuysReleasesFormsAndDisbands() throws Exception
	{
		Play p = new Play().press(FIRE, RSOFT, LEFT);
		assertEquals(5, p.field("mode"));
		Army army = p.army(1);
		City city = p.city(5);
		// RIGHT moves 20 city soldiers into troop 0 at 1 gold each. The troop reaches 170 and gold
		// goes from the starting 600 to 580, while the city keeps 280.
		p.press(RIGHT);
		assertEquals(170, army.troops[0][1]);
		assertEquals(580, p.field("gold"));
		assertEquals(280, city.soldiers);
		// Key 53 takes everything the city has left: 170 + 280 = 450 soldiers, and 580 - 280 = 300
		// gold.
		p.press(53);
		assertEquals(450, army.troops[0][1]);
		assertEquals(300, p.field("gold"));
		assertEquals(0, city.soldiers);
		// LEFT returns 90 soldiers to the city and refunds 90 gold: 450 - 90 = 360 and 300 + 90 =
		// 390.
		p.press(LEFT);
		assertEquals(360, army.troops[0][1]);
		assertEquals(390, p.field("gold"));
		assertEquals(90, city.soldiers);
		// Hero 3 leaves the city to lead a second troop of 10 soldiers, and gold drops by 50, from
		// 390 to 340.
		p.press(DOWN, FIRE, FIRE);
		assertEquals(2, army.heroCount);
		assertEquals(3, army.troops[1][0]);
		assertEquals(10, army.troops[1][1]);
		assertEquals(340, p.field("gold"));
		assertEquals(0, city.heroCount);
		// Disbanding troop 1 goes through Army.disband. Hero 3 goes back to the city, the 10
		// soldiers join its 90, and the refund of 10 brings gold to 350.
		p.press(FIRE, FIRE);
		assertEquals(1, army.heroCount);
		assertEquals(350, p.field("gold"));
		assertEquals(100, city.soldiers);
		assertEquals(3, city.heroes[0]);
	}

	@Test
	public void cavalryNeedsHorses() throws Exception
	{
		Play p = new Play().press(FIRE, RSOFT, LEFT, RSOFT, LEFT, LEFT, FIRE, FIRE);
		assertEquals(5, p.field("mode"));
		// With stat 4 of hero 0 at 1, RIGHT leaves the troop at 150; once the stat is cleared to
		// 0, the same key adds 20.
		p.battle.setRawCharStat(0, 4, 1);
		p.press(RIGHT);
		assertEquals(150, p.army(1).troops[0][1]);
		p.battle.setRawCharStat(0, 4, 0);
		p.press(RIGHT);
		assertEquals(170, p.army(1).troops[0][1]);
	}

	@Test
	public void cityHeroFormsANewArmy() throws Exception
	{
		Play p = new Play().press(FIRE, LEFT, RSOFT);
		assertEquals(7, p.field("mode"));
		// Forming the army takes 500 of the starting 600 gold. Army 2 appears on the city tile (9,
		// 8) with hero 3 and 30 soldiers.
		p.press(FIRE, FIRE);
		Army army = p.army(2);
		assertFalse(army.disbanded);
		assertEquals(1, army.heroCount);
		assertEquals(3, army.troops[0][0]);
		assertEquals(30, army.troops[0][1]);
		assertEquals(100, p.field("gold"));
		assertEquals(0, p.city(5).heroCount);
		assertEquals(2, p.map()[8][9] >>> 24);
		assertEquals(5, p.field("mode"));
		p.press(RSOFT, LEFT);
		// A newly formed army can move right away, because reset gives it 4 moves.
		assertEquals(8, army.tileX);
		p.army(1).moves = 0;
		p.press(FIRE, UP, 50);
		assertEquals(0, p.field("lineCount"));
		assertEquals(8, p.field("cursorY"));
		Play q = new Play().press(FIRE);
		q.city(5).heroCount = 0;
		// With no hero left in the city, the same keys leave army 2 disbanded and return the game
		// to mode 0.
		q.press(LEFT, RSOFT, UP, FIRE);
		assertTrue(q.army(2).disbanded);
		assertEquals(0, q.field("mode"));
	}

	@Test
	public void armyPanelEquipsItems() throws Exception
	{
		Play p = new Play().press(FIRE);
		Army army = p.army(1);
		// The item is put straight into the list so the panel opened next has something to equip.
		army.addItem(3);
		p.press(RSOFT, 53, RIGHT);
		assertEquals(8, p.field("mode"));
		assertEquals(1, p.field("frame"));
		p.press(FIRE, FIRE);
		assertEquals(3, p.battle.getCharStat(0, 5, false));
		assertEquals(66, p.battle.getCharStat(0, 0, true));
		assertEquals(0, army.itemCount);
		for (int i = 0; i < army.items.length; i++)
		{
			assertTrue(army.addItem(i));
		}
		// items holds five entries, so the sixth add is refused.
		assertFalse(army.addItem(9));
		// With all five slots full, FIRE cannot put the equipped item back, so stat 5 keeps 3.
		p.press(FIRE);
		assertEquals(3, p.battle.getCharStat(0, 5, false));
		army.removeItem(0);
		// Once a slot is free, FIRE unequips: stat 5 becomes -1 and item 3 is appended as the last
		// item.
		p.press(FIRE);
		assertEquals(-1, p.battle.getCharStat(0, 5, false));
		assertEquals(army.items.length, army.itemCount);
		assertEquals(3, army.items[army.itemCount - 1]);
	}

	@Test
	public void experienceRaisesHeroes() throws Exception
	{
		Play p = new Play().press(FIRE);
		Battle b = p.battle;
		int learned = 0;
		for (int s = 0; s < 8; s++)
		{
			learned += b.getCharStat(0, 10 + s, false);
		}
		// Trace of 250 points: reaching level 1 costs 100, leaving 150, which is short of the 200
		// that level 2 needs. So the hero gets one level, +2 to stats 0..2 and exactly one new
		// skill.
		p.army(1).addExperience(250);
		assertEquals(1, b.getCharStat(0, 8, false));
		assertEquals(62, b.getCharStat(0, 0, false));
		assertEquals(82, b.getCharStat(0, 1, false));
		assertEquals(62, b.getCharStat(0, 2, false));
		int now = 0;
		for (int s = 0; s < 8; s++)
		{
			now += b.getCharStat(0, 10 + s, false);
		}
		assertEquals(learned + 1, now);
		// The remaining 150 plus 50 makes 200, exactly the cost of level 2.
		p.army(1).addExperience(50);
		assertEquals(2, b.getCharStat(0, 8, false));
	}

	@Test
	public void savedGameLoadsTheSameState() throws Exception
	{
		// The state carries a second troop and an item, so loading and saving again exercises the
		// variable-length parts of the format.
		Play p = new Play().press(FIRE, RSOFT, LEFT, DOWN, FIRE, FIRE);
		p.army(1).addItem(4);
		byte[] state = p.save();
		Play q = new Play();
		q.load(state);
		// Identical bytes show that load reads back every field save writes, in the same order.
		assertTrue(Arrays.equals(state, q.save()));
		assertEquals(2, q.army(1).heroCount);
		assertEquals(4, q.army(1).items[0]);
	}
}
