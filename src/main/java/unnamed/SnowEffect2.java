/*
 * Animates falling snow or rain as particles stored in parallel static arrays, and for snow builds
 * a pile along the ground. setBounds gives the area and setMode allocates the arrays for mode 1 or
 * 2. On each update, flakes are spawned in batches on a 500 ms timer, every flake is moved, and
 * the wind is changed when its time runs out. renderBack draws the back-layer particles and render
 * draws the front layer plus the pile. The particle state is static, so all instances share one
 * set of flakes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class SnowEffect2 {
	// 0 = off, 1 = snow, 2 = rain
	private int mode;
	/**
	 * Top of the effect area. Flakes are drawn only below it, and they land once they pass
	 * groundLevel + areaHeight + 10.
	 */
	private int groundLevel;
	private long lastSpawnTime;
	private static boolean [] flakeIsBack;
	private static int [] flakeX;
	private static int [] flakeStartY;
	private static int [] flakeDriftSpeed;
	/**
	 * Fall speed in hundredths of a pixel per update. The y position is flakeStartY + age * speed
	 * / 100, so speed 150 at age 10 gives 15 pixels.
	 */
	private static int [] flakeFallSpeed;
	private static int [] flakeAge;
	private static int [] flakeWavePhase;
	private static int [] flakeWaveScale;
	private static int activeFlakes;
	private static int wind;
	private static long lastWindChange;
	private static long windDuration;
	private static int [] snowPile;
	private static int maxFlakes;
	private int width;
	private int areaHeight;
	private long spawnIntervalMs = 500L;
	/**
	 * Indexed by a phase of 0..63: phases 0..31 add the entry and phases 32..63 subtract entry
	 * phase-32, giving a swing in both directions.
	 */
	private static int sineTable [] = { 0, 98, 195, 290, 382, 471, 555, 634, 707, 772, 831, 881, 923, 956, 980, 995, 999, 995, 980, 956, 923, 881, 831, 773, 707, 634, 555, 471, 382, 290, 195, 98 };
	/**
	 * Cumulative bounds: for a roll rnd, wind_id is the index where thresholds[id] <= rnd <
	 * thresholds[id+1]. For example, rnd 50 lies between 40 and 60 and gives id 1. The final 300
	 * stops the scan.
	 */
	private static int windThresholds [] = { 0, 40, 60, 75, 85, 91, 95, 98, 100, 300 };
	private static int windStrengths [] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	private int spawnPerTimer = 0;
	
	static {
		CalraRel.classLoaded("ee");
		maxFlakes = 80;
	}
	
	public SnowEffect2() {
		// -1 differs from every mode id until setMode or releaseArrays sets it.
		mode = -1;
	}
	
	public final void setBounds(int x, int groundY, int w, int h) {
		groundLevel = groundY;
		width = w;
		areaHeight = h;
	}
	
	public final void setMode(int id) {
		// Frees and zeroes the arrays first, which also sets mode to 0, so the mode's arrays are
		// always rebuilt from scratch.
		releaseArrays();
		if (mode == id) {
			return;
		}
		mode = id;
		if (id == 1 || id == 2) {
			allocate();
		}
	}
	
	public final void restart() {
		// Re-runs setMode with the current mode, which frees and reallocates the arrays, so the
		// flakes respawn and the pile is emptied.
		int m = mode;
		mode = 0;
		setMode(m);
	}
	
	public final void releaseArrays() {
		clearPile();
		flakeX = null;
		flakeStartY = null;
		flakeDriftSpeed = null;
		flakeFallSpeed = null;
		flakeWavePhase = null;
		flakeAge = null;
		flakeWaveScale = null;
		flakeIsBack = null;
		activeFlakes = 0;
		snowPile = null;
		mode = 0;
	}
	
	public final void clearPile() {
		if (mode == 1 || mode == 2) {
			zeroSnowPile();
		}
	}
	
	public final void render(Graphics g) {
		if (mode == 0) {
			return;
		}
		drawFlakes(g, false, mode);
		if (mode == 1) {
			drawSnowPile(g, groundLevel + areaHeight);
		}
	}
	
	public final void renderBack(Graphics g) {
		if (mode == 0) {
			return;
		}
		drawFlakes(g, true, mode);
	}
	
	public final void update() {
		if (mode == 0) {
			return;
		}
		if (mode == 1 || mode == 2) {
			// Adds a batch only while some slots are unused and at least spawnIntervalMs has
			// passed since the last batch.
			if (activeFlakes < maxFlakes && System.currentTimeMillis() - lastSpawnTime >= spawnIntervalMs) {
				spawnFlakes();
				lastSpawnTime = System.currentTimeMillis();
			}
			moveFlakes();
			updateWind();
		}
	}
	
	private void moveFlakes() {
		for (int i = 0; i < activeFlakes; i++) {
			// The phase wraps at 64, twice the table length, matching the two signed halves used
			// in drawFlakes.
			flakeWavePhase[i] = (flakeWavePhase[i] + 1) % (sineTable.length << 1);
			flakeAge[i]++;
			// Drift moves toward the current wind by one per update, so a gust builds up and dies
			// down gradually.
			if (flakeDriftSpeed[i] != wind) {
				if (flakeDriftSpeed[i] > wind) {
					flakeDriftSpeed[i]--;
				} else {
					flakeDriftSpeed[i]++;
				}
			}
			if (flakeDriftSpeed[i] != 0) {
				flakeX[i] += flakeDriftSpeed[i];
			}
			
			if (flakeStartY[i] + ((flakeAge[i] * flakeFallSpeed[i]) / 100) > groundLevel + areaHeight + 10) {
				if (mode == 1) {
					// A landed flake grows the pile; a tall pile may collapse partly
					int index = (flakeX[i] + width) % width % snowPile.length;
					if (snowPile[index] > 24) {
						// The collapse chance rises 3% per unit of height. At height 27 it reaches
						// 101, so the pile drops by 6 + {0,3,6} + {0,6}, which is 6 to 18 units.
						if (StringUtil.randomInt(100) < 20 + snowPile[index] * 3) {
							int dec = 6 + StringUtil.randomInt(3) * 3 + StringUtil.randomInt(2) * 6;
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
			// Off-screen flakes wrap around: x -21 becomes screenWidth + 19, and anything past
			// screenWidth + 20 restarts at -20.
			if (flakeX[i] < -20) {
				flakeX[i] += Platform.screenWidth + 40;
			}
			if (flakeX[i] > Platform.screenWidth + 20) {
				flakeX[i] = -20;
			}
		}
	}
	
	/**
	 * Drift restarts at 0 so the flake builds up to the wind again. Snow starts 11 to 30 pixels
	 * above groundLevel at 0.5 to 1.5 px per update. Rain starts up to 49 pixels above groundLevel
	 * at 5.4 to 6 px per update.
	 */
	private void resetFlake(int i) {
		flakeX[i] = StringUtil.randomInt(width + 20) - 10;
		flakeWavePhase[i] = StringUtil.randomInt(sineTable.length);
		flakeWaveScale[i] = 70 + StringUtil.randomInt(60);
		flakeAge[i] = 0;
		flakeDriftSpeed[i] = 0;
		if (mode == 1) {
			flakeStartY[i] = groundLevel + StringUtil.randomInt(20) - 30;
			flakeFallSpeed[i] = 50 + StringUtil.randomInt(100);
		} else if (mode == 2) {
			flakeStartY[i] = groundLevel - StringUtil.randomInt(50);
			flakeFallSpeed[i] = 540 + StringUtil.randomInt(60);
		}
	}
	
	/**
	 * Each pile column is 3 pixels wide, with height pile/3 drawn upward from y. Its outer lines
	 * sit halfway toward the neighbours, and its middle is capped one pixel above the taller outer
	 * line. For piles 30,60,30, cur is 20, the edges are 15 and 15, and the middle becomes 16.
	 */
	private static void drawSnowPile(Graphics g, int y) {
		g.setColor(0xfefefe);
		for (int i = 0; i < snowPile.length; i++) {
			if (snowPile[i] > 0) {
				int cur;
				int left;
				int right;
				int lowest;
				cur = left = right = snowPile[i] / 3;
				if (i > 0) {
					left = cur + (snowPile[i - 1] / 3 - cur) / 2;
				}
				if (i < snowPile.length - 1) {
					right = cur + (snowPile[i + 1] / 3 - cur) / 2;
				}
				g.drawLine(i * 3, y, i * 3, y - left);
				cur = cur > (lowest = Math.max(right, left)) + 1 ? lowest + 1 : cur;
				g.drawLine(i * 3 + 1, y, i * 3 + 1, y - cur);
				g.drawLine(i * 3 + 2, y, i * 3 + 2, y - right);
			}
		}
	}
	
	private void drawFlakes(Graphics g, boolean back, int type) {
		if (back) {
			if (type == 1) {
				g.setColor(0x777777);
			} else if (type == 2) {
				g.setColor(0x3c7396);
			}
		} else {
			if (type == 1) {
				g.setColor(0xffffff);
			} else if (type == 2) {
				g.setColor(0x85d0ff);
			}
		}
		// One call draws only the flakes whose back flag matches, so the back and front passes
		// split the same arrays.
		for (int i = 0; i < activeFlakes; i++) {
			if (flakeIsBack[i] == back) {
				int x = flakeX[i];
				int y = flakeStartY[i] + flakeFallSpeed[i] * flakeAge[i] / 100;
				int phase = flakeWavePhase[i] % (2 * sineTable.length);
				if (type == 1) {
					if (phase >= sineTable.length) {
						// Snow sways by the table value over a scale of 70..129, which is at most
						// about 14 pixels.
						x -= sineTable[phase - sineTable.length] / flakeWaveScale[i];
					} else {
						x += sineTable[phase] / flakeWaveScale[i];
					}
				}
				if (y > groundLevel) {
					if (type == 1) {
						g.fillRect(x, y, 2, 2);
					} else if (type == 2) {
						// A rain streak is slanted by the flake's drift and is fallSpeed/100 long,
						// capped at 3. Every rain speed of 540..599 therefore draws 3 pixels.
						int len = flakeFallSpeed[i] / 100;
						if (len > 3) {
							len = 3;
						}
						g.drawLine(x, y, x + flakeDriftSpeed[i], y + len);
					}
				}
			}
		}
	}
	
	private void updateWind() {
		if (System.currentTimeMillis() > lastWindChange + windDuration) {
			int rnd = StringUtil.randomInt(100);
			int wind_id;
			for (wind_id = 0; windThresholds[wind_id + 1] <= rnd; wind_id++) { }
			// In rain, strong winds with an id above 4 are replaced by an id of 1..4.
			if (mode == 2 && wind_id > 4) {
				wind_id = 1 + StringUtil.randomInt(4);
			}
			if (StringUtil.randomInt(100) > 50) {
				wind = windStrengths[wind_id];
			} else {
				wind = -windStrengths[wind_id];
			}
			lastWindChange = System.currentTimeMillis();
			// The new wind holds for 7 to 19 seconds.
			windDuration = 7000 + StringUtil.randomInt(12000);
		}
	}
	
	private void allocate() {
		if (flakeX == null) {
			// One slot per 3 pixels of game width, or 80 when that gives fewer than 40, and
			// tripled on large screens. Width 240 gives 80, width 96 gives 80, and a large 480
			// gives 480.
			maxFlakes = Midlet.game.getWidth() / 3;
			if (maxFlakes < 40) {
				maxFlakes = 80;
			}
			if (Platform.isLargeScreen()) {
				maxFlakes *= 3;
			}
			
			activeFlakes = maxFlakes;
			flakeX = new int[maxFlakes];
			flakeStartY = new int[maxFlakes];
			flakeDriftSpeed = new int[maxFlakes];
			flakeFallSpeed = new int[maxFlakes];
			flakeWavePhase = new int[maxFlakes];
			flakeAge = new int[maxFlakes];
			flakeWaveScale = new int[maxFlakes];
			flakeIsBack = new boolean[maxFlakes];
			// Two extra entries make the 3-pixel pile columns reach slightly past width/3 * 3.
			snowPile = new int[maxFlakes + 2];
			// The first batch fills a fifth of the slots, so the arrays are full after five
			// batches.
			spawnPerTimer = maxFlakes / 5;
			activeFlakes = 0;
			spawnFlakes();
		}
		// Zero makes the next updateWind pick a wind at once.
		lastWindChange = 0L;
	}
	
	private void spawnFlakes() {
		Midlet.sout("fnSnowCreateByPart()");
		int end;
		if ((end = activeFlakes + spawnPerTimer) > maxFlakes) {
			end = maxFlakes;
		}
		for (int i = activeFlakes; i < end; i++) {
			resetFlake(i);
			// Every third slot goes to the back layer.
			if (i % 3 == 0) {
				flakeIsBack[i] = true;
			}
		}
		activeFlakes = end;
	}
	
	private static void zeroSnowPile() {
		if (snowPile == null) {
			return;
		}
		for (int i = 0; i < snowPile.length; i++) {
			snowPile[i] = 0;
		}
	}
	
	/**
	 * Resets the static tables and maxFlakes to the values given by the field initializers and
	 * static block.
	 */
	public static void staticClinitSuperClone() {
		calrarel.CalraRel.classLoaded("ee");
		sineTable = new int[] { 0, 98, 195, 290, 382, 471, 555, 634, 707, 772, 831, 881, 923, 956, 980, 995, 999, 995, 980, 956, 923, 881, 831, 773, 707, 634, 555, 471, 382, 290, 195, 98 };
		maxFlakes = 80;
		windThresholds = new int[] { 0, 40, 60, 75, 85, 91, 95, 98, 100, 300 };
		windStrengths = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	}
	
	/**
	 * Drops all shared particle state and zeroes the wind. maxFlakes stays 0 until allocate
	 * recomputes it.
	 */
	public static void staticSuperCleaningRoutine() {
		flakeIsBack = null;
		flakeX = null;
		flakeStartY = null;
		flakeDriftSpeed = null;
		flakeFallSpeed = null;
		flakeAge = null;
		flakeWavePhase = null;
		flakeWaveScale = null;
		activeFlakes = 0;
		wind = 0;
		lastWindChange = 0L;
		windDuration = 0L;
		snowPile = null;
		maxFlakes = 0;
	}
}
