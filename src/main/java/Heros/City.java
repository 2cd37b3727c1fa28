package Heros;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class City
{
	int index;
	/**
	 * 0 is the player; any other value is an enemy.
	 */
	int owner;
	int tileX, tileY;
	/**
	 * Army.disband appends here, so heroCount must be below 10 before it runs.
	 */
	int[] heroes = new int[10];
	int heroCount;
	int soldiers;
	int population;
	/**
	 * How many of each resource the city has, in Battle.resources order.
	 */
	private int[] resources = new int[8];

	/**
	 * index is not saved. Only the constructor sets it.
	 */
	City(int index)
	{
		this.index = index;
	}

	int removeHero(int i)
	{
		int hero = heroes[i];
		for (int count = i + 1; count < heroCount; count++)
		{
			heroes[count - 1] = heroes[count];
		}
		heroCount--;
		return hero;
	}

	int resourceCount(int r)
	{
		return resources[r];
	}

	/**
	 * The side that holds the city, with its leader's name when detail is above 0.
	 */
	String describe(int detail)
	{
		String text = owner == 0 ? "\u6211\u65b9" : "\u654c\u65b9";
		if (detail > 0 && heroCount > 0)
		{
			text += ":" + Battle.heroNames[heroes[0]];
		}
		return text;
	}

	/**
	 * Grows the city's soldiers by 5..9% of its population, 10% more for each salt, and returns
	 * its gold income: a tenth of the population and 100 for each gold.
	 */
	int collectIncome(Battle battle)
	{
		// Each division truncates. Example: population 1000, a random 2 and one salt give 1000 * 7
		// / 100 = 70, then 70 * 110 / 100 = 77 soldiers.
		soldiers += population * (5 + battle.randomInt(5)) / 100 * (100 + 10 * resources[6]) / 100;
		// Example: population 1000 with no gold pays 100.
		return population / 10 + 100 * resources[1];
	}

	void save(DataOutputStream dos) throws Exception
	{
		// The order must match load.
		dos.writeInt(owner);
		dos.writeInt(tileX);
		dos.writeInt(tileY);
		dos.writeInt(soldiers);
		dos.writeInt(population);
		for (int count = 0; count < resources.length; count++)
		{
			dos.writeInt(resources[count]);
		}
		dos.writeInt(heroCount);
		for (int count = 0; count < heroCount; count++)
		{
			dos.writeInt(heroes[count]);
		}
	}

	void load(DataInputStream dis) throws Exception
	{
		owner = dis.readInt();
		tileX = dis.readInt();
		tileY = dis.readInt();
		soldiers = dis.readInt();
		population = dis.readInt();
		for (int count = 0; count < resources.length; count++)
		{
			resources[count] = dis.readInt();
		}
		heroCount = dis.readInt();
		for (int count = 0; count < heroCount; count++)
		{
			heroes[count] = dis.readInt();
		}
	}
}
