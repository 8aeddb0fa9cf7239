package ntc;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.Condition;
import robocode.DeathEvent;
import robocode.HitWallEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Static fields outlive each round's robot instance, so the stored data points, the flat flag and
 * the movement state carry over for the whole battle.
 */
public class Cannon extends AdvancedRobot {
    private static final double maxVel = 9.0, minVel = 1.0, favDist = 170.0;

    @Override
    public void run() {
        setColors(Color.WHITE, Color.RED, Color.GRAY);
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        lastEnemyVel = 0;
        for (;;) {
            // Keeps the radar spinning whenever no scan handler has set a radar turn.
            turnRadarRightRadians(Double.POSITIVE_INFINITY);
        }
    }
    
    /**
     * The sign of dir sets the movement direction and its size sets the speed; enemyEnergy holds
     * the enemy energy seen at the last check.
     */
    static double dir = 1.0, enemyEnergy;
    static boolean flat;

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        // In flat mode, an energy drop since the last scan counts as enemy fire: dir becomes
        // random in [-8, 8) and max velocity |dir| + 1, so 1 to 9. enemyEnergy only updates while
        // flat is true.
        if (flat && enemyEnergy > (enemyEnergy = e.getEnergy()))
            setMaxVelocity(Math.abs(dir = Math.random() * 16.0 - 8.0) + minVel);
        {    
            double absBearing = e.getBearingRadians(), dist = e.getDistance();
            // Moves at right angles to the enemy, tilted by up to one radian toward it when
            // farther than favDist and away when closer; dir's sign keeps the tilt right when
            // backing up.
            setTurnRightRadians(Utils.normalRelativeAngle(absBearing + Math.PI / 2 - (Math.random() * Math.signum((dist - favDist) * dir))));
            setAhead(dir * Double.POSITIVE_INFINITY);
            // Turning twice the gap makes the radar overshoot the enemy, so it keeps sweeping back
            // over it.
            setTurnRadarRightRadians(Utils.normalRelativeAngle((absBearing += getHeadingRadians()) - getRadarHeadingRadians()) * 2.0);
            int size = dcdata.size();
            // Drops the oldest point so the buffer stays at POINTS.
            if (size >= POINTS) {
                dcdata.remove(0);
                size--;
            }
            Wave w = new Wave();
            enemyX = (w.fireX = getX()) + Math.sin(absBearing) * dist;
            enemyY = (w.fireY = getY()) + Math.cos(absBearing) * dist;
            w.absBearing = absBearing;
            // data point
            double dataPoint[] = w.dataPoint = new double[] {
                // GF
                0.0,
                // squared distance from center
                center.distanceSq(enemyX, enemyY) * 4.435612646818778e-06,
                // lastenemyvel
                ((Math.abs(lastEnemyVel) - Math.abs(lastEnemyVel = e.getVelocity()) + 8.0) * 0.0875),
                // lat vel
                (((lastEnemyVel == 0.0) ? 0.0 : (latVel = (Math.sin(e.getHeadingRadians() - absBearing) * lastEnemyVel))) + 8.0) * 0.075
            };
            // latVel keeps its old value while the enemy is stopped, so the wave reuses the last
            // known direction.
            w.dir = Math.signum(latVel);
            double bestDist = Double.POSITIVE_INFINITY;

            // Nearest-neighbour search over every feature except index 0, the stored GF; a partial
            // sum above the best stops early.
            for (int i = size; --i >= 0; ) {
                double tmp[] = dcdata.get(i), tmpDist = 0;

                for (int a = dataPoint.length; --a > 0; )
                    if ((tmpDist += dist(tmp[a], dataPoint[a])) > bestDist)
                            break;

                // older points count as farther away
                if ((tmpDist *= (dist(size, i) * 3e-07 + 1.0)) < bestDist) {
                        // With no stored points, GF keeps its last value.
                        GF = tmp[0];
                        bestDist = tmpDist;
                }
            }
            if (e.getEnergy() > 0.0)
                addCustomEvent(w);
            // Aims at the bearing offset by GF in the enemy's lateral direction plus a small dir
            // term; an enemy with zero energy gets head-on aim.
            setTurnGunRightRadians(Utils.normalRelativeAngle(absBearing - getGunHeadingRadians() + ((e.getEnergy() > 0.0) ? (w.dir * GF + 0.0058791 * (dir * e.getBearingRadians())) : 0.0 )));
            setFire(BP);
        }
    } 
    /**
     * A power-3 hit costs the enemy 12 + 4 = 16 energy; subtracting it stops the next scan from
     * reading that drop as enemy fire.
     */
    public void onBulletHit(BulletHitEvent e) { enemyEnergy -= (BP * 4) + (2.0 * Math.max(BP - 1.0, 0)); }
    public void onHitWall(HitWallEvent e) { dir = -dir; }
    /**
     * Dying in any of the first three rounds turns flat movement on for the rest of the battle.
     */
    public void onDeath(DeathEvent e) { flat = flat || getRoundNum() < 3; }

    private static final int POINTS = 6000;
    private static final double BP = 3.0;
    private static final Point2D.Double center = new Point2D.Double(400, 300);
    private static final ArrayList<double[]> dcdata = new ArrayList<>(POINTS + 5);
    private static double latVel, lastEnemyVel, GF, enemyX, enemyY;
    private static final double dist(double p, double q) { return (p -= q) * p; }
    class Wave extends Condition {
        double fireX, fireY, dir, absBearing, dist, dataPoint[];
        /**
         * The front grows 11 per tick, the speed of a power-3 bullet. Once it passes the enemy's
         * latest position, the signed angle becomes the label and the point joins dcdata.
         * Returning false means the event never fires.
         */
        @Override public boolean test()
        { if (Point2D.distance(enemyX, enemyY, fireX, fireY) < (dist += 11.0)) { dataPoint[0] = Utils.normalRelativeAngle(Math.atan2(enemyX - fireX, enemyY - fireY) - absBearing) * dir; dcdata.add(dataPoint); removeCustomEvent(this); } return false; }
    }
}
