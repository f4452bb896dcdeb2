/*
 * Reads a type byte and a level byte, then maps the level to its position in the table 63, 66, 69,
 * 72, 75.
 */
package com.p2p.device;

public class LevelConfig {
	short type;
	int level;
	int levels[];

	public LevelConfig() {
		type = 0;
		level = 0;
		levels = (new int[] {63, 66, 69, 72, 75 });
	}

	public void parse(byte b[], int pos) {
		if ((b == null) || (b.length < 8))
			reset();
		else {
			type = (short) (b[pos++] & 255);
			level = b[pos] & 255;
		}
	}

	private void reset() {
		type = 0;
		level = 0;
	}

	/**
	 * Level 72 gives index 3. A level in no entry, such as 70, gives 0.
	 */
	public int findLevelIndex() {
		int lvlIndex = 0;
		for (int i = 0; i < levels.length; i++)
			if (levels[i] == level)
				lvlIndex = i;

		return lvlIndex;
	}

	public int getLevelValue(int lvlIndex) {
		return levels[lvlIndex];
	}
}
