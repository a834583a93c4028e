/*
 * Animates falling particles over an area: state 1 draws swaying square flakes and builds a snow
 * pile along the bottom, state 2 draws fast slanted streaks, and state 0 draws nothing. update
 * must run each frame to spawn flakes in batches, move them and shift the wind. paintBackLayer and
 * paint draw the flakes flagged for the back layer and the rest. Flake data lives in static
 * parallel arrays indexed by flake, so every instance shares one set, and setBounds supplies the
 * ground level and area size used for respawning and for the pile.
 */
package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class SnowEffect {
	private int state = -1;
	private int groundLevel;
	private int areaWidth;
	private int areaHeight;
	private long lastUpdate;
	/**
	 * Milliseconds between spawn batches while fewer than maxFlakes flakes exist.
	 */
	private long updateInterval = 500L;

	/**
	 * drawFlakes reads phases 0..31 as positive sway and 32..63 as the same values with the sign
	 * flipped.
	 */
	private static int[] sineTable = { 0, 98, 195, 290, 382, 471, 555, 634,
			707, 772, 831, 881, 923, 956, 980, 995, 999, 995, 980, 956, 923,
			881, 831, 773, 707, 634, 555, 471, 382, 290, 195, 98 };
	private static boolean[] layerFlags;
	private static int[] flakeX;
	private static int[] flakeStartY;
	private static int[] flakeDrift;
	private static int[] flakeFallSpeed;
	private static int[] flakeAge;
	private static int[] flakePhase;
	private static int[] flakeSway;
	private static int flakeCount;
	private static int windSpeed;
	private static long lastWindChange;
	private static long windDuration;
	private static int[] snowPile;
	private static int maxFlakes = 80;
	/**
	 * Indexes into windValues: updateWind picks the last slot whose next threshold is at most a
	 * roll of 0..99, so slot 8 and beyond is never reached.
	 */
	private static int[] windThresholds = { 0, 40, 60, 75, 85, 91, 95, 98, 100, 300 };
	private static int[] windValues = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	static {
		CalraRel.classLoaded("m");
	}

// ===== public API =====

	public final void setBounds(int x, int groundY, int width, int height) {
		groundLevel = groundY;
		areaWidth = width;
		areaHeight = height;
	}

	public final void setState(int newState) {
		// destroy sets state to 0 before the comparison, so only setState(0) returns early. Any
		// other value is stored, and 1 or 2 reallocate the flakes through init, because destroy
		// nulled the arrays.
		destroy();
		if (state == newState) return;

		state = newState;
		if (state == 1 || state == 2) init();
	}

	public final void reset() {
		// Applies the current state again, which rebuilds all flakes and clears the pile.
		int s = state;
		state = 0;
		setState(s);
	}

	public final void destroy() {
		clearPileIfActive();
		flakeX = null;
		flakeStartY = null;
		flakeDrift = null;
		flakeFallSpeed = null;
		flakePhase = null;
		flakeAge = null;
		flakeSway = null;
		layerFlags = null;
		flakeCount = 0;
		snowPile = null;
		state = 0;
	}

	public final void clearPileIfActive() {
		if (state == 1 || state == 2) clearPile();
	}

	public final void paint(Graphics g) {
		if (state == 0) return;
		drawFlakes(g, false, state);
		if (state == 1) drawPile(g, groundLevel + areaHeight);
	}

	public final void paintBackLayer(Graphics g) {
		if (state == 0) return;
		drawFlakes(g, true, state);
	}

	public final void update() {
		if (state == 0) return;
		if (state == 1 || state == 2) {
			// New flakes appear only while the count is below maxFlakes, at most one batch per
			// updateInterval.
			if (flakeCount < maxFlakes
					&& System.currentTimeMillis() - lastUpdate >= updateInterval) {
				spawnFlakes();
				lastUpdate = System.currentTimeMillis();
			}
			updateFlakes();
			updateWind();
		}
	}

// ===== internal logic =====

	private void updateFlakes() {
		for (int i = 0; i < flakeCount; i++) {
			// синусоидальное качание
			flakePhase[i] = (flakePhase[i] + 1) % (2 * sineTable.length);

			// падение
			flakeAge[i]++;

			// дрейф ветра
			if (flakeDrift[i] != windSpeed) {
				// Drift moves one step per update toward windSpeed, so a wind change takes effect
				// gradually.
				if (flakeDrift[i] > windSpeed)
					flakeDrift[i]--;
				else
					flakeDrift[i]++;
			}

			if (flakeDrift[i] != 0) {
				flakeX[i] += flakeDrift[i];
			}

			// вышел за нижнюю границу
			if (flakeStartY[i] + flakeAge[i] * flakeFallSpeed[i] / 100 > groundLevel
					+ areaHeight + 10) {
				if (state == 1) {
					// Wraps x into the area width, then into the pile length; for width 240 and
					// pile length 82, x 250 gives 10.
					int index = (flakeX[i] + areaWidth) % areaWidth
							% snowPile.length;
					// A column above 24 collapses with a chance of 20+3h percent, so h 25 gives
					// 95%, losing 6 to 18 (6, plus 0, 3 or 6, plus 0 or 6). Otherwise it grows by
					// one.
					if (snowPile[index] > 24) {
						if (StringUtil.randomInt(100) < 20 + snowPile[index] * 3) {
							int dec = 6 + 3 * StringUtil.randomInt(3) + 6
									* StringUtil.randomInt(2);
							snowPile[index] -= dec;
						} else {
							snowPile[index]++;
						}
					} else {
						snowPile[index]++;
					}
				}
				resetFlake(i);
			}

			// переход через границы по X
			if (flakeX[i] < -20)
				flakeX[i] += Platform.screenWidth + 40;
			if (flakeX[i] > Platform.screenWidth + 20)
				flakeX[i] = -20;
		}
	}

	private void resetFlake(int i) {
		// The new x lies in [-10, areaWidth+10).
		flakeX[i] = StringUtil.randomInt(areaWidth + 20) - 10;
		flakePhase[i] = StringUtil.randomInt(sineTable.length);
		flakeSway[i] = 70 + StringUtil.randomInt(60);
		flakeAge[i] = 0;
		flakeDrift[i] = 0;

		// State 1 starts 11 to 30 pixels above ground at speed 50..149 (hundredths of a pixel per
		// update); state 2 starts up to 49 above ground at 540..599.
		if (state == 1) {
			flakeStartY[i] = groundLevel + StringUtil.randomInt(20) - 30;
			flakeFallSpeed[i] = 50 + StringUtil.randomInt(100);
		} else if (state == 2) {
			flakeStartY[i] = groundLevel - StringUtil.randomInt(50);
			flakeFallSpeed[i] = 540 + StringUtil.randomInt(60);
		}
	}

	/**
	 * Each column is 3 pixels wide, with edges sloped halfway toward the neighbours and the middle
	 * capped at one above the higher edge. Heights 30, 60, 30 give a middle of 20, edges of 15 and
	 * a capped middle of 16.
	 */
	private static void drawPile(Graphics g, int groundY) {
		g.setColor(0xfefefe);
		for (int i = 0; i < snowPile.length; i++) {
			if (snowPile[i] > 0) {
				int curH = snowPile[i] / 3;
				int left = curH;
				left += ((i > 0) ? (snowPile[i - 1] / 3 - curH) / 2 : 0);
				int right = curH;
				right += ((i < snowPile.length - 1) ? (snowPile[i + 1] / 3 - curH) / 2
						: 0);
				g.drawLine(3 * i, groundY, 3 * i, groundY - left);

				if (curH > Math.max(right, left) + 1) curH = Math.max(right, left) + 1;
				g.drawLine(3 * i + 1, groundY, 3 * i + 1, groundY - curH);
				g.drawLine(3 * i + 2, groundY, 3 * i + 2, groundY - right);
			}
		}
	}

	private void drawFlakes(Graphics g, boolean backLayer, int prec) {
		if (backLayer) {
			if (prec == 1)
				g.setColor(0x777777);
			else if (prec == 2) g.setColor(0x3c7396);
		} else if (prec == 1) g.setColor(0xffffff);
		else if (prec == 2) g.setColor(0x85d0ff);

		for (int i = 0; i < flakeCount; i++) {
			if (layerFlags[i] != backLayer) continue;

			int x = flakeX[i];
			int y = flakeStartY[i] + flakeFallSpeed[i] * flakeAge[i] / 100;
			int phase = flakePhase[i] % (2 * sineTable.length);

			if (prec == 1) {
				if (phase >= sineTable.length) {
					x -= sineTable[phase - sineTable.length] / flakeSway[i];
				} else {
					x += sineTable[phase] / flakeSway[i];
				}
			}
			// Only flakes below groundLevel are drawn, so newly spawned flakes stay hidden until
			// they fall in.
			if (y > groundLevel) {
				if (prec == 1) {
					g.fillRect(x, y, 2, 2);
				} else if (prec == 2) {
					// The streak length is the speed in whole pixels, capped at 3, and it slants
					// by the current drift.
					int len = flakeFallSpeed[i] / 100;
					if (len > 3) len = 3;
					g.drawLine(x, y, x + flakeDrift[i], y + len);
				}
			}
		}
	}

	private void updateWind() {
		if (System.currentTimeMillis() > lastWindChange + windDuration) {
			int rnd = StringUtil.randomInt(100);
			int pos = 0;

			// Example: a roll of 65 passes thresholds 40 and 60 but not 75, so pos is 2 and the
			// wind is 2 in a random direction.
			while (windThresholds[pos + 1] <= rnd)
				pos++;

			// In state 2, gusts above slot 4 are replaced by a random slot from 1 to 4.
			if (state == 2 && pos > 4) {
				pos = 1 + StringUtil.randomInt(4);
			}

			windSpeed = (StringUtil.randomInt(100) > 50) ? windValues[pos]
					: -windValues[pos];

			lastWindChange = System.currentTimeMillis();
			// The next change comes after 7000 to 18999 ms.
			windDuration = 7000 + StringUtil.randomInt(12000);
		}
	}

	private void init() {
		if (flakeX == null) {
			// One flake per 3 pixels of width, 80 when that is under 40, tripled on large screens;
			// the pile gets two extra columns and each batch is a fifth of the maximum.
			maxFlakes = Midlet.game.getWidth() / 3;
			if (maxFlakes < 40) maxFlakes = 80;
			if (Platform.isLargeScreen()) maxFlakes *= 3;
			flakeCount = maxFlakes;

			flakeX = new int[maxFlakes];
			flakeStartY = new int[maxFlakes];
			flakeDrift = new int[maxFlakes];
			flakeFallSpeed = new int[maxFlakes];
			flakePhase = new int[maxFlakes];
			flakeAge = new int[maxFlakes];
			flakeSway = new int[maxFlakes];
			layerFlags = new boolean[maxFlakes];
			snowPile = new int[maxFlakes + 2];

			spawnBatch = maxFlakes / 5;
			flakeCount = 0;
			spawnFlakes();
		}
		// Zero forces a new wind on the next update.
		lastWindChange = 0;
	}

	private int spawnBatch = 0;

	private void spawnFlakes() {
		Midlet.sout("fnSnowCreateByPart()");

		int end = flakeCount + spawnBatch;
		if (end > maxFlakes) end = maxFlakes;

		for (int i = flakeCount; i < end; i++) {
			resetFlake(i);
			// Every third slot goes to the back layer; the other slots keep the false they were
			// allocated with.
			if (i % 3 == 0) layerFlags[i] = true;
		}

		flakeCount = end;
	}

	private static void clearPile() {
		if (snowPile == null) return;
		for (int i = 0; i < snowPile.length; i++)
			snowPile[i] = 0;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("m");

		sineTable = new int[] { 0, 98, 195, 290, 382, 471, 555, 634, 707, 772,
				831, 881, 923, 956, 980, 995, 999, 995, 980, 956, 923, 881, 831,
				773, 707, 634, 555, 471, 382, 290, 195, 98 };
		maxFlakes = 80;
		windThresholds = new int[] { 0, 40, 60, 75, 85, 91, 95, 98, 100, 300 };
		windValues = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	}

	public static void staticSuperCleaningRoutine() {
		layerFlags = null;
		flakeX = null;
		flakeStartY = null;
		flakeDrift = null;
		flakeFallSpeed = null;
		flakeAge = null;
		flakePhase = null;
		flakeSway = null;
		flakeCount = 0;
		windSpeed = 0;
		lastWindChange = 0;
		windDuration = 0;
		snowPile = null;
		maxFlakes = 0;
	}
}
