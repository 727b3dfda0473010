// Stand-in for the game server (not a rebuild of it): the simple fixed game rules of the plain
// local test server (building, troop and research catalogue; costs and times by level).
package gameserver;

import java.util.LinkedHashMap;
import java.util.Map;

/** Catalogue and formulas. Keys are the ones the client uses (b_hq, t_sf, rd_sf, ...). */
public final class Rules {
	private Rules() {
	}

	/** A building: name, max level, level-1 cost (wood, clay, iron, people), level-1 seconds. */
	public static final class Building {
		public final String key, name, description;
		public final int maxLevel, wood, clay, iron, people, seconds;
		/** Prerequisites: building key → level. */
		public final Map<String, Integer> prereqs = new LinkedHashMap<String, Integer>();

		Building(String key, String name, int maxLevel, int wood, int clay, int iron, int people, int seconds, String description, Object... prereqs) {
			this.key = key;
			this.name = name;
			this.maxLevel = maxLevel;
			this.wood = wood;
			this.clay = clay;
			this.iron = iron;
			this.people = people;
			this.seconds = seconds;
			this.description = description;
			for (int k = 0; k + 1 < prereqs.length; k += 2) {
				this.prereqs.put((String) prereqs[k], (Integer) prereqs[k + 1]);
			}
		}

		/** Cost of building level `level`: {wood, clay, iron, people}. */
		public int[] cost(int level) {
			double f = Math.pow(1.26, level - 1);
			return new int[] { (int) Math.round(wood * f), (int) Math.round(clay * f), (int) Math.round(iron * f),
					level == 1 ? people : (int) Math.round(people * Math.pow(1.17, level - 1)) - (int) Math.round(people * Math.pow(1.17, level - 2)) };
		}

		/** Seconds to build level `level` with a City Hall of level hq. */
		public int seconds(int level, int hq) {
			return (int) Math.max(5, Math.round(seconds * Math.pow(1.2, level - 1) * Math.pow(0.952, Math.max(hq - 1, 0))));
		}
	}

	/** A troop: building it is recruited in, cost, seconds, attack/defence, speed (min/field), carry. */
	public static final class Troop {
		public final String key, name, building;
		public final int wood, clay, iron, people, seconds, attack, defense, speed, carry;
		public final Map<String, Integer> prereqs = new LinkedHashMap<String, Integer>();

		Troop(String key, String name, String building, int wood, int clay, int iron, int people, int seconds, int attack, int defense, int speed, int carry, Object... prereqs) {
			this.key = key;
			this.name = name;
			this.building = building;
			this.wood = wood;
			this.clay = clay;
			this.iron = iron;
			this.people = people;
			this.seconds = seconds;
			this.attack = attack;
			this.defense = defense;
			this.speed = speed;
			this.carry = carry;
			for (int k = 0; k + 1 < prereqs.length; k += 2) {
				this.prereqs.put((String) prereqs[k], (Integer) prereqs[k + 1]);
			}
		}
	}

	public static final Map<String, Building> BUILDINGS = new LinkedHashMap<String, Building>();
	public static final Map<String, Troop> TROOPS = new LinkedHashMap<String, Troop>();
	/** Research keys (rd_xx) → the troop they unlock (t_xx). */
	public static final Map<String, String> RESEARCH = new LinkedHashMap<String, String>();
	public static final int RESEARCH_MAX_LEVEL = 3;

	private static void b(Building b) {
		BUILDINGS.put(b.key, b);
	}

	private static void t(Troop t) {
		TROOPS.put(t.key, t);
	}

