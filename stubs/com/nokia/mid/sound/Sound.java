/*
 * Stand-in for Nokia's sound API (not served anywhere, and there is no tone device here): only
 * what the game calls. A played sound reports state 0 (playing) for a short while, then 1
 * (stopped).
 */
package com.nokia.mid.sound;

public class Sound
{
	private static final int PLAYING = 0, STOPPED = 1;

	private long endTime;

	/**
	 * Ignores data and type, unlike Nokia's Sound, which plays them.
	 */
	public Sound(byte[] data, int type)
	{
	}

	public int getState()
	{
		return System.currentTimeMillis() < endTime ? PLAYING : STOPPED;
	}

	public void setGain(int gain)
	{
		// There is no volume to set without a tone device.
	}

	public void play(int loops)
	{
		endTime = System.currentTimeMillis() + 200 * loops;
	}
}
