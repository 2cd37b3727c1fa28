package Heros;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One army: up to five troops and five items. An unused slot is marked disbanded, and animate
 * leaves it still.
 */
public class Army
{
	/**
	 * Tile steps for the directions left, down, right and up.
	 */
	private static final int[] STEP_X =
	{
		-1, 0, 1, 0
	};
	private static final int[] STEP_Y =
	{
		0, 1, 0, -1
	};
	/**
	 * Ids start at 1 because settle writes the id as the owner of the tile and 0 marks a tile with
	 * no army.
	 */
	int id;
	int moves;
	boolean disbanded;
	int tileX, tileY;
	int targetX, targetY;
	int heroCount;
	/**
	 * Each troop holds the hero id, soldiers, morale, max soldiers and the hero's experience.
	 */
	int[][] troops = new int[5][5];
	int[] items = new int[5];
	int itemCount;
	private Battle battle;
	private int direction;
	private boolean facingLeft;
	private boolean[] route = new boolean[4];
	private int frame;

	Army(Battle battle, int id)
	{
		this.battle = battle;
		this.id = id;
		// A new slot starts disbanded, so animate does nothing for it until it is used.
		disbanded = true;
	}

	/**
	 * Aims at the neighbouring tile in dir (0 left, 1 down, 2 right, 3 up) and tells whether the
	 * army may go there. Nothing moves until settle.
	 */
	boolean step(int dir)
	{
		direction = dir;
		targetX = tileX + STEP_X[dir];
		targetY = tileY + STEP_Y[dir];
		return battle.isPassable(targetX, targetY);
	}

	/**
	 * Moves the army onto its target tile for one move.
	 */
	void settle(GameCanvas game)
	{
		// The old tile is cleared before the new one is claimed. When the target equals the
		// current tile, as after reset or load, the tile therefore ends up owned.
		battle.setTileOwner(tileX, tileY, 0);
		tileX = targetX;
		tileY = targetY;
		battle.setTileOwner(tileX, tileY, id);
		// Up and down moves keep the last left or right facing.
		if (direction == 0 || direction == 2)
		{
			facingLeft = direction == 0;
		}
		moves--;
		// keepFrame is true so the bobbing of the route marks carries on without a jump.
		prepareMove(true);
		game.redraw();
	}

	/**
	 * Finds the tiles the army can step onto; the route marks restart unless keepFrame.
	 */
	void prepareMove(boolean keepFrame)
	{
		for (int dir = 0; dir < route.length; dir++)
		{
			route[dir] = battle.isPassable(tileX + STEP_X[dir], tileY + STEP_Y[dir]);
		}
		if (!keepFrame)
		{
			frame = 0;
		}
	}

	void drawRoute(Graphics g)
	{
		int x = battle.toScreenX(tileX), y = battle.toScreenY(tileY);
		// The marks bob 0..3 px away from the army.
		int shift = 9 + (frame >> 1) % 4;
		for (int dir = 0; dir < route.length; dir++)
		{
			if (route[dir])
			{
				// Icons 47 to 50 follow the STEP order, so each mark points its own way.
				battle.drawIcon(g, x + STEP_X[dir] * shift, y + STEP_Y[dir] * shift, 47 + dir, true, false);
			}
		}
	}

	void draw(Graphics g, int x, int y)
	{
		// The figure switches between icons 33 and 34 every four frames.
		battle.drawIcon(g, x, y, 33 + (frame >> 2) % 2, true, facingLeft);
	}

	/**
	 * Advances the figure and route marks; true when the map must be redrawn.
	 */
	boolean animate()
	{
		if (disbanded)
		{
			return false;
		}
		frame++;
		// Only every second frame asks for a redraw.
		return (frame & 1) == 0;
	}

	int indexOf(int hero)
	{
		for (int i = 0; i < heroCount; i++)
		{
			if (troops[i][0] == hero)
			{
				return i;
			}
		}
		return -1;
	}

	void addHero(int hero, int soldiers)
	{
		// Precondition: heroCount is below 5. A new troop starts at morale 80, with its max equal
		// to its soldiers and no experience.
		int[] troop = troops[heroCount++];
		troop[0] = hero;
		troop[1] = soldiers;
		troop[2] = 80;
		troop[3] = soldiers;
		troop[4] = 0;
	}

