/*
 * JUnit tests that play the starting game through Play. They cover the cursor's status line,
 * fights with map guards, lost and fled battles, sieges, recruits after a capture, turn ends, and
 * winning and losing. Most cases are reached with key sequences. A few set Battle fields, call the
 * private calcDamage or patch saved bytes through reflection.
 */
package Heros;

import static Heros.Play.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The map, battles, cities, turns and the end of the game, played on the shipped initial game:
 * the army of Battle.heroNames[0] stands at (10, 8) beside the player's city 5 at (9, 8).
 */
public class MapTest
{
	@Test
	public void cursorBrowsesTheMap() throws Exception
	{
		Play p = new Play().press(FIRE);
		// The status line for the army's tile begins with its hero's name.
		assertTrue(p.status().startsWith(Battle.heroNames[0] + "(\u673a\u52a84"));
		int viewX = p.field("viewX");
		p.press(RIGHT);
		assertEquals("\u9b54\u6cd5\u4e95(12,9)", p.status());
		// Moving the cursor right lowers viewX by 24.
		assertEquals(viewX - 24, p.field("viewX"));
		p.press(LEFT, UP);
		assertEquals("\u6b65\u5175(8)", p.status());
		p.press(LEFT);
		assertEquals(Battle.obstacleNames[0] + "(10,8)", p.status());
		p.press(DOWN, DOWN);
		assertEquals("\u94c1-" + Battle.cityNames[5] + "(10,10)", p.status());
		p.press(RSOFT);
		assertEquals("\u7279\u4ea7", Play.get(p.battle, "dialogTitle"));
		p.press(FIRE, UP);
		assertEquals(Battle.cityNames[5] + "(\u6211\u65b9:" + Battle.heroNames[3] + ")", p.status());
		// Digit keys jump the cursor: 51 (the 3 key) goes to city 6, 49 (1) sets x to 9, and 50
		// (2) goes back to the army at (10, 8).
		p.press(51);
		assertEquals(Battle.cityNames[6], p.status().substring(0, 2));
		p.press(49);
		assertEquals(9, p.field("cursorX"));
		p.press(50);
		assertEquals(10, p.field("cursorX"));
		assertEquals(8, p.field("cursorY"));
	}

	@Test
	public void guardsAreBeatenForExperience() throws Exception
	{
		// Beating the guards north of the army moves it onto (10, 7) for one move. The object part
		// of that tile becomes 0, and the old tile loses its owner mark.
		Play p = new Play().press(FIRE, RSOFT, UP, FIRE, FIRE);
		Army army = p.army(1);
		assertEquals(7, army.tileY);
		assertEquals(3, army.moves);
		assertEquals(1, p.map()[7][10] >>> 24);
		assertEquals(0, p.map()[7][10] >> 8 & 0xffff);
		assertEquals(0, p.map()[8][10] >>> 24);
		// The win leaves troop 0 with morale 90 and 8 experience.
		assertEquals(90, army.troops[0][2]);
		assertEquals(8, army.troops[0][4]);
	}

	@Test
	public void fleeingCostsMorale() throws Exception
	{
		Play p = new Play();
		// With RSOFT as battleKey, every battle choice is answered with that key. The army stays
		// at (10, 8) with morale 60.
		p.battleKey = RSOFT;
		p.press(FIRE, RSOFT, UP, FIRE, FIRE, FIRE);
		Army army = p.army(1);
		assertEquals(8, army.tileY);
		assertEquals(60, army.troops[0][2]);
		// The guards stay: bits 8..15 of the tile read 29, bits 16..23 read 8, and the top byte is
		// 0.
		assertEquals(29 | 8 << 8, p.map()[7][10] >> 8);
		assertEquals(1, p.field("mode"));
	}

	@Test
	public void lostBattleRemovesTheArmy() throws Exception
	{
		Play p = new Play();
		// A troop of a single soldier loses. The army is disbanded, its tile cleared, heroTotal
		// drops to 1 and the game returns to mode 0.
		p.army(1).troops[0][1] = 1;
		p.press(FIRE, RSOFT, UP, FIRE);
		assertTrue(p.army(1).disbanded);
		assertEquals(0, p.map()[8][10] >>> 24);
		assertEquals(1, p.field("heroTotal"));
		assertEquals(0, p.field("mode"));
		p.press(LEFT, 50, RSOFT);
		assertEquals("\u63d0\u793a", Play.get(p.battle, "dialogTitle"));
	}

	@Test
	public void unitTypesCounterEachOther() throws Exception
	{
		Play p = new Play();
		// calcDamage is private, so it is called through reflection with arguments 0 and 1.
		Method damage = Battle.class.getDeclaredMethod("calcDamage", int.class, int.class);
		damage.setAccessible(true);
		// Each unit row follows the troop layout of Army. The enemy rows set bit 31 on their first
		// value.
		int[][] own = {{0, 150, 80, 150, 0}};
		Play.set(p.battle, "friendlyUnits", own);
		Play.set(p.battle, "enemyUnits", new int[][] {{2 | 0x80000000, 150, 80, 150, 0}});
		int strong = (Integer) damage.invoke(p.battle, 0, 1);
		Play.set(p.battle, "enemyUnits", new int[][] {{1 | 0x80000000, 150, 80, 150, 0}});
		// The random source is reseeded with 1 before each compared call, so the draws match and
		// only the enemy row differs.
		Play.set(p.battle, "random", new Random(1));
		int weak = (Integer) damage.invoke(p.battle, 0, 1);
		assertTrue(strong + " against " + weak, strong > weak);
		// confused for a round, not stunned: no extra damage
		Play.set(p.battle, "enemyUnits", new int[][] {{1 | 0x80000000, 150, 80, 150, 1 << 28}});
		Play.set(p.battle, "random", new Random(1));
		assertEquals(weak, ((Integer) damage.invoke(p.battle, 0, 1)).intValue());
	}