	static {
		b(new Building("b_hq", "City Hall", 30, 90, 80, 70, 5, 60, "The City Hall directs construction. Higher levels build faster."));
		b(new Building("b_b", "Barracks", 25, 200, 170, 90, 7, 120, "Infantry is recruited in the Barracks.", "b_hq", 3));
		b(new Building("b_st", "Stable", 20, 270, 240, 260, 8, 300, "Cavalry is recruited in the Stable.", "b_hq", 10, "b_b", 5, "b_s", 5));
		b(new Building("b_wo", "Workshop", 15, 300, 240, 260, 8, 400, "Siege engines are built in the Workshop.", "b_hq", 10, "b_s", 10));
		b(new Building("b_a", "Academy", 1, 15000, 25000, 10000, 80, 3600, "Scholars are trained in the Academy.", "b_hq", 20, "b_s", 20, "b_m", 10));
		b(new Building("b_s", "Forge", 20, 220, 180, 240, 20, 240, "New troop types are researched in the Forge.", "b_hq", 5, "b_b", 1));
		b(new Building("b_r", "Rally Point", 1, 10, 40, 30, 0, 30, "Troops gather at the Rally Point to attack and support."));
		b(new Building("b_m", "Market", 25, 100, 100, 100, 20, 180, "Merchants trade resources at the Market.", "b_hq", 3, "b_wh", 2));
		b(new Building("b_w", "Lumber Mill", 30, 50, 60, 40, 5, 40, "The Lumber Mill produces wood."));
		b(new Building("b_c", "Quarry", 30, 65, 50, 40, 10, 40, "The Quarry produces clay."));
		b(new Building("b_i", "Iron Mine", 30, 75, 65, 70, 10, 50, "The Iron Mine produces iron."));
		b(new Building("b_f", "Farm", 30, 45, 40, 30, 0, 50, "The Farm feeds your people. Higher levels raise the population limit."));
		b(new Building("b_wh", "Warehouse", 30, 60, 50, 40, 0, 45, "The Warehouse stores resources."));
		b(new Building("b_h", "Hiding Place", 10, 50, 60, 50, 2, 60, "The Hiding Place keeps resources safe from plunder."));
		b(new Building("b_wa", "Wall", 20, 50, 100, 20, 5, 120, "The Wall strengthens the defence of the city.", "b_b", 1));

		t(new Troop("t_sf", "Lancer", "b_b", 50, 30, 10, 1, 60, 10, 15, 18, 25));
		t(new Troop("t_sw", "Sentry", "b_b", 30, 30, 70, 1, 80, 25, 50, 22, 15, "b_s", 1));
		t(new Troop("t_a", "Berserker", "b_b", 60, 30, 40, 1, 90, 40, 10, 18, 10, "b_s", 2));
		t(new Troop("t_sc", "Scout", "b_st", 50, 50, 20, 2, 120, 0, 2, 9, 0, "b_st", 1));
		t(new Troop("t_lc", "Knight", "b_st", 125, 100, 250, 4, 240, 130, 30, 10, 80, "b_st", 3));
		t(new Troop("t_hc", "Guardian", "b_st", 200, 150, 600, 6, 400, 150, 200, 11, 50, "b_st", 10));
		t(new Troop("t_r", "Ram", "b_wo", 300, 200, 200, 5, 600, 2, 20, 30, 0, "b_wo", 1));
		t(new Troop("t_c", "Ballista", "b_wo", 320, 400, 100, 8, 800, 100, 100, 30, 0, "b_wo", 2));
		t(new Troop("t_n", "Scholar", "b_a", 40000, 50000, 50000, 100, 7200, 30, 100, 35, 0, "b_a", 1));

		RESEARCH.put("rd_sw", "t_sw");
		RESEARCH.put("rd_a", "t_a");
		RESEARCH.put("rd_sc", "t_sc");
		RESEARCH.put("rd_lc", "t_lc");
		RESEARCH.put("rd_hc", "t_hc");
		RESEARCH.put("rd_r", "t_r");
		RESEARCH.put("rd_c", "t_c");
	}

	/** Resource production per hour of a resource building at `level` (level 0 still gives a trickle). */
	public static int production(int level) {
		return level <= 0 ? 5 : (int) Math.round(30 * Math.pow(1.163, level - 1));
	}

	public static int warehouseCapacity(int level) {
		return (int) Math.round(1000 * Math.pow(1.23, Math.max(level, 1) - 1));
	}

	public static int populationCap(int farmLevel) {
		return (int) Math.round(240 * Math.pow(1.17, Math.max(farmLevel, 1) - 1));
	}

	/** Research cost of level `level` of research key: {wood, clay, iron, people}. */
	public static int[] researchCost(String key, int level) {
		Troop t = TROOPS.get(RESEARCH.get(key));
		double f = 4 * Math.pow(1.5, level - 1);
		return new int[] { (int) (t.wood * f), (int) (t.clay * f), (int) (t.iron * f), 0 };
	}

	public static int researchSeconds(String key, int level) {
		return TROOPS.get(RESEARCH.get(key)).seconds * 5 * level;
	}

	/** Gold for finishing something at once: one gold per started 5 minutes, at least 1. */
	public static int goldForSeconds(long seconds) {
		return (int) Math.max(1, (seconds + 299) / 300);
	}
}