	/**
	 * Leaves the troop's hero and soldiers in the city; returns the refund, 1 gold a soldier.
	 */
	int disband(int index, City city)
	{
		int[] troop = troops[index];
		// The city must have room, since heroes holds 10 ids.
		city.heroes[city.heroCount++] = troop[0];
		city.soldiers += troop[1];
		for (int i = index + 1; i < heroCount; i++)
		{
			troops[i - 1] = troops[i];
		}
		// The removed row goes into the freed last slot. The five row arrays stay distinct, so a
		// later addHero never writes into a row another troop still uses.
		troops[--heroCount] = troop;
		return troop[1];
	}

	/**
	 * Empties the army for a new hero; its items stay if keepItems. A new army may march at once.
	 */
	void reset(boolean keepItems)
	{
		heroCount = 0;
		if (!keepItems)
		{
			itemCount = 0;
		}
		// The target is set to the tile, so a settle without a step keeps the army where it is.
		targetX = tileX;
		targetY = tileY;
		moves = 4;
	}

	boolean addItem(int item)
	{
		if (itemCount >= items.length)
		{
			return false;
		}
		items[itemCount++] = item;
		return true;
	}

	int removeItem(int i)
	{
		// Precondition: i is below itemCount. The last slot keeps a stale copy that itemCount
		// hides.
		int item = items[i];
		for (int count = i + 1; count < itemCount; count++)
		{
			items[count - 1] = items[count];
		}
		itemCount--;
		return item;
	}

	/**
	 * Every hero gains the points. A level costs 100 points per level reached so far; it raises
	 * the level (stat 8), force, intelligence and agility by 2 and teaches a skill the hero lacks.
	 */
	void addExperience(int points)
	{
		for (int i = 0; i < heroCount; i++)
		{
			int hero = troops[i][0];
			troops[i][4] += points;
			int level = battle.getCharStat(hero, 8, false);
			// Example: at level 0 with 250 points, level 1 costs 100 and leaves 150. Level 2 costs
			// 200 and is not reached. 50 more points make 200 and reach level 2 with 0 left.
			while (troops[i][4] >= 100 * (level + 1))
			{
				troops[i][4] -= 100 * (level + 1);
				level++;
				battle.setRawCharStat(hero, 8, level);
				for (int stat = 0; stat < 3; stat++)
				{
					battle.setRawCharStat(hero, stat, battle.getCharStat(hero, stat, false) + 2);
				}
				// The search starts at a random skill and wraps round once. A hero who knows every
				// skill learns none.
				int skill = battle.randomInt(Battle.skillNames.length);
				for (int count = 0; count < Battle.skillNames.length; count++, skill = (skill + 1) % Battle.skillNames.length)
				{
					if (battle.getCharStat(hero, 10 + skill, false) == 0)
					{
						battle.setRawCharStat(hero, 10 + skill, 1);
						break;
					}
				}
			}
		}
	}

	void save(DataOutputStream dos) throws Exception
	{
		// The field order must match load. Each troop writes all five ints. The id, facing and
		// target are not saved.
		dos.writeBoolean(disbanded);
		dos.writeInt(moves);
		dos.writeInt(tileX);
		dos.writeInt(tileY);
		dos.writeInt(heroCount);
		for (int i = 0; i < heroCount; i++)
		{
			for (int j = 0; j < troops[i].length; j++)
			{
				dos.writeInt(troops[i][j]);
			}
		}
		dos.writeInt(itemCount);
		for (int i = 0; i < itemCount; i++)
		{
			dos.writeInt(items[i]);
		}
	}

	void load(DataInputStream dis) throws Exception
	{
		disbanded = dis.readBoolean();
		moves = dis.readInt();
		tileX = dis.readInt();
		tileY = dis.readInt();
		// The target follows the loaded tile, so a settle before any step stays in place.
		targetX = tileX;
		targetY = tileY;
		heroCount = dis.readInt();
		for (int i = 0; i < heroCount; i++)
		{
			for (int j = 0; j < troops[i].length; j++)
			{
				troops[i][j] = dis.readInt();
			}
		}
		itemCount = dis.readInt();
		for (int i = 0; i < itemCount; i++)
		{
			items[i] = dis.readInt();
		}
	}
}