	@Test
	public void leaderJoinsWhenHisHeroLeadsTheArmy() throws Exception
	{
		Play p = new Play().press(FIRE, RSOFT, LEFT);
		assertEquals(5, p.field("mode"));
		// After city 10 is taken, citiesTaken is 2, heroTotal is 5 and the city holds three
		// heroes.
		p.press(RSOFT, LEFT, LEFT, FIRE, FIRE);
		assertEquals(0, p.city(10).owner);
		assertEquals(2, p.field("citiesTaken"));
		assertEquals(5, p.field("heroTotal"));
		assertEquals(3, p.city(10).heroCount);
	}

	@Test
	public void siegeTakesTheCityAndItsNeighbourJoins() throws Exception
	{
		// The army beats the guards, marches up and takes city 0. The city is left with 0
		// soldiers, and the army stands at y 5 with morale 100.
		Play p = new Play().press(FIRE, RSOFT, UP, FIRE, FIRE, UP, UP, FIRE, FIRE, FIRE);
		City city = p.city(0);
		assertEquals(0, city.owner);
		assertEquals(0, city.soldiers);
		assertEquals(5, p.army(1).tileY);
		assertEquals(100, p.army(1).troops[0][2]);
		assertEquals(3, p.field("heroTotal"));
		p.press(RSOFT, LEFT, FIRE);
		p.press(RSOFT, LEFT, LEFT, FIRE, FIRE);
		assertEquals(0, p.city(1).owner);
		assertEquals(6, p.field("heroTotal"));
		// The same keys still take city 0 when it has no heroes.
		Play q = new Play();
		q.city(0).heroCount = 0;
		q.press(FIRE, RSOFT, UP, FIRE, FIRE, UP, UP, FIRE, FIRE, FIRE);
		assertEquals(0, q.city(0).owner);
		assertEquals(5, q.army(1).tileY);
	}

	@Test
	public void fallenCityKillsItsSworn() throws Exception
	{
		// After city 11 falls it holds no heroes, and stat 6 of hero 36 reads 7.
		Play p = new Play().press(FIRE, RSOFT, RIGHT, FIRE, RIGHT, FIRE, RIGHT, RIGHT, FIRE);
		p.press(RSOFT, RIGHT, FIRE, FIRE, FIRE);
		assertEquals(0, p.city(11).owner);
		assertEquals(0, p.city(11).heroCount);
		assertEquals(7, p.battle.getCharStat(36, 6, false));
		p.press(RSOFT, LEFT, UP, UP, FIRE, FIRE);
		assertEquals(0, p.city(9).owner);
		assertEquals(3, p.city(9).heroCount);
		assertEquals(5, p.field("heroTotal"));
	}

	@Test
	public void endTurnRestoresAndPays() throws Exception
	{
		Play p = new Play().press(FIRE, RSOFT, RIGHT, FIRE, UP);
		assertEquals(2, p.army(1).moves);
		p.battle.setRawCharStat(0, 3, 10);
		// The store is created and then deleted, so the record checked below can only come from
		// this turn end.
		RecordStore.openRecordStore(GameCanvas.SAVE_NAME, true).closeRecordStore();
		RecordStore.deleteRecordStore(GameCanvas.SAVE_NAME);
		// Ending the turn sets moves back to 4, raises stat 3 from 10 to 11 and writes the save.
		p.press(FIRE, 53, FIRE);
		assertEquals(1, p.field("turn"));
		assertEquals(4, p.army(1).moves);
		assertEquals(11, p.battle.getCharStat(0, 3, false));
		assertEquals(600, p.field("gold"));
		RecordStore rs = RecordStore.openRecordStore(GameCanvas.SAVE_NAME, false);
		assertTrue(rs.getRecordSize(1) > 0);
		rs.closeRecordStore();
		int guards = p.map()[7][10] >> 16;
		int soldiers = p.city(5).soldiers;
		// The next turn end adds 300 gold and raises bits 16 and up of the guard tile by at least
		// 10. City soldiers grow too, as City.collectIncome adds them.
		p.press(53, FIRE);
		assertEquals(900, p.field("gold"));
		assertTrue(p.map()[7][10] >> 16 >= guards + 10);
		assertTrue(p.city(5).soldiers > soldiers);
	}

	@Test
	public void gameIsWonOrLost() throws Exception
	{
		Play p = new Play().press(FIRE);
		byte[] state = p.save();
		// Patching byte 3 of the saved state to 19 makes the next turn end a win.
		state[3] = 19;
		p.load(state);
		p.press(53, FIRE);
		assertTrue(p.over);
		assertEquals("\u6210\u529f\u4e86", Play.get(p.battle, "dialogTitle"));
		Play q = new Play().press(FIRE);
		state = q.save();
		// Clearing byte 7 makes the next key end the game in a loss.
		state[7] = 0;
		q.load(state);
		q.press(FIRE);
		assertTrue(q.over);
		assertEquals("\u5931\u8d25", Play.get(q.battle, "dialogTitle"));
	}
}
