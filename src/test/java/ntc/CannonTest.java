/*
 * Runs real Robocode battles of ntc.Cannon against sample robots or against itself, then checks
 * its behaviour from the recorded turn snapshots: colours, wins, radar lock, orbiting, gun power
 * and hit rate, and a change of driving after a first-round death. Each test calls battle first,
 * which fills the shared turns list and results array through the listener. The assertions then
 * walk turns in order, comparing each snapshot with the one before it to spot new rounds and
 * unchanged speeds. The tests treat index 0 as Cannon, the first robot listed.
 */
package ntc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.util.*;

import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.util.Utils;

/** Each test runs a headless 800x600 battle of ntc.Cannon in Robocode's engine and reads its turn snapshots. */
class CannonTest {
    /**
     * Holds every turn of every round in order. JUnit 5 makes a new instance for each test, so one
     * test's turns never mix with another's.
     */
    private final List<ITurnSnapshot> turns = new ArrayList<>();
    private BattleResults[] results;

    private void battle(int rounds, String robots) {
        // The robocode.dir system property must name a Robocode installation, since the engine and
        // its robot repository are read from there.
        RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("robocode.dir")));
        engine.addBattleListener(new BattleAdaptor() {
            @Override public void onTurnEnded(TurnEndedEvent e) { turns.add(e.getTurnSnapshot()); }
            @Override public void onBattleCompleted(BattleCompletedEvent e) { results = e.getIndexedResults(); }
        });
        // Passing true waits until the battle ends, so turns and results are complete before the
        // engine is closed and the test reads them.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), engine.getLocalRepository(robots)), true);
        engine.close();
    }

    /** The enemy's direction as seen from the robot, in Robocode's heading convention. */
    private static double bearing(IRobotSnapshot from, IRobotSnapshot to) {
        // With dx as the first argument and dy as the second, 0 points north and angles grow
        // clockwise, as in Robocode. For example, an enemy due east gives π/2.
        return Math.atan2(to.getX() - from.getX(), to.getY() - from.getY());
    }

    /**
     * Expects exactly two robots in the snapshot.
     */
    private static boolean bothLive(IRobotSnapshot[] r) {
        return r[0].getState() != RobotState.DEAD && r[1].getState() != RobotState.DEAD;
    }

    @Test
    void startsInItsColoursAndBeatsASittingDuck() {
        battle(3, "ntc.Cannon*,sample.SittingDuck");
        for (ITurnSnapshot t : turns) {
            IRobotSnapshot c = t.getRobots()[0];
            // Checked on every recorded turn of every round, so the colours must already be set by
            // the end of the first turn.
            assertEquals(Color.WHITE.getRGB(), c.getBodyColor());
            assertEquals(Color.RED.getRGB(), c.getGunColor());
            assertEquals(Color.GRAY.getRGB(), c.getRadarColor());
        }
        // Firsts counts rounds won, so Cannon must win all three rounds.
        assertEquals(3, results[0].getFirsts());
        assertEquals(0, results[1].getFirsts());
    }

    @Test
    void radarStaysOnTheEnemy() {
        battle(2, "ntc.Cannon*,sample.Crazy");
        int seen = 0, locked = 0;
        for (ITurnSnapshot t : turns) {
            IRobotSnapshot[] r = t.getRobots();
            // The first 20 turns are skipped to give the radar time to find the enemy. After that,
            // the radar must point within 0.3 rad of the enemy on more than 90% of turns.
            if (t.getTurn() > 20 && bothLive(r)) {
                seen++;
                if (Math.abs(Utils.normalRelativeAngle(r[0].getRadarHeading() - bearing(r[0], r[1]))) < 0.3) locked++;
            }
        }
        assertTrue(locked > 0.9 * seen, locked + " of " + seen);
    }

    @Test
    void orbitsAtFullSpeedAndTurnsBackAtWalls() {
        battle(10, "ntc.Cannon*,sample.SittingDuck");
        int seen = 0, perpendicular = 0, full = 0, hits = 0;
        double sign = 0;
        for (int i = 1; i < turns.size(); i++) {
            ITurnSnapshot t = turns.get(i);
            IRobotSnapshot[] r = t.getRobots();
            double v = Math.signum(r[0].getVelocity());
            // At the start of each round the direction is cleared, so the first moving turn of the
            // round sets it again.
            if (t.getRound() != turns.get(i - 1).getRound()) sign = 0;
            if (!bothLive(r)) continue;
            // each wall hit reverses the way it drives; nothing else does against a duck that never fires
            if (r[0].getState() == RobotState.HIT_WALL) {
                hits++;
                sign = -sign;
            } else if (v != 0) {
                if (sign == 0) sign = v;
                assertEquals(sign, v, "round " + t.getRound() + " turn " + t.getTurn());
            }
            if (t.getTurn() < 20) continue;
            seen++;
            // An absolute cosine below 0.5 puts the body between 60° and 120° off the bearing,
            // which is within 30° of perpendicular in either direction of travel.
            if (Math.abs(Math.cos(r[0].getBodyHeading() - bearing(r[0], r[1]))) < 0.5) perpendicular++;
            // 8 is Robocode's top speed.
            if (Math.abs(r[0].getVelocity()) == 8) full++;
        }
        assertTrue(hits > 0);
        assertTrue(perpendicular > 0.7 * seen, perpendicular + " of " + seen);
        assertTrue(full > 0.6 * seen, full + " of " + seen);
    }

    @Test
    void gunLearnsToHitWalls() {
        battle(5, "ntc.Cannon*,sample.Walls");
        Set<Integer> fired = new HashSet<>(), hit = new HashSet<>();
        for (int i = 1; i < turns.size(); i++) {
            // its energy before and after the turn: a hit or a wall in that turn can leave less than 3 for the shot
            double energy = Math.min(turns.get(i - 1).getRobots()[0].getEnergy(), turns.get(i).getRobots()[0].getEnergy());
            for (IBulletSnapshot b : turns.get(i).getBullets()) {
                if (b.getOwnerIndex() != 0) continue;
                // add returns true only the first time a bullet id is seen, so each bullet's power
                // is checked once.
                if (fired.add(b.getBulletId()))
                    assertTrue(b.getPower() == 3 || energy < 3, b.getPower() + " at energy " + energy);
                if (b.getState() == BulletState.HIT_VICTIM) hit.add(b.getBulletId());
            }
        }
        // More than one bullet in five must hit Walls.
        assertTrue(hit.size() > 0.2 * fired.size(), hit.size() + " of " + fired.size());
    }

    @Test
    void flattensAfterDyingInTheFirstRound() {
        battle(2, "ntc.Cannon*,ntc.Cannon*");
        // Indexed as [round][robot].
        int[][] steady = new int[2][2], seen = new int[2][2];
        boolean[] died = new boolean[2];
        for (int i = 1; i < turns.size(); i++) {
            ITurnSnapshot t = turns.get(i);
            IRobotSnapshot[] r = t.getRobots(), p = turns.get(i - 1).getRobots();
            for (int k = 0; k < 2; k++) {
                double v = Math.abs(r[k].getVelocity());
                died[k] |= t.getRound() == 0 && r[k].getState() == RobotState.DEAD;
                if (t.getTurn() < 2 || !bothLive(r)) continue;
                seen[t.getRound()][k]++;
                // A nonzero speed below 8 that is unchanged from the previous turn counts as
                // steady cruising at reduced speed.
                if (v > 0 && v < 8 && v == Math.abs(p[k].getVelocity())) steady[t.getRound()][k]++;
            }
        }
        assertTrue(died[0] || died[1]);
        for (int k = 0; k < 2; k++) {
            assertTrue(steady[0][k] < 0.05 * seen[0][k], "first round");
            // A robot that died in round 0 must cruise steadily on more than 20% of its round-1
            // turns, and a robot that survived must not.
            assertEquals(died[k], steady[1][k] > 0.2 * seen[1][k], "robot " + k + " died in the first round: " + died[k]);
        }
    }
}
