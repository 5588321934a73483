/*
 * Simulates one road vehicle per instance: the player, a chasing car, a racing opponent, cops,
 * civilian traffic or an obstacle, chosen by the type code passed to spawn and released by
 * despawn. Each tick, update first moves the car along its LaneSystem slot. It then runs the
 * driving logic for its type, which sets targetSpeed, targetLateral and flag bits. Next
 * updateMovement turns those into speed and lateral position, and updateSpinTimers plays collision
 * animations and recentering. Neighbouring cars are handed in through setLeftTarget and
 * setRightTarget before update and are dropped at its end, and almost every behaviour is switched
 * by bits in flags.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Only constant interfaces are implemented. The constructor takes one lane slot for the life of
 * the object, while spawn and despawn switch the type in and out, so the same instance can be
 * spawned again after despawn.
 */
public final class Car implements CodeTableA, CodeTableB, PermutationTable, AssetTable, IdTable, ImageIdTable, ShortConstants, GameConstants, MenuConstants {
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    /**
     * Index set from outside by setSlot and read only by laneDistance; it is separate from
     * trackId, which rankDistance, the lane position methods and applyLaneMovement use.
     */
    private int slot = 0;
    private World world;
    private Car player;
    private int type;
    /**
     * Bit set read throughout: 1 moves, 2 despawns when far from the player, 4 counts hits, 8
     * counts as special, 16 obstacle, 64 visible, 128 AI steering, 256 launch acceleration, 512
     * accelerate, 1024 brake, 2048 and 4096 past the road edge, 8192 turbo, 32768 has side
     * targets, 131072 off-road, 262144 collision animation, 524288 recentering, 8388608 spin
     * decay.
     */
    private int flags;
    /**
     * Values 1 to 7 drive the cop logic in updateCopState; 6 is also entered by civilians in onHit
     * and by chasers through requestDestroy, and always through setState, which runs the entry
     * actions.
     */
    private short state;
    /**
     * Reset to zero by every setState call, so it measures time in the current state; cop states 5
     * and 7 read it.
     */
    private int stateTime;
    private int lifeTime;
    private int widthUnits;
    private int heightUnits;
    private int depthUnits;
    private int colorIndex;
    private FrameAnimator lights;
    private int appId;
    private int carWidth;
    private int carLength;
    /**
     * Milliseconds of blinking left; update toggles visibility while it is positive and forces the
     * car visible when it reaches zero.
     */
    private int respawnTimer;
    private LaneSystem laneSystem;
    /**
     * Lane system slot taken once in the constructor; all lane position, segment and curve queries
     * go through it.
     */
    private int trackId;
    private int speed;
    private int targetSpeed;
    private int gearAccel;
    /**
     * Braking state: brakeDecel is -1 while not braking, the first braking tick loads
     * brakeStartDecel, and each later tick adds brakeDecelGrowth so braking gets harder the longer
     * it lasts.
     */
    private int brakeStartDecel;
    private int brakeDecelGrowth;
    private int brakeDecel;
    /**
     * Brake tuning kept for cops; state 4 copies accelSaved into brakeStartDecel and brakeSaved
     * into brakeDecelGrowth when leadOnPlayer is positive, and leaving state 4 restores fixed
     * values.
     */
    private int accelSaved;
    private int brakeSaved;
    /**
     * Deceleration applied each tick while the player is off-road, computed by startCollision from
     * the speed at impact.
     */
    private int drift;
    /**
     * For the player this counts down in shifted units (dt << 6) in updateBoostTimer; enemy boosts
     * in updateEnemyBoost count it down in milliseconds.
     */
    private int boostTime;
    /**
     * Reciprocal of the last gear's top speed, set in setGearTopSpeeds, so getSpeedRatio gives
     * 65536 at full speed.
     */
    private int speedScale;
    private int direction;
    /**
     * Snapshot of lane position and lateral taken at the start of applyLaneMovement, before this
     * tick's movement.
     */
    private int prevLanePosition;
    private int lateral;
    private int targetLateral;
    private int lateralSpeed;
    private int maxLateralSpeed;
    /**
     * Sideways push added to lateral each tick and decayed toward zero in updateLateral; while it
     * is non-zero, updateSteering does not run.
     */
    private int lateralImpulse;
    /**
     * Bounds a non-player car is snapped back into by updateLateral; after a snap they return to
     * the default ±91749.
     */
    private int minLateral;
    private int maxLateral;
    private int prevLateral;
    /**
     * Random lateral target an enemy keeps on straight road until warnTimer runs out; flag
     * 33554432 marks it as chosen.
     */
    private int wanderLateral;
    private int prevGear;
    private int gear;
    private int gearCount;
    private int[] gearAccels;
    /**
     * Per-gear tables indexed by gear; selectGear copies the current gear's entries into
     * downshiftSpeed, topSpeed and gearAccel.
     */
    private int[] gearDownshiftSpeeds;
    private int[] gearTopSpeeds;
    private int downshiftSpeed;
    private int topSpeed;
    /**
     * Time accumulated at the top of a gear, in shifted units, before updateSpeed allows an
     * upshift.
     */
    private int holdTimer;
    private int spinTimer;
    private int spinLimit;
    private int lapCounter;
    private int animTimer;
    private byte unusedByte;
    /**
     * Set to player.rankDistance(this) at the start of every update and to 0 for the player
     * itself; getPlayerLead returns its negation.
     */
    private int leadOnPlayer;
    /**
     * Both timers have several uses: cueTimer paces civilian lane changes and cop states 4 and 5,
     * while warnTimer times enemy wandering and cop states 3 and 4.
     */
    private int cueTimer;
    private int warnTimer;
    /**
     * Skill level, clamped to zero or more by setSkill, used as the blend factor for every value
     * in updateSkillTuning.
     */
    private int skill;
    private int launchTimer;
    private int pauseTimer;
    /**
     * Side chosen for passing the nearest target: 0 none, 1 toward lower lateral, 2 toward higher
     * lateral.
     */
    private int overtakeSide;
    /**
     * hitTimer counts down the current flash of a new hit and hitStep counts flashes;
     * drawHealthBar reads hitTimer.
     */
    private int hitStep;
    private int hitTimer;
    // Target cars to the left/right
    private Car leftTarget;
    private Car rightTarget;
    /**
     * Nearest target from the previous chooseOvertakeLateral call; when the nearest target
     * changes, overtakeSide is reset so a new side is picked.
     */
    private Car prevTarget;
    /**
     * Car a civilian is steering around; while set, the random lane-change pick in updateCivilian
     * is skipped.
     */
    private Car blockTarget;
    private int hits;
    private int maxHits;
    // Collision cooldown
    private int collisionTimer;
    /**
     * Index into animTable of the animation playing, or -1 when none is.
     */
    private int animId;
    private int collisionYaw;
    private int collisionYawRate;
    private int collisionPosRate;
    private int collisionPosRateB;
    /**
     * Time into the current collision animation or recentering, in shifted units; startAnim and
     * startRecenter zero it.
     */
    private int animProgress;
    private int collisionDecel;
    /**
     * After animProgress passes animFrom, updateCollisionAnim scales speed down so it reaches zero
     * at animTo; an animTo of -1 turns this off.
     */
    private int animFrom;
    private int animTo;
    private int animDir;
    private int spinOffset;
    private int spinRate;
    private int rollTarget;
    private int roll;
    /**
     * Extra distance a cop aims to keep from the player, added to the player lead in
     * steerToTarget.
     */
    private int pursuitOffset;
    private short subState;
    private int unusedAv;
    /**
     * The fields from here to cruiseSpeed are recomputed from skill by updateSkillTuning and used
     * only by the enemy, overtake and cruise logic.
     */
    private int cruiseSteerRate;
    private int overtakeSteerRate;
    private int leadGapStart;
    private int leadGapEnd;
    private int leadSpeedFactorStart;
    private int leadSpeedFactorEnd;
    private int trailGapStart;
    private int trailGapEnd;
    private int trailSpeedFactorStart;
    private int trailSpeedFactorEnd;
    private int launchAccelFactor;
    private int driftRate;
    private int trailCurveInset;
    private int leadCurveInset;
    private int cruiseSpeed;
    /**
     * Enemy boost pacing in milliseconds: boostCooldown starts at 10000 after a boost ends, and
     * boostAttemptTimer waits 3000 after a failed attempt.
     */
    private int boostCooldown;
    private int boostAttemptTimer;
    private static final int[] laneRanges = {12, 10, 9, 11};
    /**
     * Indexed by the magnitude of getCurve in getTrackSpeed; entry 0 is never read there because a
     * zero curve skips the adjustment.
     */
    private static final int[] rateTable = {2621, 5242, 7864, 9830};
    /**
     * Each row is one animation, read in groups of six ints per segment: duration in shifted
     * units, yaw rate, yaw, position rate, lateral shift and second position rate. At 16 ms per
     * tick a segment of 9096 lasts about 142 ms, since animProgress grows by 16 << 6 = 1024 per
     * tick.
     */
    private static final int[][] animTable = {{9096, 0, -8000, -8000, -10000, 0, 4096, 0, -8000, -8000, -10000, 0, 9000, 0, -4000, 0, 0, 0, 9000, 0, 0, 4000, 0, 0, 10000, 0, 0, 0, 0, 0}, {9096, 0, -28000, -12000, -100000, 0, 4096, 0, -28000, -12000, -50000, 0, 9000, 0, -14000, 0, 0, 0, 9000, 0, 0, 8000, 0, 0, 10000, 0, 0, 0, 0, 0}, {10096, 0, -38000, -10000, -100000, 0, 10096, 0, -38000, 0, -100000, 0, 15192, 0, -2000, 0, 0, 0, 13768, 0, 40000, 10000, -50000, 0, 15768, 0, 48000, 10000, 0, 0, 12096, 0, 40000, 10000, 0, 0, 28000, 0, 0, -10000, 0, 0, 10000, 0, 0, 0, 0, 0}, {65536, 0, 0, 0, 0, 0}, {65536, 0, 0, 0, 0, 0}, {4096, 9000, -28000, 0, 0, 0, 9096, 9000, -56000, 0, -90000, 0, 5000, 0, -70000, 0, -70000, 0, 14096, 0, -100000, 0, -40000, 0, 5000, 0, -100000, 0, -30000, 0, 50000, 0, -100000, 0, -20000, 0}, {5096, 5000, 0, 0, 0, 0, 5096, 5000, 0, 0, 0, 0, 10000, 0, 0, 0, 0, 0}, {4096, 4000, 0, 0, 0, 0, 9096, 4000, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 14096, 0, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 20000, 0, 0, 0, 0, 0}, {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 14096, 0, -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 20000, 0, 0, 0, 0, 0}, {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -56000, 0, -10000, 0, 5000, 0, -60000, 0, -10000, 0, 14096, 0, -60000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 100000, 0, 0, 0, 0, 0}, {20000, 100000, -50000, 0, 0, 25000, 1000, 100000, -50000, 0, -20000, 25000, 20000, 100000, -50000, 0, -20000, 0}, {131072, 0, 0, 0, 0, 0}, {131072, 0, 0, 0, 0, 0}};
    /**
     * Counts down by dt in updateCopState and is reloaded to 300 when it goes negative, giving a
     * repeating 300 ms cycle read through getGlobalTimer.
     */
    private int globalTimer;

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final boolean lacksFlag(int mask) {
        return (flags & mask) == 0;
    }

    public final void setFlag(int mask) {
        flags |= mask;
    }

    public final void clearFlag(int mask) {
        flags &= ~mask;
    }

    public final FrameAnimator getLights() {
        return this.lights;
    }

    public final int getWidthUnits() {
        return this.widthUnits;
    }

    public final int getHeightUnits() {
        return this.heightUnits;
    }

    public final int getDepthUnits() {
        return this.depthUnits;
    }

    public final int getColorIndex() {
        return this.colorIndex;
    }

    public final void setWidthUnits(int value) {
        this.widthUnits = value;
    }

    public final void setHeightUnits(int value) {
        this.heightUnits = value;
    }

    public final void setDepthUnits(int value) {
        this.depthUnits = value;
    }

    public final void setColorIndex(int value) {
        this.colorIndex = value;
    }

    /**
     * Bit 64; despawn clears it, and setState(7) clears it along with every other flag.
     */
    public final void setVisible(boolean on) {
        if (on) {
            setFlag(64);
        } else {
            clearFlag(64);
        }
    }

    public final boolean isVisible() {
        return hasFlag(64);
    }

    public final int getPrevLanePosition() {
        return this.prevLanePosition;
    }

    public final int getPrevLateral() {
        return this.prevLateral;
    }

    /**
     * updateSpeed reads bit 512 only in its player branch; other cars move toward targetSpeed
     * whether or not the bit is set.
     */
    public final void setAccelerating(boolean on) {
        if (on) {
            setFlag(512);
        } else {
            clearFlag(512);
        }
    }

    public final boolean isAccelerating() {
        return hasFlag(512);
    }

    /**
     * Both branches of updateSpeed read bit 1024, and the AI methods clear and set it themselves
     * each tick, so outside calls mainly matter for the player.
     */
    public final void setBraking(boolean on) {
        if (on) {
            setFlag(1024);
        } else {
            clearFlag(1024);
        }
    }

    public final boolean isBraking() {
        return hasFlag(1024);
    }

    public final void setLateralSpeed(int value) {
        this.lateralSpeed = value;
    }

    public final int getLateralSpeed() {
        return this.lateralSpeed;
    }

    public final void setLateral(int value) {
        this.lateral = value;
    }

    public final int getLateral() {
        return this.lateral;
    }

    public final int getMinLateral() {
        return this.minLateral;
    }

    public final int getMaxLateral() {
        return this.maxLateral;
    }

    public final int getLateralImpulse() {
        return this.lateralImpulse;
    }

    public final void setLateralImpulse(int value) {
        this.lateralImpulse = value;
    }

    public final void setSpinTimer(int value) {
        this.spinTimer = value;
    }

    public final int getSpinTimer() {
        return this.spinTimer;
    }

    public final void setSpinLimit(int value) {
        this.spinLimit = value;
    }

    public final int getSpinLimit() {
        return this.spinLimit;
    }

    /**
     * spawn sets the counter to -1, so the first call gives 0.
     */
    public final void incrementLap() {
        this.lapCounter++;
    }

    public final int getLapCounter() {
        return this.lapCounter;
    }

    public final void markEnded() {
        this.flags |= 0x8000000;
    }

    /**
     * Switching boosting on also calls setTurbo(false), which refills boostTime and, for the
     * player, notifies the World through onBoostOff.
     */
    public final void setBoosting(boolean on) {
        if (on) {
            setFlag(16384);
            setTurbo(false);
        } else {
            clearFlag(16384);
        }
    }

    public final boolean isBoosting() {
        return hasFlag(16384);
    }

    public final int getLeadOnPlayer() {
        return this.leadOnPlayer;
    }

    public final int getPlayerLead() {
        return -this.leadOnPlayer;
    }

    public final int getLateralToPlayer() {
        return lateralTo(this.player);
    }

    /**
     * Positive when the other car has the higher lateral value; chooseOvertakeLateral and
     * avoidNeighbors choose sides from this sign.
     */
    public final int lateralTo(Car other) {
        return other.lateral - this.lateral;
    }

    public final int getSpeed() {
        return this.speed;
    }

    public final boolean isOffRoad() {
        return hasFlag(131072);
    }

    public final boolean isTurboOn() {
        return hasFlag(8192);
    }

    /**
     * Turbo only starts while boostTime is above zero; any other call, including a request with
     * boostTime used up, goes through disableTurbo, which refills boostTime to 196608.
     */
    public final void setTurbo(boolean on) {
        if (on && this.boostTime > 0) {
            enableTurbo();
            this.world.game.playSound(11);
            return;
        }
        disableTurbo();
    }

    public final int getBoostTime() {
        return this.boostTime;
    }

    public final void setBoostTime(int value) {
        this.boostTime = value;
    }

    public final void setFlag65536(boolean on) {
        if (on) {
            setFlag(65536);
        } else {
            clearFlag(65536);
        }
    }

    public final int getHits() {
        return this.hits;
    }

    public final int getMaxHits() {
        return this.maxHits;
    }

    /**
     * Only a lower bound is enforced; a skill above 65536 reaches Fixed.lerp unchanged.
     */
    public final void setSkill(int value) {
        this.skill = value;
        // Skill is clamped to zero or more, then all skill-scaled tuning values are recomputed.
        this.skill = Math.max(0, this.skill);
        updateSkillTuning();
    }

    public final void setAppearanceId(int value) {
        this.appId = value;
        refreshSize();
    }

    public final void setSlot(int value) {
        this.slot = value;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final void setSubState(short value) {
        this.subState = value;
    }

    public final short getSubState() {
        return this.subState;
    }

    public final int getState() {
        return this.state;
    }

    public final int getAppearanceId() {
        return this.appId;
    }

    public final void setSpinRate(int value) {
        this.spinRate = value;
    }

    public final int getType() {
        return this.type;
    }

    public final boolean isPlayer() {
        return this.type == 0;
    }

    /**
     * spawn and despawn use this test, after the civilian types 6 and 7, to choose which World
     * spawn counter to update.
     */
    public final boolean isPlayerOrSpecial() {
        return isPlayer() || hasFlag(8);
    }

    /**
     * Only moving civilians; the stationary types 8 and 9 are not included.
     */
    public static final boolean isCivilianType(int t) {
        return t == 6 || t == 7;
    }

    public final void setSpeed(int value) {
        this.speed = value;
    }

    public final int getDirection() {
        return this.direction;
    }

    /**
     * With speedScale set by setGearTopSpeeds, a car at its last gear's top speed gives 65536.
     */
    public final int getSpeedRatio() {
        return Fixed.mul(this.speed, this.speedScale);
    }

    public final int getGear() {
        return this.gear;
    }

    public final int getAnimTimer() {
        return this.animTimer;
    }

    public final void setAnimTimer(int value) {
        this.animTimer = value;
    }

    public final boolean hasCollisionFlag() {
        return hasFlag(262144);
    }

    /**
     * Starts unspawned (type -1) and takes its lane slot immediately, so the World's lane system
     * must exist before any Car is built.
     */
    public Car(World world) {
        this.world = world;
        this.type = -1;
        this.state = 0;
        this.stateTime = 0;
        this.lifeTime = 0;
        this.lights = null;
        this.laneSystem = world.getLaneSystem();
        this.trackId = this.laneSystem.allocSlot();
    }

    private final void log(String text) {
    }

    /**
     * Resets the driving state, then applies per-type settings; it returns false, after
     * despawning, for any type it does not handle. Type 2 keeps only the reset values.
     */
    public final boolean spawn(int type) {
        GameCanvas canvas = GameCanvas.getInstance();
        this.type = type;
        this.state = 0;
        this.stateTime = 0;
        this.lifeTime = 0;
        this.appId = -1;
        this.carWidth = 0;
        this.carLength = 0;
        this.speed = 0;
        this.targetSpeed = 0;
        this.gearAccel = 0;
        // Default braking, overridden by several types below: start at 393216 and grow by 65536
        // per shifted unit.
        this.brakeStartDecel = 393216;
        this.brakeDecel = -1;
        this.brakeDecelGrowth = 65536;
        this.boostTime = 196608;
        this.speedScale = 0;
        this.direction = 0;
        this.prevLanePosition = 0;
        this.lateral = 0;
        this.targetLateral = 0;
        this.lateralSpeed = 0;
        this.maxLateralSpeed = 65536;
        this.lateralImpulse = 0;
        this.minLateral = 0;
        this.maxLateral = 0;
        this.prevLateral = 0;
        this.prevGear = 0;
        this.gear = 0;
        this.gearCount = 1;
        this.gearAccels = null;
        this.gearDownshiftSpeeds = null;
        this.gearTopSpeeds = null;
        this.downshiftSpeed = 0;
        this.topSpeed = 0;
        this.holdTimer = 0;
        this.spinTimer = 0;
        this.spinLimit = 0;
        this.lapCounter = -1;
        this.animTimer = 0;
        this.unusedByte = 0;
        this.leadOnPlayer = 0;
        this.flags = 0;
        this.cueTimer = 0;
        this.warnTimer = -1;
        this.skill = 0;
        this.overtakeSide = 0;
        this.leftTarget = null;
        this.blockTarget = null;
        this.hits = 0;
        this.maxHits = 0;
        this.collisionTimer = 0;
        this.animId = -1;
        this.collisionYaw = 0;
        this.collisionYawRate = 0;
        this.collisionPosRate = 0;
        this.collisionPosRateB = 0;
        this.animProgress = 0;
        this.animFrom = 0;
        this.animTo = 0;
        this.animDir = 0;
        this.spinOffset = 0;
        this.spinRate = 0;
        this.rollTarget = 0;
        this.roll = 0;
        this.pursuitOffset = 0;
        this.subState = -1;
        this.unusedAv = 0;
        this.launchTimer = 0;
        // Sets the lateral limits to ±91749 before any type-specific lateral is applied.
        resetLateralLimits();
        // Every car holds a reference to the World's player; the player case below replaces it
        // with itself.
        this.player = this.world.getPlayer();
        switch (type) {
            case 0:
                log("Player car");
                // 65 is 64 | 1: visible and moving, but no AI steering, so lateral motion for the
                // player comes from outside code.
                setFlag(65);
                this.appId = 4;
                this.player = this;
                break;
            case 1:
                Car leader = this.player;
                this.appId = 4;
                // 137 is 128 | 8 | 1: AI steering, special and moving. The chaser starts 204800
                // faster than the player.
                setFlag(137);
                this.targetSpeed = leader.getSpeed() + 204800;
                this.speed = leader.getSpeed() + 204800;
                break;
            case 2:
                break;
            case 3:
                log("Enemy car");
                // The enemy waits 2000 to 3000 ms before updateEnemy starts steering, while
                // launchTimer keeps the launch bit 256 set for the first 2000 ms.
                this.pauseTimer = canvas.randomInt(2000, 3000);
                // 393 is 256 | 128 | 8 | 1: launch acceleration, AI steering, special and moving.
                // Enemies keep appId -1, so refreshSize leaves their size at zero until
                // setAppearanceId is called.
                setFlag(393);
                this.lateral = -45875;
                this.maxLateralSpeed = 72089;
                this.launchTimer = 2000;
                // brakeDecel is -1 here, so brakeStartDecel becomes -2.
                this.brakeStartDecel = this.brakeDecel << 1;
                break;
            // Type 5 becomes a cop with bit 0x8000000 set, then falls into the cop setup.
            case 5:
                this.type = 4;
                markEnded();
            case 4:
                log("Cop car");
                this.appId = 8;
                // 197 is 128 | 64 | 4 | 1: AI steering, visible, counts hits and moving. The
                // lights start on a random frame so cops do not flash in step.
                setFlag(197);
                this.lights = AnimManager.createAnimState();
                this.lights.play(60, false, true);
                this.lights.setFrame(canvas.randomInt(0, this.lights.getFrameCount() - 1));
                this.lateral = 45875;
                this.targetLateral = 45875;
                this.maxLateralSpeed = 91750;
                this.maxHits = 4;
                this.brakeStartDecel = 425984;
                this.accelSaved = Fixed.lerp(19660, 327680, 0);
                this.brakeSaved = Fixed.lerp(0, 32767, 0);
                // setState(2) sets the cruise target of speed 409600 at lateral 45875, which state
                // 2 holds in updateCopState.
                setState((short) 2);
                break;
            case 6:
                log("Civilian car");
                this.appId = canvas.randomAppearance();
                // 8388739 is 8388608 | 128 | 2 | 1: spin decay, AI steering, despawn when far and
                // moving.
                setFlag(8388739);
                this.targetSpeed = 409600;
                this.speed = 409600;
                this.topSpeed = 409600;
                this.gearAccel = 40960;
                this.lateral = 45875;
                this.targetLateral = this.lateral;
                this.maxLateralSpeed = 13107;
                this.cueTimer = 3000;
                this.brakeStartDecel = 327680;
                this.brakeDecelGrowth = 524288;
                break;
            case 7:
                log("Reverse civilian car");
                this.appId = canvas.randomAppearance();
                GameCanvas.logMessage(this.appId != -1, "civilian car appearance == -1 !");
                setFlag(8388739);
                // The reverse civilian runs with direction 1 at a creeping 20480. updateCivilian
                // raises it to 409600 while the player is slow.
                this.targetSpeed = 20480;
                this.speed = 20480;
                this.topSpeed = 409600;
                this.gearAccel = 40960;
                this.direction = 1;
                this.lateral = -45875;
                this.targetLateral = this.lateral;
                this.lateralSpeed = 13107;
                this.cueTimer = 3000;
                break;
            case 8:
                log("Civilian stationary car");
                this.appId = canvas.randomAppearance();
                // 8388611 lacks bit 128, so stationary civilians never steer; they still move
                // under bit 1 but target speed 0.
                setFlag(8388611);
                this.targetSpeed = 0;
                this.speed = 0;
                this.topSpeed = 0;
                this.gearAccel = 0;
                this.brakeStartDecel = 327680;
                this.brakeDecelGrowth = 524288;
                break;
            case 9:
                log("Reverse stationary civilian car");
                this.appId = canvas.randomAppearance();
                GameCanvas.logMessage(this.appId != -1, "civilian car appearance == -1 !");
                setFlag(8388611);
                this.targetSpeed = 0;
                this.speed = 0;
                this.topSpeed = 0;
                this.gearAccel = 0;
                this.direction = 1;
                this.brakeStartDecel = 327680;
                this.brakeDecelGrowth = 524288;
                break;
            case 10:
            case 11:
            case 13:
                log("Obstacle");
                // Only bit 16 is set: no movement or steering, not visible, and despawned when a
                // collision animation finishes.
                this.speed = 0;
                setFlag(16);
                break;
            default:
                despawn();
                return false;
        }
        // Must run after appId is chosen, since it reads car dimensions for that appearance.
        refreshSize();
        if (this.type == 6 || this.type == 7) {
            this.world.onCivilianSpawned();
        } else if (isPlayerOrSpecial()) {
            this.world.onCarSpawned();
        }
        return true;
    }

    /**
     * With appId -1 the previous carWidth and carLength are kept; spawn zeroes them first, so a
     * new car without an appearance has size zero.
     */
    private final void refreshSize() {
        GameCanvas canvas = this.world.game;
        if (this.appId != -1) {
            // Only direction 0 and 1 take this branch, swapping width and length for
            // orientation.
            if (this.direction != 1 && this.direction != 0) {
                this.carLength = canvas.getCarWidth(this.appId);
                this.carWidth = canvas.getCarLength(this.appId);
                return;
            }
            // Directions 0 and 1 take the dimensions as given; any other direction swaps them.
            this.carLength = canvas.getCarLength(this.appId);
            this.carWidth = canvas.getCarWidth(this.appId);
        }
    }

    /**
     * The step is proportional to spinRate, so the spin offset grows by each step while spinRate
     * decays toward zero and stops exactly at zero, whichever sign it started with.
     */
    private final void decaySpin(int dt) {
        int shifted = dt << 6;
        int spinStep = Fixed.mul(Fixed.mul(823550, Fixed.div(this.spinRate, 411775)), shifted);
        this.spinOffset += spinStep;
        if (this.spinRate > 0) {
            this.spinRate -= spinStep;
            if (this.spinRate < 0) {
                this.spinRate = 0;
                return;
            }
            return;
        }
        this.spinRate -= spinStep;
        if (this.spinRate > 0) {
            this.spinRate = 0;
        }
    }

    /**
     * Eases roll toward a tilt set by lateral motion; the clamp after each step stops roll from
     * overshooting rollTarget, and when they are equal the second branch adds a step and clamps
     * straight back.
     */
    private final void updateRoll(int dt) {
        int shifted = dt << 6;
        // Roll target follows lateral speed plus lateral impulse relative to maxLateralSpeed; roll
        // moves toward it at 0.5 per shifted unit.
        this.rollTarget = -Fixed.mul(12868, Fixed.div(this.lateralSpeed + this.lateralImpulse, this.maxLateralSpeed));
        int rollStep = Fixed.mul(32768, shifted);
        if (this.rollTarget < this.roll) {
            this.roll -= rollStep;
            if (this.roll < this.rollTarget) {
                this.roll = this.rollTarget;
                return;
            }
            return;
        }
        this.roll += rollStep;
        if (this.roll > this.rollTarget) {
            this.roll = this.rollTarget;
        }
    }

    /**
     * Setting targetLateral too keeps updateSteering from pulling the car away from the new
     * lateral position.
     */
    public final void placeAt(int lane, int newLateral) {
        this.laneSystem.setLanePosition(this.trackId, lane);
        this.lateral = newLateral;
        this.targetLateral = newLateral;
    }

    /**
     * In the two collisionYaw bands tested here the car is sideways on the road, so length is
     * returned as its across-road width; outside them, width is returned.
     */
    public final int widthAcross() {
        int absAngle = Math.abs(this.collisionYaw);
        if ((absAngle > 51472 && absAngle < 102944) || (absAngle > 257359 && absAngle < 308831)) {
            return this.carLength;
        }
        return this.carWidth;
    }

    /**
     * Projects the half-width and half-length onto the heading, including the World's extra yaw
     * for the player, and doubles the result; the 0.85 scale makes a turned car count as slightly
     * shorter.
     */
    public final int projectedLength() {
        int halfWidth = this.carWidth >> 1;
        int halfLength = this.carLength >> 1;
        int heading = getEffectiveYaw();
        if (isPlayer()) {
            heading += this.world.getExtraYaw();
        }
        int absHeading = Math.abs(heading);
        int scale = 65536;
        // Above a heading of 6553 the result is scaled to 0.85.
        if (absHeading > 6553) {
            scale = 55705;
        }
        int sinVal = Fixed.sin(absHeading);
        int cosVal = Fixed.cos(absHeading);
        return Math.abs(Fixed.mul(Fixed.mul(halfWidth, sinVal) + Fixed.mul(halfLength, cosVal), scale)) << 1;
    }

    public final int lengthAlong() {
        int absAngle = Math.abs(this.collisionYaw);
        if ((absAngle > 51472 && absAngle < 102944) || (absAngle > 257359 && absAngle < 308831)) {
            return this.carWidth;
        }
        return this.carLength;
    }

    /**
     * Companion to projectedLength with the terms swapped, giving the across-road extent for the
     * current heading.
     */
    public final int projectedWidth() {
        int halfWidth = this.carWidth >> 1;
        int halfLength = this.carLength >> 1;
        int heading = getEffectiveYaw();
        if (isPlayer()) {
            heading += this.world.getExtraYaw();
        }
        int absHeading = Math.abs(heading);
        int cosVal = Fixed.cos(absHeading);
        int sinVal = Fixed.sin(absHeading);
        return Math.abs(-Fixed.mul(halfWidth, cosVal) + Fixed.mul(halfLength, sinVal)) << 1;
    }

    /**
     * Only moving non-player cars in direction 0 above speed 368640 qualify for the overtake
     * request in update.
     */
    public final boolean canOvertake() {
        return hasFlag(1) && this.type != 0 && getSpeed() > 368640 && this.direction == 0;
    }

    /**
     * Updates the World counter that matches the current type before type is cleared, so the
     * counter test sees the type the car had.
     */
    public void despawn() {
        if (this.type == 6 || this.type == 7) {
            this.world.onCivilianDespawned();
        } else if (isPlayerOrSpecial()) {
            this.world.onCarDespawned();
        }
        this.type = -1;
        this.state = 0;
        clearFlag(64);
        this.lights = null;
    }

    public final boolean isSpawned() {
        return this.type != -1;
    }

    /**
     * Ends any respawn blink at once and shows the car.
     */
    public final void resetRespawn() {
        this.respawnTimer = 0;
        setVisible(true);
    }

    /**
     * Order matters: leadOnPlayer is refreshed before the type logic reads it, lane movement
     * happens before state timers, and the targets given by setLeftTarget and setRightTarget are
     * cleared last, so they must be supplied again before every update.
     */
    public void update(int dt) {
        if (this.type == 0) {
            this.leadOnPlayer = 0;
        } else {
            this.leadOnPlayer = this.player.rankDistance(this);
        }
        applyLaneMovement(dt);
        this.lifeTime += dt;
        this.stateTime += dt;
        if (this.respawnTimer > 0) {
            // Blink while the respawn timer runs
            boolean blink = false;
            // Blinks on a 360 ms cycle: remainders 181 to 359 show the car and 0 to 180 hide it.
            // For example, 1000 gives 280 (shown) and 900 gives 180 (hidden).
            if (this.respawnTimer % 360 > 180) {
                blink = true;
            }
            setVisible(blink);
            this.respawnTimer -= dt;
            if (this.respawnTimer <= 0) {
                this.respawnTimer = 0;
                setVisible(true);
            }
        }
        if (this.lights != null) {
            this.lights.update(dt);
        }
        // prevGear stores the gear from before this tick's updates.
        this.prevGear = this.gear;
        // The type logic may despawn the car, which is why isSpawned is checked before movement.
        switch (this.type) {
            case 0:
                updatePlayerCar(dt);
                break;
            case 1:
                updateChaser(dt);
                updateRoll(dt);
                break;
            case 3:
                updateEnemy(dt);
                updateRoll(dt);
                // Enemy boosting runs outside the tutorial, and inside it only at skill 26214 or
                // more.
                if (this.skill >= 26214 || !this.world.game.isTutorialActive()) {
                    updateEnemyBoost(dt);
                    break;
                }
                break;
            case 4:
                // During the wreck animations 11 and 12 a cop skips its state logic and roll,
                // leaving speed to the collision code.
                if (this.animId != 11 && this.animId != 12) {
                    updateCopState(dt);
                    updateRoll(dt);
                    break;
                }
                break;
            case 6:
            case 7:
                updateCivilian(dt);
                break;
        }
        if (!isSpawned()) {
            return;
        }
        // warnTimer counts down only for steering cars outside collision handling, and stops once
        // it has gone below zero.
        if (hasFlag(128) && isCollisionFree() && this.warnTimer > -1) {
            this.warnTimer -= dt;
        }
        // Movement runs before the animation timers, so a collision animation sees this tick's
        // speed and lateral.
        updateMovement(dt);
        updateSpinTimers(dt);
        if (this.hitTimer > 0) {
            updateHits(dt);
        }
        if (hasFlag(8388608) && this.spinRate != 0) {
            decaySpin(dt);
        }
        // Overtake requests are suppressed while the World holds a collision lock or the player is
        // in a collision animation.
        if (!this.world.hasCollisionLock() && !this.player.hasFlag(262144) && canOvertake()) {
            int speedHere = this.leadOnPlayer;
            int absLateral = Math.abs(getLateralToPlayer());
            // Overtake is requested only for a car just ahead of the player, within 262144 and
            // nearly the same lateral position.
            if (speedHere > 0 && speedHere < 262144 && absLateral < 26214) {
                this.world.requestOvertake(this);
            }
        }
        // Despawn window for bit 2: leadOnPlayer must stay within -262144 to 655360 (-458752 for
        // type 6). Stationary types 8 and 9 ignore the upper limit, so they are removed only past
        // the negative limit.
        if (hasFlag(2)) {
            int speedHere = this.leadOnPlayer;
            int limitMax = 655360;
            int limitMin = this.type == 6 ? -458752 : -262144;
            if (this.type == 8 || this.type == 9) {
                if (speedHere < limitMin) {
                    despawn();
                    return;
                }
            } else if (speedHere > limitMax || speedHere < limitMin) {
                despawn();
                return;
            }
        }
        clearTargets();
    }

    /**
     * Each value blends a low-skill and a high-skill end by skill. Some decrease as skill rises:
     * trailGapEnd from 1966080 to 655360, launchAccelFactor, and both curve insets. The trail
     * speed factors have equal ends, so skill does not change them.
     */
    private final void updateSkillTuning() {
        int d = this.skill;
        this.cruiseSteerRate = Fixed.lerp(26214, 65536, d);
        this.overtakeSteerRate = Fixed.lerp(78643, 131072, d);
        this.leadGapStart = Fixed.lerp(65536, 294912, d);
        this.leadGapEnd = Fixed.lerp(1310720, 1900544, d);
        this.leadSpeedFactorStart = Fixed.lerp(58982, 63569, d);
        this.leadSpeedFactorEnd = Fixed.lerp(55705, 57671, d);
        this.trailGapStart = Fixed.lerp(393216, 498073, d);
        this.trailGapEnd = Fixed.lerp(1966080, 655360, d);
        this.trailSpeedFactorStart = Fixed.lerp(66191, 66191, d);
        this.trailSpeedFactorEnd = Fixed.lerp(77987, 77987, d);
        this.launchAccelFactor = Fixed.lerp(104857, 99614, d);
        this.driftRate = Fixed.lerp(65536, 68812, d);
        this.trailCurveInset = Fixed.lerp(52428, 6553, d);
        this.leadCurveInset = Fixed.lerp(91750, 26214, d);
        this.cruiseSpeed = Fixed.lerp(516096, 786432, d);
    }

    /**
     * Sets targetSpeed from cruiseSpeed scaled by distance to the player, then picks a lateral
     * target from the road curve or a random wander, and lets an overtake pass override it.
     */
    private final void updateEnemy(int dt) {
        GameCanvas game = GameCanvas.getInstance();
        int relPos = getPlayerLead();
        int absPos = Math.abs(relPos);
        // Close to the player the enemy keeps cruiseSpeed; race type 5 also counts any negative
        // lead as in range, so ramp stays 0 there.
        boolean inRange = relPos > 0 && absPos < this.trailGapStart || relPos < 0 && absPos < this.leadGapStart || this.world.getRaceType() == 5 && relPos < 0;
        int ramp;
        if (inRange) {
            ramp = 0;
        } else if (relPos > 0) {
            ramp = Fixed.ratio(this.trailGapStart, this.trailGapEnd, absPos);
        } else {
            ramp = Fixed.ratio(this.leadGapStart, this.leadGapEnd, absPos);
        }
        int absSide = Math.abs(getLateralToPlayer());
        this.targetSpeed = this.cruiseSpeed;
        // Bit 256 gives the launch acceleration factor in updateSpeed until launchTimer, 2000 from
        // spawn, runs out.
        if (this.launchTimer > 0) {
            this.launchTimer -= dt;
            if (this.launchTimer <= 0) {
                clearFlag(256);
            }
        }
        if (!inRange) {
            int savedSpeed = this.targetSpeed;
            int speedFactor;
            if (relPos > 0) {
                speedFactor = Fixed.lerp(this.trailSpeedFactorStart, this.trailSpeedFactorEnd, ramp);
            } else {
                speedFactor = Fixed.lerp(this.leadSpeedFactorStart, this.leadSpeedFactorEnd, ramp);
            }
            this.targetSpeed = Fixed.mul(savedSpeed, speedFactor);
        } else if (relPos > 0 && !this.player.isTurboOn() && this.skill >= 6553 && lacksFlag(32768) && absSide > 32768) {
            this.targetSpeed = Fixed.mul(this.targetSpeed, this.driftRate);
        }
        // While paused, which onHit also sets to 500, speed targets still update but the lateral
        // target and steering rate are left as they were.
        if (this.pauseTimer > 0) {
            this.pauseTimer -= dt;
            return;
        }
        // On a curve the target moves to the curve's side at ±72089, pulled inward by an offset
        // that depends on the ramp.
        int side = getCurve();
        int offset = 0;
        if (side != 0) {
            // mid is halfway between trailCurveInset and leadCurveInset, and the ramp moves the
            // offset toward leadCurveInset behind or trailCurveInset ahead.
            int mid = this.trailCurveInset + (this.leadCurveInset - this.trailCurveInset >> 1);
            if (relPos < 0) {
                offset = Fixed.lerp(mid, this.leadCurveInset, ramp);
            } else {
                offset = Fixed.lerp(mid, this.trailCurveInset, ramp);
            }
        }
        if (side > 0) {
            clearFlag(33554432);
            this.targetLateral = 72089 - offset;
        } else if (side < 0) {
            clearFlag(33554432);
            this.targetLateral = -72089 + offset;
        } else {
            // Between road sides a random lateral target is kept until warnTimer runs out, then a
            // new one is drawn for 1000 to 4000 ms.
            if (!hasFlag(33554432) || this.warnTimer < 0) {
                this.wanderLateral = game.randomInt(-39321, 39321);
                setFlag(33554432);
                this.warnTimer = game.randomInt(1000, 4000);
            }
            this.targetLateral = this.wanderLateral;
        }
        // Steering rate is reset to the cruise rate each tick; only an accepted overtake raises
        // it.
        this.maxLateralSpeed = this.cruiseSteerRate;
        clearFlag(1024);
        // Passing is considered only when relPos is below 196608. The chosen lateral replaces the
        // target only if it lies further toward the chosen side.
        if (hasFlag(32768) && relPos < 196608) {
            int chosen = chooseOvertakeLateral(dt);
            if ((this.overtakeSide == 1 && this.targetLateral > chosen) || (this.overtakeSide == 2 && this.targetLateral < chosen)) {
                this.targetLateral = chosen;
                this.maxLateralSpeed = this.overtakeSteerRate;
            }
        }
    }

    private final void logTrace(String text) {
    }

    /**
     * While turbo bit 8192 is set, boostTime runs down in milliseconds; otherwise the cooldown
     * runs first, then attempts are made at most every 3000 ms.
     */
    private final void updateEnemyBoost(int dt) {
        if (hasFlag(8192)) {
            this.boostTime -= dt;
            if (this.boostTime <= 0) {
                logTrace("Turning boost off");
                stopBoost();
                return;
            }
            return;
        }
        if (this.boostCooldown <= 0) {
            int playerLead = -this.leadOnPlayer;
            int floor = -262144;
            // Boost is only tried while the player's lead lies in 0..-262144 exclusive; otherwise
            // the attempt timer does not run.
            if ((playerLead >= 0 || playerLead <= floor) && playerLead <= 0) {
                return;
            }
            // Checked case by case, the return above lets through any playerLead above -262144
            // except zero, including positive values.
            if (this.boostAttemptTimer <= 0) {
                // One attempt in ten succeeds, if randomInt includes both bounds as its use
                // elsewhere suggests; a success gives 4000 ms of turbo.
                if (GameCanvas.getInstance().randomInt(0, 99) < 10) {
                    logTrace("Successful boost attempt");
                    startBoost();
                    return;
                } else {
                    logTrace("Failed boost attempt");
                    this.boostAttemptTimer = 3000;
                    return;
                }
            }
            this.boostAttemptTimer -= dt;
            return;
        }
        this.boostCooldown -= dt;
    }

    /**
     * Sets turbo for 4000 ms; stopBoost then starts a 10000 ms cooldown before the next attempt.
     */
    private final void startBoost() {
        setFlag(8192);
        this.boostTime = 4000;
    }

    private final void stopBoost() {
        clearFlag(8192);
        this.boostCooldown = 10000;
    }

    /**
     * Tracks the player's speed: it picks a gear by its own speed, sets targetSpeed around the
     * player's, and holds a lateral of 19661 unless passing a target.
     */
    private final void updateChaser(int dt) {
        int baseline = this.player.getSpeed();
        // The chaser picks the first gear whose top speed is above its own, or the last gear when
        // none is.
        if (this.state != 6) {
            // With top speeds {200000, 400000, 600000} and speed 450000 the loop picks gear 2; at
            // speed 700000 it runs off the end and the check below also selects gear 2.
            int lane;
            int i = 0;
            while (true) {
                if (i >= this.gearCount) {
                    lane = i;
                    break;
                } else if (getGearTopSpeed(i) > getSpeed()) {
                    selectGear(i);
                    lane = i;
                    break;
                } else {
                    i++;
                }
            }
            if (lane == this.gearCount) {
                selectGear(this.gearCount - 1);
            }
            // With a player lead of -196608, gap is 65536, half of the 131072 cap, so the target
            // is the player's speed plus about 20480. A gap of zero or less puts the chaser 40960
            // below the player's speed.
            int gap = getPlayerLead() + 262144;
            if (gap > 0) {
                gap = Math.min(gap, 131072);
                this.targetSpeed = Fixed.lerp(baseline, baseline + 40960, Fixed.div(gap, 131072));
            } else {
                this.targetSpeed = baseline - 40960;
            }
        } else {
            // In state 6 the chaser drops 163840 below the player's speed and despawns once the
            // player lead exceeds 196608.
            this.targetSpeed = baseline - 163840;
            if (getPlayerLead() > 196608) {
                despawn();
                return;
            }
        }
        this.targetLateral = 19661;
        clearFlag(1024);
        if (hasFlag(32768)) {
            int chosen = chooseOvertakeLateral(dt);
            if ((this.overtakeSide != 1 || this.targetLateral <= chosen) && (this.overtakeSide != 2 || this.targetLateral >= chosen)) {
                return;
            }
            this.targetLateral = chosen;
            return;
        }
        // With no targets the side choice is forgotten, so the next pass picks afresh.
        this.overtakeSide = 0;
    }

    /**
     * For cops, state 6 sets targetSpeed to 0 and later moves to state 7, which despawns; chasers
     * and civilians handle 6 in their own update methods.
     */
    public final void requestDestroy() {
        setState((short) 6);
    }

    /**
     * Runs the flash that drawHealthBar shows for a new hit: playAnim sets hitTimer 300 and
     * hitStep 0, and each expiry adds 300 more until hitStep reaches 4, so the flash lasts about
     * 1200 ms.
     */
    private final void updateHits(int dt) {
        this.hitTimer -= dt;
        if (this.hitTimer <= 0) {
            this.hitStep++;
            if (this.hitStep < 4) {
                this.hitTimer += 300;
            }
        }
    }

    /**
     * 786432 is 262144 | 524288, so this is false during both a collision animation and
     * recentering.
     */
    private final boolean isCollisionFree() {
        return lacksFlag(786432);
    }

    /**
     * Cars without bit 1, such as obstacles, neither accelerate nor move sideways.
     */
    private void updateMovement(int dt) {
        if (!hasFlag(1)) {
            return;
        }
        updateSpeed(dt);
        updateLateral(dt);
    }

    /**
     * shifted is dt << 6, so rates apply per shifted unit; with dt 16, shifted is 1024. The player
     * follows throttle and brake bits, other cars move toward targetSpeed, and gear shifting
     * follows for cars not in state 6 and without bit 2.
     */
    private void updateSpeed(int dt) {
        int shifted = dt << 6;
        if (isPlayer()) {
            int localRate = this.gearAccel;
            int localMax = this.topSpeed;
            // Off-road, drift from startCollision takes speed away every tick, with speed kept at
            // zero or more.
            if (isOffRoad()) {
                this.speed -= Fixed.mul(this.drift, shifted);
                if (this.speed < 0) {
                    this.speed = 0;
                }
            }
            if (hasFlag(8192)) {
                if (this.world.isBoostLocked()) {
                    // Boost lock or the slingshot uses fixed multipliers 3.0 on rate and 1.2 on top
                    // speed; normal turbo further scales them by the nitro factor.
                    localRate = Fixed.mul(this.gearAccel, 196608);
                    localMax = Fixed.mul(localMax, 78643);
                } else {
                    // The nitro factor multiplies both the 3.0 rate and the 1.2 top speed, so a
                    // factor of 65536 gives the same result as the boost-lock branch.
                    int nitroFactor = GameCanvas.getInstance().getNitroFactor();
                    int scaled = Fixed.mul(196608, nitroFactor);
                    localRate = Fixed.mul(this.gearAccel, scaled);
                    localMax = Fixed.mul(localMax, Fixed.mul(78643, nitroFactor));
                }
            } else if (this.world.isSlingshotOn()) {
                localRate = Fixed.mul(this.gearAccel, 196608);
                localMax = Fixed.mul(localMax, 78643);
            }
            if (hasFlag(1024)) {
                // brakeDecel -1 means unset; braking starts from brakeStartDecel and the
                // deceleration grows by brakeDecelGrowth each tick.
                if (this.brakeDecel == -1) {
                    this.brakeDecel = this.brakeStartDecel;
                }
                this.brakeDecel += Fixed.mul(this.brakeDecelGrowth, shifted);
                this.speed -= Fixed.mul(this.brakeDecel, shifted);
                if (this.speed < 0) {
                    this.speed = 0;
                }
            } else if (hasFlag(512) && !hasFlag(131072) && this.speed < localMax) {
                this.speed += Fixed.mul(localRate, shifted);
                if (this.speed > localMax) {
                    this.speed = localMax;
                }
            }
            // Resetting brakeDecel when not braking makes each braking spell start from
            // brakeStartDecel again.
            if (!hasFlag(1024)) {
                this.brakeDecel = -1;
            }
            // Past the road edge (bit 2048) the player slows by 2.0 per shifted unit, but not
            // below 327680.
            if (hasFlag(2048) && getSpeed() > 327680) {
                this.speed -= Fixed.mul(131072, shifted);
                if (this.speed < 327680) {
                    this.speed = 327680;
                }
            }
            // During a collision animation collisionDecel, set by playAnim, slows the player
            // further.
            if (hasFlag(262144)) {
                this.speed -= Fixed.mul(this.collisionDecel, shifted);
                if (this.speed < 0) {
                    this.speed = 0;
                }
            }
            // Above localMax, such as after turbo ends, speed sinks back by 1.0 per shifted unit
            // rather than being clipped.
            if (this.speed > localMax) {
                this.speed -= Fixed.mul(65536, shifted);
            }
        } else {
            int localRate = this.gearAccel;
            int localTarget = this.targetSpeed;
            // Launch bit 256 scales the rate by launchAccelFactor; otherwise turbo raises the
            // target by 72089/65536, about 1.1, and doubles the rate.
            if (hasFlag(256)) {
                localRate = Fixed.mul(this.gearAccel, this.launchAccelFactor);
            } else if (hasFlag(8192)) {
                localTarget = Fixed.mul(this.targetSpeed, 72089);
                localRate = Fixed.mul(this.gearAccel, 131072);
            }
            // Non-player braking moves speed toward zero from either sign so a car with negative
            // speed also stops.
            if (hasFlag(1024)) {
                if (this.brakeDecel == -1) {
                    this.brakeDecel = this.brakeStartDecel;
                }
                this.brakeDecel += Fixed.mul(this.brakeDecelGrowth, shifted);
                if (this.speed > 0) {
                    this.speed -= Fixed.mul(this.brakeDecel, shifted);
                    if (this.speed < 0) {
                        this.speed = 0;
                    }
                } else {
                    this.speed += Fixed.mul(this.brakeDecel, shifted);
                    if (this.speed > 0) {
                        this.speed = 0;
                    }
                }
            } else if (this.speed > localTarget) {
                this.speed -= Fixed.mul(this.gearAccel, shifted);
                if (this.speed < localTarget) {
                    this.speed = localTarget;
                }
            } else {
                this.speed += Fixed.mul(localRate, shifted);
                if (this.speed > localTarget) {
                    this.speed = localTarget;
                }
            }
            if (!hasFlag(1024)) {
                this.brakeDecel = -1;
            }
            // Flag 2048 or 4096 (beyond the road edge, set by updateSteering) pulls speed down to
            // 163840, twice as fast for 4096.
            if (hasFlag(6144) && this.speed > 163840) {
                int step = 131072;
                if (hasFlag(4096)) {
                    step = 262144;
                }
                this.speed -= Fixed.mul(step, shifted);
                if (this.speed < 163840) {
                    this.speed = 163840;
                }
            }
            // During a collision animation collisionDecel pulls speed toward zero from either side.
            if (hasFlag(262144)) {
                if (this.speed > 0) {
                    this.speed -= Fixed.mul(this.collisionDecel, shifted);
                    if (this.speed < 0) {
                        this.speed = 0;
                    }
                } else {
                    this.speed += Fixed.mul(this.collisionDecel, shifted);
                    if (this.speed > 0) {
                        this.speed = 0;
                    }
                }
            }
        }
        // Gear shifting runs only for cars not in state 6 and without flag 2.
        if (this.state != 6 && !hasFlag(2)) {
            // At the top of a gear the car holds at topSpeed and accumulates holdTimer; only after
            // 16384 shifted units (3276 in turbo) does it shift up.
            if (this.speed >= this.topSpeed && this.gear < this.gearCount - 1) {
                int threshold = 16384;
                if (isTurboOn()) {
                    threshold = 3276;
                }
                if (this.holdTimer >= threshold) {
                    shiftUp();
                    this.holdTimer = 0;
                    return;
                }
                this.speed = this.topSpeed;
                this.holdTimer += shifted;
                return;
            } else if (this.speed < this.downshiftSpeed && this.gear > 0) {
                shiftDown();
                return;
            } else {
                return;
            }
        }
    }

    /**
     * 196608 shifted units is 3072 ms of dt, so a full player turbo lasts about three seconds
     * before it refills and switches off.
     */
    private void updateBoostTimer(int dt) {
        int shifted = dt << 6;
        if (hasFlag(8192)) {
            this.boostTime -= shifted;
            if (this.boostTime <= 0) {
                this.boostTime = 196608;
                disableTurbo();
            }
        }
    }

    /**
     * Clamps non-player cars into their limits, steers if allowed, applies and decays the impulse,
     * then keeps the car within ±91749 unless it is off-road.
     */
    private void updateLateral(int dt) {
        int shifted = dt << 6;
        // A non-player car that crossed its lateral limits is snapped back and the limits return to
        // the default ±91749.
        if (!isPlayer()) {
            if (this.lateral < this.minLateral) {
                this.lateral = this.minLateral;
                resetLateralLimits();
            } else if (this.lateral > this.maxLateral) {
                this.lateral = this.maxLateral;
                resetLateralLimits();
            }
        }
        // Steering runs only for AI-steered cars outside collision handling with no impulse
        // active.
        if (hasFlag(128) && isCollisionFree() && this.lateralImpulse == 0) {
            updateSteering(dt);
        }
        // lateralImpulse decays by 8.0 per shifted unit toward zero.
        this.lateral += Fixed.mul(this.lateralImpulse, shifted);
        if (this.lateralImpulse != 0) {
            if (this.lateralImpulse > 0) {
                this.lateralImpulse -= Fixed.mul(524288, shifted);
                if (this.lateralImpulse < 0) {
                    this.lateralImpulse = 0;
                }
            } else {
                this.lateralImpulse += Fixed.mul(524288, shifted);
                if (this.lateralImpulse > 0) {
                    this.lateralImpulse = 0;
                }
            }
        }
        // Off-road (bit 131072) cars may leave the ±91749 band; updateRecenter clears the bit
        // after the animation.
        if (lacksFlag(131072)) {
            int limit = isPlayer() ? 91749 : 91749;
            if (this.lateral < (-limit)) {
                this.lateral = -limit;
            } else if (this.lateral > limit) {
                this.lateral = limit;
            }
        }
    }

    /**
     * Spin time builds up only while not boosting; off-road vibration is requested every tick, and
     * the turbo timer runs here because only the player uses shifted-unit turbo time.
     */
    private void updatePlayerCar(int dt) {
        if (lacksFlag(16384)) {
            this.spinTimer += dt;
        }
        if (isOffRoad()) {
            world.game.vibrate(250);
        }
        updateBoostTimer(dt);
        // A player steering beyond ±72089 during a collision lock or the slingshot ends the
        // slingshot.
        if ((this.lateral < (-72089) || this.lateral > 72089) && (world.hasCollisionLock() || world.isSlingshotOn())) {
            world.endSlingshot();
        }
    }

    private final void logWarn(String text) {
    }

    /**
     * State 5 makes the cop close in on the player's lateral position with pursuitOffset falling
     * to zero over 2000 ms.
     */
    public final void requestCrash() {
        setState((short) 5);
    }

    /**
     * False before the World has started; afterwards true within 557056 either way of the player.
     */
    private final boolean isNearPlayer() {
        int relPos = getPlayerLead();
        return this.world.isStarted() && Math.abs(relPos) <= 557056;
    }

    /**
     * Cop state machine: 1 waits stopped, 2 cruises at 409600, 3 pursues, 4 follows after a
     * slingshot, 5 closes in, 6 stops, 7 waits 2000 ms and despawns. Each tick starts with the
     * lateral-match bit cleared and the steering rate restored.
     */
    private final void updateCopState(int dt) {
        Car leader = this.player;
        clearFlag(16777216);
        this.maxLateralSpeed = 91750;
        // State 1 falls into state 2 to also drive toward speed 409600 in the same tick.
        switch (this.state) {
            case 1:
                this.speed = 0;
                if (isNearPlayer()) {
                    setState((short) 3);
                }
                // falls through
            case 2:
                // At exactly 409600 with no targets neither branch runs, so the throttle and brake
                // bits keep their values from the last tick.
                if (this.speed > 409600 || hasFlag(32768)) {
                    clearFlag(512);
                    setFlag(1024);
                } else if (this.speed < 409600 && lacksFlag(32768)) {
                    setFlag(512);
                    clearFlag(1024);
                }
                if (isNearPlayer()) {
                    setState((short) 3);
                    break;
                }
                break;
            case 3:
                // avoidNeighbors sets targetLateral first; steerToTarget may then replace it when
                // the cop is far back and slow.
                avoidNeighbors();
                // pursuitOffset rises from 45875 to 131072 as the leader reaches speed 368640,
                // capped at that point.
                this.pursuitOffset = Fixed.lerp(45875, 131072, Math.min(Fixed.div(leader.getSpeed(), 368640), 65536));
                steerToTarget(dt, 131072);
                // A cop far behind (lead below -4) is placed just above the player's speed.
                if (this.leadOnPlayer < -4) {
                    // leadOnPlayer below -4 puts the cop just above the player's speed at once
                    // rather than catching up gradually.
                    this.speed = this.player.getSpeed() + 122880;
                }
                if (hasFlag(32768)) {
                    int chosen = chooseOvertakeLateral(dt);
                    if ((this.overtakeSide == 1 && this.targetLateral > chosen) || (this.overtakeSide == 2 && this.targetLateral < chosen)) {
                        this.targetLateral = chosen;
                    }
                }
                // Behind the player the cop may not exceed the player's speed plus 122880; ahead of
                // it warnTimer is held at 3500 so state 4 does not end.
                if (getPlayerLead() < 0) {
                    if (this.speed > leader.getSpeed() + 122880) {
                        this.speed = leader.getSpeed() + 122880;
                    }
                    if (this.world.isSlingshotOn()) {
                        setState((short) 4);
                        break;
                    }
                } else {
                    this.warnTimer = 3500;
                    break;
                }
                break;
            case 4:
                // With a positive leadOnPlayer the cop loads its saved brake tuning and brakes;
                // leaving state 4 through setState restores the default tuning.
                if (this.leadOnPlayer > 0) {
                    this.brakeStartDecel = this.accelSaved;
                    this.brakeDecelGrowth = this.brakeSaved;
                    setFlag(1024);
                }
                if (hasFlag(32768)) {
                    int chosen2 = chooseOvertakeLateral(dt);
                    if ((this.overtakeSide == 1 && this.targetLateral > chosen2) || (this.overtakeSide == 2 && this.targetLateral < chosen2)) {
                        this.targetLateral = chosen2;
                    }
                }
                // After cueTimer runs out in state 4 the cop matches the player's lateral position
                // and sets flag 16777216, which onHit clears.
                this.cueTimer -= dt;
                if (this.cueTimer < 0) {
                    setFlag(16777216);
                    this.targetLateral = leader.getLateral();
                    this.maxLateralSpeed = 52428;
                }
                if (this.warnTimer < 0) {
                    setState((short) 3);
                    break;
                }
                break;
            case 5:
                // Targets the player's lateral position; avoidNeighbors then replaces it with the
                // player-relative offset.
                this.targetLateral = leader.getLateral();
                avoidNeighbors();
                this.pursuitOffset = Fixed.lerp(131072, 0, Math.min(Fixed.div(this.stateTime, 2000), 65536));
                steerToTarget(dt, 131072);
                if (hasFlag(32768)) {
                    int chosen3 = chooseOvertakeLateral(dt);
                    if ((this.overtakeSide == 1 && this.targetLateral > chosen3) || (this.overtakeSide == 2 && this.targetLateral < chosen3)) {
                        this.targetLateral = chosen3;
                    }
                }
                // The close-in lasts while the player is past the road edge; otherwise it ends
                // after 2000 ms or once the player lead turns positive, and the World is told.
                if (leader.hasFlag(2048)) {
                    this.cueTimer = 2000;
                } else {
                    this.cueTimer -= dt;
                    if (this.cueTimer < 0 || getPlayerLead() > 0) {
                        setState((short) 3);
                        this.world.onCopStopEnd();
                        break;
                    }
                }
                break;
            case 6:
                // Stops by target speed alone; once the collision animation ends and leadOnPlayer
                // is below -4, the cop moves to state 7.
                this.targetSpeed = 0;
                if (lacksFlag(262144) && this.leadOnPlayer < -4) {
                    setState((short) 7);
                    break;
                }
                break;
            case 7:
                // setState(7) zeroed speed and every flag, so the car no longer moves or shows
                // while this timer runs.
                if (this.stateTime >= 2000) {
                    logWarn("removing");
                    despawn();
                    break;
                }
                break;
            default:
                logWarn("Unknown state");
                return;
        }
        this.globalTimer -= dt;
        if (this.globalTimer < 0) {
            this.globalTimer = 300;
        }
    }

    /**
     * Turns the distance error into a speed: desired is the player lead plus pursuitOffset, and
     * the target is the player's speed plus desired divided by maxStep, clamped to 0 and the last
     * gear's top speed.
     */
    private final void steerToTarget(int dt, int maxStep) {
        Car leader = this.player;
        int relPos = getPlayerLead();
        int leaderSpeed = leader.getSpeed();
        int speedGap = leaderSpeed - this.speed;
        int desired = relPos + this.pursuitOffset;
        // maxCap approximates the time to close desired at the current speed gap; without a
        // positive gap it is treated as unbounded.
        int maxCap = speedGap > 0 ? Fixed.div(desired, speedGap) : Integer.MAX_VALUE;
        int savedTarget = this.targetLateral;
        int nextSpeed;
        clearFlag(1024);
        // If the player brakes while relPos is negative, the cop brakes to a target of zero.
        if (leader.hasFlag(1024) && relPos < 0) {
            nextSpeed = 0;
            setFlag(1024);
            logWarn("Braking because player is");
        } else {
            // Within 13107 of the desired point the cop simply matches the player's speed.
            if (Math.abs(desired) < 13107) {
                nextSpeed = leaderSpeed;
            } else if (desired > 0) {
                if (maxCap > maxStep) {
                    nextSpeed = leaderSpeed + Fixed.div(desired, maxStep);
                } else {
                    nextSpeed = leaderSpeed + Fixed.div(desired, maxStep);
                }
            } else {
                // For a negative desired of -65536 with maxStep 131072 the target is the player's
                // speed minus 32768; brakes are added when maxCap exceeds 98304.
                nextSpeed = Fixed.div(desired, maxStep) + leaderSpeed;
                if (maxCap > 98304) {
                    setFlag(1024);
                    logWarn("Braking because target is far behind");
                }
            }
            // Outside state 4, when the car is behind the player within 557056 and more than 81920
            // below its speed, it keeps to the road edge on its own side or holds its lateral
            // position.
            if (this.state != 4 && relPos < 0 && (-relPos) < 557056 && speedGap > 81920) {
                if (leader.getLateral() > 0) {
                    if (this.lateral > 0) {
                        savedTarget = 72089;
                    } else {
                        savedTarget = -72089;
                    }
                } else {
                    savedTarget = this.lateral;
                }
            }
        }
        // Target speed is clamped to 0 and the last gear's top speed.
        this.targetSpeed = Math.max(Math.min(nextSpeed, getGearTopSpeed(this.gearCount - 1)), 0);
        this.targetLateral = savedTarget;
    }

    /**
     * Uses slot numbers set by setSlot, not trackId, so it depends on slots having been assigned.
     */
    public final int laneDistance(Car other) {
        return this.laneSystem.laneDistance(this.slot, other.getSlot());
    }

    /**
     * Returns null when neither target is set; callers only ask after bit 32768 shows a target was
     * supplied. With both set, the one with the smaller laneDistance is chosen, and a tie picks
     * the left.
     */
    private final Car pickNearestTarget() {
        Car chosen;
        if (this.leftTarget == null || this.rightTarget == null) {
            if (this.leftTarget == null) {
                return this.rightTarget;
            }
            return this.leftTarget;
        }
        if (laneDistance(this.leftTarget) > laneDistance(this.rightTarget)) {
            chosen = this.rightTarget;
        } else {
            chosen = this.leftTarget;
        }
        return chosen;
    }

    private final void logInfo(String text) {
    }

    /**
     * Returns the lateral position to steer to for passing the nearest target; overtakeSide 1
     * passes on the low side, 2 the high side, and it stays fixed until the nearest target
     * changes.
     */
    private final int chooseOvertakeLateral(int dt) {
        Car nearest = pickNearestTarget();
        Car other = nearest == this.leftTarget ? this.rightTarget : this.leftTarget;
        // A new nearest target clears the side choice, so a fresh side is picked below.
        if (nearest != this.prevTarget) {
            this.overtakeSide = 0;
        }
        this.prevTarget = nearest;
        int nearestRank = rankDistance(nearest);
        int relLateral = lateralTo(nearest);
        int absRel = Math.abs(relLateral);
        int otherRelLateral = other != null ? lateralTo(other) : 0;
        int speedAhead = nearest.getSpeed() - getSpeed();
        // passWidth is half the sum of this car's width and the target's width across, the
        // lateral overlap that means a collision course.
        int passWidth = this.carWidth + nearest.widthAcross() >> 1;
        int localSide = this.overtakeSide;
        boolean prefabSide = false;
        // No side is picked while a same-direction car ahead is still far away
        boolean keepLane = nearest.getDirection() == 0 && speedAhead >= 0 && nearestRank > 196608;
        if (localSide == 0 && !keepLane) {
            // Nearly in line (within 19660) the side is picked at random; otherwise the car passes
            // on the side it already leans toward.
            if (absRel < 19660) {
                if (GameCanvas.getInstance().nextRandom() < 50) {
                    localSide = 1;
                    logInfo("Random pick left");
                } else {
                    localSide = 2;
                    logInfo("Random pick right");
                }
            } else if (relLateral < 0) {
                localSide = 2;
                logInfo("Already on right. pick");
            } else {
                localSide = 1;
                logInfo("Already on left. pick");
            }
            // If the other target sits on the chosen side, the side flips and prefabSide records
            // that the choice was forced.
            if (other != null && ((otherRelLateral < 0 && localSide == 1) || (otherRelLateral > 0 && localSide == 2))) {
                localSide = flipSide(localSide);
                prefabSide = true;
            }
        }
        int sideTargetLateral = sideTarget(nearest, localSide);
        // A pass point beyond ±52428 would leave the road. A forced side then follows the target's
        // speed and brakes, a target further than 131072 tries the other side, and a closer one
        // drops to about 0.7 of the target's speed.
        if (sideTargetLateral < -52428 || sideTargetLateral > 52428) {
            if (prefabSide) {
                this.targetSpeed = nearest.getSpeed();
                setFlag(1024);
            } else if (nearestRank > 131072) {
                int flipped = flipSide(localSide);
                int flippedLateral = sideTarget(nearest, flipped);
                if (flippedLateral < -52428 || flippedLateral > 52428) {
                    logInfo("Tried to swap to offtrack");
                } else {
                    logInfo("Safe to swap");
                    localSide = flipped;
                }
            } else {
                this.targetSpeed = Fixed.mul(nearest.getSpeed(), 45875);
            }
        }
        int curSpeed = getSpeed();
        if (curSpeed > 204800 && Math.abs(relLateral) < passWidth) {
            // For cars travelling opposite ways the target's speed is added rather than subtracted,
            // giving the closing speed.
            int closingSpeed = curSpeed - (oppositeDirections(this, nearest) ? -nearest.getSpeed() : nearest.getSpeed());
            // Braking when the rank distance is under half the closing speed, e.g. rank 65536 and
            // gap 196608 gives 21845 < 32768.
            if (closingSpeed > 0 && Fixed.div(nearestRank, closingSpeed) < 32768) {
                logInfo("Panic!! Braking...");
                setFlag(1024);
            }
        }
        // Recomputed because localSide may have flipped above; the result is the pass point the
        // callers compare with their own target.
        int finalLateral = sideTarget(nearest, localSide);
        this.overtakeSide = localSide;
        return finalLateral;
    }

    private final int flipSide(int side) {
        return side == 2 ? 1 : 2;
    }

    /**
     * Offsets by the other car's full widthAcross plus a 26214 margin. For example, a target at
     * lateral 0 with widthAcross 20000 gives -46214 for side 1 and 46214 for side 2; side 0 keeps
     * the current lateral.
     */
    private final int sideTarget(Car other, int side) {
        int otherLateral = other.getLateral();
        int halfRange = other.widthAcross();
        int result;
        switch (side) {
            case 1:
                result = otherLateral - halfRange - 26214;
                break;
            case 2:
                result = otherLateral + halfRange + 26214;
                break;
            default:
                result = this.lateral;
                break;
        }
        return result;
    }

    /**
     * Only cars with a negative getPlayerLead push. For example, a car at lateral +16384 relative
     * to this one has room 16384 and subtracts it, so sum -16384 scaled by 4.0 moves the target
     * 65536 the other way.
     */
    private final void avoidNeighbors() {
        int selfRel = lateralTo(this.player);
        int sum = 0;
        Car[] cars = this.world.getCars();
        for (int idx = 0; idx < cars.length; idx++) {
            Car other = cars[idx];
            if (other != null && other != this) {
                if (other.getPlayerLead() < 0) {
                    int diff = lateralTo(other);
                    int absDiff = Math.abs(diff);
                    if (absDiff < 32768) {
                        int room = 32768 - absDiff;
                        if (room < 0) {
                            room = 0;
                        }
                        if (diff < 0) {
                            sum += room;
                        } else {
                            sum -= room;
                        }
                    }
                }
            }
        }
        // Each car behind within 32768 to the side pushes this car away by its closeness, scaled
        // by 4.0, added to the lateral offset toward the player.
        int offset = selfRel + Fixed.mul(sum, 262144);
        this.targetLateral = this.lateral + offset;
    }

    /**
     * The pursuer bit 2097152 ensures the World's addPursuer runs once per registration, however
     * often state 3 is entered.
     */
    private void registerPursuer() {
        if (lacksFlag(2097152)) {
            this.world.addPursuer(this);
        }
        setFlag(2097152);
    }

    /**
     * Drives traffic: in state 6 it only brakes; otherwise it brakes on lane segments with lane
     * flag 2, reacts to targets, and makes random lane changes every 3000 ms.
     */
    private void updateCivilian(int dt) {
        if (this.state == 6) {
            setFlag(1024);
            return;
        }
        // While the player is below 163840 both civilian types use 409600, so reverse traffic
        // stops creeping.
        this.targetSpeed = this.type == 6 ? 409600 : 20480;
        if (this.player.getSpeed() < 163840) {
            this.targetSpeed = 409600;
        }
        clearFlag(1024);
        // On lane flag 2 segments the car brakes with tuning by type and target; a reverse car
        // creeping at 20480 brakes very gently, from 0 growing by 131 per shifted unit.
        if ((getLaneFlags() & 2) != 0) {
            if (this.type == 6) {
                this.brakeStartDecel = 327680;
                this.brakeDecelGrowth = 524288;
            } else {
                if (this.targetSpeed == 409600) {
                    this.brakeStartDecel = 196608;
                    this.brakeDecelGrowth = 131072;
                } else {
                    this.brakeStartDecel = 0;
                    this.brakeDecelGrowth = 131;
                }
            }
            setFlag(1024);
            return;
        }
        // Leaving the flagged segment restores the default civilian brake tuning.
        this.brakeStartDecel = 327680;
        this.brakeDecelGrowth = 524288;
        this.cueTimer -= dt;
        if (this.type == 6) {
            if (hasFlag(32768)) {
                Car ahead = pickNearestTarget();
                // Only a slower player car as nearest target triggers a swerve; any other nearest
                // target with positive lateral makes the civilian brake.
                if (ahead.getType() == 0 && ahead.getSpeed() < this.speed) {
                    int aheadLateral = ahead.getLateral();
                    int lowEdge = aheadLateral - (ahead.widthAcross() >> 1);
                    int highEdge = aheadLateral + (ahead.widthAcross() >> 1);
                    if (this.type == 6 && ahead.getDirection() == 0) {
                        int lowTarget = 19661;
                        int highTarget = 72089;
                        // The civilian moves to lateral 19661 if the gap between that and the
                        // player's low edge exceeds its own width, otherwise to 72089 if the
                        // high-side gap does.
                        if (lowEdge - lowTarget > widthAcross()) {
                            this.targetLateral = lowTarget;
                            this.blockTarget = ahead;
                            this.maxLateralSpeed = 52428;
                        } else if (highTarget - highEdge > widthAcross()) {
                            this.targetLateral = highTarget;
                            this.blockTarget = ahead;
                            this.maxLateralSpeed = 52428;
                        }
                    }
                } else if (ahead.getLateral() > 0) {
                    setFlag(1024);
                }
            }
        } else if (hasFlag(32768) && this.leftTarget != null && this.leftTarget.getLateral() < 0) {
            setFlag(1024);
        }
        // With no block target, each expiry of cueTimer picks a new lateral inside its own side of
        // the road, up to 52428 in from ±72089.
        if (this.cueTimer <= 0 && this.blockTarget == null) {
            int sideLateral = 72089;
            int randomOffset = GameCanvas.getInstance().randomInt(0, 52428);
            if (this.type == 6) {
                sideLateral = 72089 - randomOffset;
            } else if (this.type == 7) {
                sideLateral = -72089 + randomOffset;
            }
            this.targetLateral = sideLateral;
            this.cueTimer = 3000;
        }
        // The block target is dropped once it is behind or ahead in speed, restoring slow steering.
        if (this.blockTarget != null && (rankDistance(this.blockTarget) < 0 || this.blockTarget.getSpeed() > this.speed)) {
            this.blockTarget = null;
            this.maxLateralSpeed = 13107;
        }
    }

    /**
     * Setting either target raises bit 32768, which the AI methods test before calling
     * chooseOvertakeLateral.
     */
    public void setLeftTarget(Car other) {
        setFlag(32768);
        this.leftTarget = other;
    }

    public void setRightTarget(Car other) {
        setFlag(32768);
        this.rightTarget = other;
    }

    /**
     * Runs at the end of every update, so targets last a single tick.
     */
    private void clearTargets() {
        clearFlag(32768);
        this.leftTarget = null;
        this.rightTarget = null;
    }

    public final Car getLeftTarget() {
        return this.leftTarget;
    }

    public final Car getRightTarget() {
        return this.rightTarget;
    }

    /**
     * Moves lateral toward targetLateral at a speed proportional to the gap, zeroing lateralSpeed
     * first when it points the wrong way, then sets the road-edge bits from the result.
     */
    private void updateSteering(int dt) {
        int shifted = dt << 6;
        int gap = Math.abs(this.targetLateral - this.lateral);
        // Below speed 16384 a car does not steer at all.
        if (getSpeed() < 16384) {
            return;
        }
        if (this.lateral < this.targetLateral) {
            if (this.lateralSpeed < 0) {
                this.lateralSpeed = 0;
            } else {
                // The lateral speed is proportional to the lateral gap, scaled by about 2.86 and
                // capped at 1.0, times maxLateralSpeed.
                int scaledGap = Fixed.mul(gap, 187250);
                if (scaledGap > 65536) {
                    scaledGap = 65536;
                }
                this.lateralSpeed = Fixed.mul(this.maxLateralSpeed, scaledGap);
                // Off-road, the sideways speed is reduced by 1966 per shifted unit on top of the
                // gap rule.
                if (hasFlag(131072)) {
                    this.lateralSpeed -= Fixed.mul(1966, shifted);
                }
            }
            // Flag 65536 freezes the lateral position while still updating lateralSpeed.
            if (lacksFlag(65536)) {
                this.lateral += Fixed.mul(this.lateralSpeed, shifted);
                if (this.lateral > this.targetLateral) {
                    this.lateral = this.targetLateral;
                }
            }
        } else if (this.lateral > this.targetLateral) {
            if (this.lateralSpeed > 0) {
                this.lateralSpeed = 0;
            } else {
                int scaledGap = Fixed.mul(gap, 187250);
                if (scaledGap > 65536) {
                    scaledGap = 65536;
                }
                this.lateralSpeed = -Fixed.mul(this.maxLateralSpeed, scaledGap);
                if (hasFlag(131072)) {
                    this.lateralSpeed += Fixed.mul(1966, shifted);
                }
            }
            if (lacksFlag(65536)) {
                this.lateral += Fixed.mul(this.lateralSpeed, shifted);
                if (this.lateral < this.targetLateral) {
                    this.lateral = this.targetLateral;
                }
            }
        }
        // Lateral within ±72089 counts as on road; up to ±91749 sets flag 2048, beyond sets flag
        // 4096.
        if (this.lateral >= -72089 && this.lateral <= 72089) {
            clearFlag(6144);
        } else if (this.lateral >= -91749 && this.lateral <= 91749) {
            setFlag(2048);
        } else {
            setFlag(4096);
        }
    }

    /**
     * Speed along the lane for applyLaneMovement: on a curve, being on the curve's side adds a
     * share of speed and the other side loses it, growing with the lateral offset and the curve's
     * rateTable entry.
     */
    public final int getTrackSpeed() {
        int speed = getSpeed();
        int curve = getCurve();
        if (curve != 0) {
            int curLateral = this.lateral;
            // The curve magnitude must be 1 to 3 to index rateTable; for example, curve 2 at
            // lateral 65536 adjusts speed by about 7864 × 46812 / 65536² of itself, roughly 0.086.
            int absLateral = Fixed.mul(Math.abs(curLateral), 46812);
            // On a curve, moving toward the curve's side adds a fraction of the speed, away
            // subtracts it, scaled by rateTable and the lateral offset.
            int adj = Fixed.mul(speed, Fixed.mul(rateTable[Math.abs(curve)], absLateral));
            if ((curve > 0 && curLateral > 0) || (curve < 0 && curLateral < 0)) {
                speed += adj;
            } else {
                speed -= adj;
            }
        }
        return speed;
    }

    private void enableTurbo() {
        setFlag(8192);
    }

    /**
     * Refilling boostTime here gives the player a full turbo charge after each end or cancel.
     */
    private void disableTurbo() {
        this.boostTime = 196608;
        clearFlag(8192);
        if (isPlayer()) {
            this.world.onBoostOff();
        }
    }

    /**
     * Indexes gearTopSpeeds directly, so the argument must lie in 0 to gearCount-1 and the table
     * must already be set.
     */
    public int getGearTopSpeed(int lane) {
        return this.gearTopSpeeds[lane];
    }

    public int getMaxSpeed() {
        return this.gearTopSpeeds[this.gearCount - 1];
    }

    /**
     * Must be called before setGearTopSpeeds, which reads the last entry through getMaxSpeed.
     */
    public void setGearCount(byte count) {
        this.gearCount = count;
    }

    /**
     * Each gear table must hold at least gearCount entries, and gear must already be a valid
     * index.
     */
    public void setGearAccels(int[] limits) {
        this.gearAccels = limits;
        // The gear arrays must be set after gear is valid, since they index it immediately.
        this.gearAccel = limits[this.gear];
    }

    public void setGearDownshiftSpeeds(int[] mins) {
        this.gearDownshiftSpeeds = mins;
        this.downshiftSpeed = mins[this.gear];
    }

    public void setGearTopSpeeds(int[] maxs) {
        this.gearTopSpeeds = maxs;
        this.topSpeed = maxs[this.gear];
        // speedScale makes getSpeedRatio reach 65536 at the last gear's top; setGearCount must be
        // called before this.
        this.speedScale = Fixed.div(65536, getMaxSpeed());
    }

    /**
     * Does nothing in the top gear; shiftDown likewise stops at gear 0.
     */
    public void shiftUp() {
        if (this.gear < this.gearCount - 1) {
            selectGear(this.gear + 1);
        }
    }

    public void shiftDown() {
        if (this.gear > 0) {
            selectGear(this.gear - 1);
        }
    }

    /**
     * Loads all three per-gear values together so the speed limits and rate always match the
     * current gear.
     */
    private void selectGear(int lane) {
        this.downshiftSpeed = this.gearDownshiftSpeeds[lane];
        this.topSpeed = this.gearTopSpeeds[lane];
        this.gearAccel = this.gearAccels[lane];
        this.gear = lane;
    }

    /**
     * Runs exit actions for the old state, then entry actions for the new one, before storing it;
     * stateTime restarts on every call, even to the same state.
     */
    public final void setState(short newState) {
        this.stateTime = 0;
        switch (this.state) {
            case 4:
                this.brakeStartDecel = 425984;
                this.brakeDecelGrowth = 65536;
                break;
        }
        switch (newState) {
            case 2:
                this.targetSpeed = 409600;
                this.targetLateral = 45875;
                break;
            case 3:
                // Entering state 3 registers the pursuer and gives 7000 ms on warnTimer.
                registerPursuer();
                this.warnTimer = 7000;
                break;
            case 4:
                // State 4 gets 5000 ms before the cop matches the player's lateral position and
                // 4000 ms before returning to state 3, unless a positive player lead keeps
                // refilling warnTimer.
                this.cueTimer = 5000;
                this.warnTimer = 4000;
                break;
            case 7:
                this.speed = 0;
                // Clearing all flags stops movement, steering and visibility, and ends any
                // animation bits.
                this.flags = 0;
                this.targetLateral = this.lateral;
                break;
        }
        this.state = newState;
    }

    /**
     * The World's removePursuer runs only if the car was registered, but onCopWrecked is reported
     * on every call.
     */
    private final void unregisterPursuer() {
        if (hasFlag(2097152)) {
            this.world.removePursuer(this);
        }
        clearFlag(2097152);
        this.world.onCopWrecked(this);
    }

    public void setMinLateral(int value) {
        this.minLateral = value;
    }

    public void setMaxLateral(int value) {
        this.maxLateral = value;
    }

    public void resetLateralLimits() {
        this.minLateral = -91749;
        this.maxLateral = 91749;
    }

    private final void logEvent(String text) {
    }

    /**
     * True only for collision animations 2, 3 and 4 while bit 262144 is set.
     */
    public final boolean isInCollisionAnim() {
        return hasFlag(262144) && (this.animId == 3 || this.animId == 4 || this.animId == 2);
    }

    /**
     * Spin offset counts only for cars with bit 8388608, the civilian types.
     */
    public final int getEffectiveYaw() {
        if (hasFlag(8388608)) {
            return this.collisionYaw + this.spinOffset;
        }
        return this.collisionYaw;
    }

    /**
     * Sets collisionDecel for the animation, counts hits for cars with bit 4, turns a hit that
     * reaches maxHits into wreck animation 11 or 12, and starts it with a 1000 ms hit cooldown.
     */
    public void playAnim(int newAnim, int param) {
        int anim2 = 0;
        int anim3 = -1;
        this.collisionDecel = 0;
        GameCanvas.logMessage(newAnim < animTable.length, "Bump anim out of range!");
        if (this.animId > 0 && this.animId > newAnim) {
            logEvent("trying to play lower precedence anim over higher");
        }
        // Replaying the running animation is allowed only for 0 and 1; any other repeat returns
        // without changes.
        if (this.animId == newAnim) {
            switch (newAnim) {
                case 0:
                case 1:
                    break;
                default:
                    logEvent("Non restartable anim");
                    return;
            }
        }
        // Hits count only for cars with flag 4, outside the collision cooldown and with
        // getPlayerLead below 65536.
        if (hasFlag(4) && this.collisionTimer <= 0 && getPlayerLead() < 65536) {
            // Only these animations count as hits; the others play without adding to the count.
            switch (newAnim) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                    this.hits++;
                    this.hitTimer = 300;
                    this.hitStep = 0;
                    break;
            }
            // Reaching maxHits, for example the fourth hit on a cop, swaps in animation 11 or 12
            // at random and stops the cop through state 6.
            if (this.hits >= this.maxHits && (this.state != 6 || this.state == 7)) {
                newAnim = this.world.game.nextRandom() < 50 ? 11 : 12;
                setState((short) 6);
            }
        }
        switch (newAnim) {
            case 1:
                this.collisionDecel = 32768;
                break;
            case 2:
                this.collisionDecel = 98304;
                this.world.game.playSound(9);
                break;
            case 3:
            case 4:
                this.collisionDecel = 98304;
                anim2 = 0;
                anim3 = 98304;
                // Animations 3 and 4 scale speed by 85196/65536, about 1.3.
                this.speed = Fixed.mul(this.speed, 85196);
                break;
            case 11:
            case 12:
                // A wreck cancels turbo and arranges for the speed to drop to zero once
                // animProgress passes 131072, since animTo 1800 is already behind by then.
                setTurbo(false);
                anim2 = 131072;
                anim3 = 1800;
                if (hasFlag(4)) {
                    unregisterPursuer();
                    break;
                }
                break;
        }
        startAnim(newAnim, param, anim2, anim3);
        // Any playAnim that gets this far, including wrecks, blocks further hit counting for 1000
        // ms.
        this.collisionTimer = 1000;
    }

    /**
     * Clearing the finished and recentering bits lets a new animation interrupt recentering; a row
     * with only one entry is marked finished at once.
     */
    public final void startAnim(int anim, int dirParam, int fromVal, int toVal) {
        clearFlag(67633152);
        setFlag(262144);
        this.animProgress = 0;
        this.animId = anim;
        this.animDir = dirParam;
        this.animFrom = fromVal;
        this.animTo = toVal;
        if (animTable[anim].length == 1) {
            setFlag(67108864);
        }
    }

    /**
     * Interpolates yaw, yaw rate and both position rates across the segment containing
     * animProgress, shifts lateral, and at the end holds the last values and begins recentering.
     * dt here is already shifted by updateSpinTimers.
     */
    private final void updateCollisionAnim(int dt) {
        int segStart = 0;
        int segEnd = 0;
        int fromYaw = 0;
        int fromYawRate = 0;
        int fromPosRate = 0;
        int fromPosRateB = 0;
        // An animation marked finished ends at once: it recenters, starts the player's blink after
        // animations 3 and 4, and sends a cop with bit 4 to state 6 after a wreck.
        if (hasFlag(67108864)) {
            logEvent("Finished collision animation");
            clearFlag(262144);
            startRecenter();
            if (isPlayer() && (this.animId == 3 || this.animId == 4)) {
                this.respawnTimer = 1080;
            }
            if ((this.animId == 11 || this.animId == 12) && hasFlag(4)) {
                setState((short) 6);
            }
            this.animId = -1;
            clearFlag(67108864);
            return;
        }
        // Each frame has six entries: duration, yaw rate, yaw, pos rate, lateral shift, second pos
        // rate
        int[] frames = animTable[this.animId];
        int idx = 0;
        // For animTable[0] the segments end at 9096, 13192, 22192 and so on; an animProgress of
        // 10000 falls in the second, at (10000 - 9096) / 4096 of the way through.
        while (idx < frames.length) {
            segEnd += frames[idx];
            if (segEnd > this.animProgress) {
                int toYaw = frames[idx + 2];
                int toYawRate = frames[idx + 1];
                int toPosRate = frames[idx + 3];
                int lateralShift = frames[idx + 4];
                int toPosRateB = frames[idx + 5];
                // animDir 0 mirrors the yaw, position-rate and lateral-shift channels; the yaw-rate
                // and second position-rate channels keep their sign.
                if (this.animDir == 0) {
                    toYaw *= -1;
                    toPosRate *= -1;
                    lateralShift *= -1;
                    fromYaw *= -1;
                    fromPosRate *= -1;
                }
                int progress = Fixed.div(this.animProgress - segStart, frames[idx + 0]);
                this.collisionYaw = Fixed.lerp(fromYaw, toYaw, progress);
                this.collisionYawRate = Fixed.lerp(fromYawRate, toYawRate, progress);
                this.collisionPosRate = Fixed.lerp(fromPosRate, toPosRate, progress);
                this.collisionPosRateB = Fixed.lerp(fromPosRateB, toPosRateB, progress);
                // The lateral shift is a rate times the shifted dt, mirrored for direction 1 so
                // the car slides the same way relative to its travel.
                int shift = Fixed.mul(lateralShift, dt);
                if (this.direction == 1) {
                    shift *= -1;
                }
                this.lateral += shift;
                break;
            }
            segStart = segEnd;
            fromYaw = frames[idx + 2];
            fromYawRate = frames[idx + 1];
            fromPosRate = frames[idx + 3];
            fromPosRateB = frames[idx + 5];
            idx += 6;
        }
        // Running past the last segment either despawns an obstacle (bit 16) or keeps the last
        // segment's values, with all three of these channels mirrored for animDir 0.
        if (idx == frames.length) {
            logEvent("Finished collision animation");
            if (hasFlag(16)) {
                despawn();
            } else {
                int last = frames.length - 6;
                this.collisionYaw = frames[last + 2];
                this.collisionYawRate = frames[last + 1];
                this.collisionPosRate = frames[last + 3];
                this.collisionPosRateB = frames[last + 5];
                if (this.animDir == 0) {
                    this.collisionYaw *= -1;
                    this.collisionYawRate *= -1;
                    this.collisionPosRate *= -1;
                }
                clearFlag(262144);
                startRecenter();
            }
            this.animId = -1;
        } else if (this.animProgress > this.animFrom && this.animTo != -1 && this.speed > 0) {
            int remain = this.animTo - this.animProgress;
            if (remain > 0) {
                // Removing dt/remain of speed each tick makes the slowdown linear over the
                // remaining time.
                this.speed -= Fixed.mul(this.speed, Fixed.div(dt, remain));
                if (this.speed < 0) {
                    this.speed = 0;
                }
            } else {
                this.speed = 0;
            }
        }
    }

    /**
     * Sets the recentering bit and restarts animProgress; updateSpinTimers then runs
     * updateRecenter instead of the animation.
     */
    private final void startRecenter() {
        int wrapped = this.collisionYaw % 411775;
        if (wrapped < 0) {
            int unwrapped = 411775 + wrapped;
        }
        logEvent("Starting to recenter");
        setFlag(524288);
        this.animProgress = 0;
    }

    /**
     * Turns collisionYaw back to zero at a rate set by speed, nudging lateral while the yaw is in
     * the sideways band, and clears both collision bits once it arrives.
     */
    private final void updateRecenter(int dt) {
        int shifted = dt << 6;
        boolean done = false;
        // An off-road car first spends one tick clearing the off-road bit and starting a 1080 ms
        // blink; the turn starts on the next tick.
        if (hasFlag(131072)) {
            this.respawnTimer = 1080;
            clearFlag(131072);
            return;
        }
        if (this.collisionYaw != 0) {
            this.collisionYaw %= 411775;
            if (this.collisionYaw < 0) {
                this.collisionYaw = 411775 + this.collisionYaw;
            }
            int limitEnd;
            int dirSign;
            // Yaw is wrapped into 0 to 411775 and turned toward the nearer end: 300000 is above
            // the midpoint 205887, so it increases toward 411775, while 100000 decreases toward 0.
            if (this.collisionYaw > 205887) {
                limitEnd = 411775;
                dirSign = 1;
            } else {
                limitEnd = 0;
                dirSign = -1;
            }
            // The turn step grows with speed, so a stopped car with speed 0 never recenters by
            // itself.
            int step = Fixed.mul(Fixed.mul(411775, Fixed.mul(this.speed, 8192)), shifted) * dirSign;
            this.collisionYaw += step;
            if ((dirSign == -1 && Math.abs(this.collisionYaw - 102944) < 102944) || (dirSign == 1 && Math.abs(this.collisionYaw - 308831) < 102944)) {
                int lateralNudge = Fixed.mul(Fixed.mul(196608, Fixed.mul(this.speed, 8192)), shifted) * dirSign;
                if (this.direction == 1) {
                    lateralNudge *= -1;
                }
                this.lateral += lateralNudge;
            }
            // Finishing snaps yaw to exactly 0 below, so any overshoot past limitEnd is dropped.
            if ((dirSign == 1 && this.collisionYaw >= limitEnd) || (dirSign == -1 && this.collisionYaw <= limitEnd)) {
                done = true;
            }
        } else {
            done = true;
        }
        if (done) {
            logEvent("resetting");
            this.collisionYaw = 0;
            // Clears both the collision-animation and recenter bits, so isCollisionFree holds
            // again.
            clearFlag(786432);
        }
    }

    /**
     * 4341760 is 4194304 | 131072 | 16384, so off-road or boosting cars cannot be hit, nor can
     * unspawned cars, types 20 and 24, or cars in state 7. Obstacles cannot be hit again during
     * their animation.
     */
    public boolean canBeHit() {
        if (hasFlag(4341760) || this.type == -1 || this.type == 24 || this.type == 20 || this.state == 7) {
            return false;
        }
        return !hasFlag(16) || !hasFlag(262144);
    }

    /**
     * Starts an off-road collision: yaw state is zeroed, bit 131072 set, and the animation is
     * played in direction 1 with a sound.
     */
    public void startCollision(int anim) {
        this.collisionYawRate = 0;
        this.collisionYaw = 0;
        this.collisionPosRate = 0;
        setFlag(131072);
        playAnim(anim, 1);
        this.world.game.playSound(10);
        // drift is speed divided by the first segment's duration, so off-road drift removes the
        // speed over that segment.
        this.drift = Fixed.div(this.speed, animTable[anim][0]);
    }

    /**
     * Reacts per type: the player ends the slingshot, an enemy pauses 500 ms, a cop in its
     * lateral-match phase starts a fresh 5000 ms wait, and any civilian stops hard and enters
     * state 6.
     */
    public final void onHit(Car other) {
        switch (this.type) {
            case 0:
                if (this.world.isSlingshotOn()) {
                    this.world.endSlingshot();
                    break;
                }
                break;
            case 3:
                this.pauseTimer = 500;
                break;
            case 4:
                if (hasFlag(16777216)) {
                    clearFlag(16777216);
                    this.cueTimer = 5000;
                    break;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // In race type 4 the World hears of a civilian crash only the first time, before
                // the car enters state 6 or 7.
                if (this.world.getRaceType() == 4 && this.state != 6 && this.state != 7) {
                    this.world.onCarCrash(this.type);
                }
                this.targetSpeed = 0;
                this.brakeStartDecel = 655360;
                this.brakeDecelGrowth = 524288;
                setFlag(1024);
                setState((short) 6);
                break;
        }
        onUpdateEnd();
    }

    /**
     * Animation 10 plays with the argument as its mirroring direction; its segments slow the car
     * linearly between 1000 and 25000-odd shifted units only through collisionDecel and position
     * rates, since animFrom is 0 and animTo -1.
     */
    public void stun(int anim) {
        playAnim(10, anim);
    }

    /**
     * Runs the hit cooldown, advances animProgress by shifted units, and gives recentering
     * priority over the collision animation.
     */
    private final void updateSpinTimers(int dt) {
        int shifted = dt << 6;
        this.collisionTimer -= dt;
        if (this.collisionTimer < 0) {
            this.collisionTimer = 0;
        }
        this.animProgress += shifted;
        boolean moving = hasFlag(1);
        // A colliding car with negative speed and no animTo skips the rest of the animation and
        // goes straight to recentering.
        if (moving && hasFlag(262144) && getSpeed() < 0 && this.animTo == -1) {
            clearFlag(262144);
            setFlag(524288);
        }
        // Outside a collision animation, moving cars let collisionPosRate relax toward zero by 1.0
        // per shifted unit.
        if (lacksFlag(262144) && moving) {
            decayCollisionPosRate(dt);
        }
        if (hasFlag(524288)) {
            updateRecenter(dt);
        } else if (hasFlag(262144)) {
            updateCollisionAnim(shifted);
        }
    }

    /**
     * Same decay on both signs, clamped so it stops exactly at zero.
     */
    private final void decayCollisionPosRate(int dt) {
        int shifted = dt << 6;
        if (this.collisionPosRate != 0) {
            if (this.collisionPosRate < 0) {
                this.collisionPosRate += Fixed.mul(65536, shifted);
                if (this.collisionPosRate > 0) {
                    this.collisionPosRate = 0;
                }
            } else if (this.collisionPosRate > 0) {
                this.collisionPosRate -= Fixed.mul(65536, shifted);
                if (this.collisionPosRate < 0) {
                    this.collisionPosRate = 0;
                }
            }
        }
    }

    public final LaneSystem getLaneSystem() {
        return this.laneSystem;
    }

    /**
     * Moves the lane slot by 0.9 of the curve-adjusted speed per shifted unit, backwards for
     * direction 1, after storing this tick's starting position and lateral.
     */
    private final void applyLaneMovement(int dt) {
        int shifted = dt << 6;
        int laneSlot = this.trackId;
        LaneSystem localSystem = this.laneSystem;
        int laneSpan = localSystem.getTotalLength();
        this.prevLanePosition = getLanePosition();
        this.prevLateral = getLateral();
        // Forward movement is the curve-adjusted speed times 0.9, reversed for direction 1.
        int move = Fixed.mul(shifted, Fixed.mul(getTrackSpeed(), 58982));
        if (getDirection() == 1) {
            move = -move;
        }
        // With world lane flag 2 set, the slot is kept within 0..the track's total length.
        if ((this.world.getLaneFlags() & 2) != 0) {
            if (this.prevLanePosition + move > laneSpan) {
                move = laneSpan - this.prevLanePosition;
            } else if (this.prevLanePosition + move < 0) {
                move = -this.prevLanePosition;
            }
        }
        localSystem.moveSlot(laneSlot, move);
        onUpdateEnd();
    }

    public final void onUpdateEnd() {
    }

    public final int getGlobalTimer() {
        return this.globalTimer;
    }

    public final void onReset() {
    }

    /**
     * Signed distance along the lanes from this car's slot to the other's; update uses it from the
     * player to build leadOnPlayer.
     */
    public int rankDistance(Car other) {
        return this.laneSystem.laneDistance(this.trackId, other.trackId);
    }

    public final int getSegment() {
        return this.laneSystem.getSegment(this.trackId);
    }

    public final int getLaneFlags() {
        return this.laneSystem.getLaneFlags(getSegment());
    }

    /**
     * The sign gives the curve's side and the magnitude indexes rateTable in getTrackSpeed; 0
     * means straight road.
     */
    public final int getCurve() {
        int lane = this.laneSystem.getSegment(this.trackId);
        return this.laneSystem.getCurve(lane);
    }

    public final int getLanePosition() {
        return this.laneSystem.getLanePosition(this.trackId);
    }

    public final void setLanePosition(int lane) {
        this.laneSystem.setLanePosition(this.trackId, lane);
    }

    public static boolean oppositeDirections(Car a, Car b) {
        return a.direction != b.direction;
    }

    /**
     * Draws one bar slot per possible hit: slots already lost in the hurt colour, the newest hit
     * flashing white in the last 150 ms of each 300 ms hitTimer, and the rest in the full colour.
     */
    public final void drawHealthBar(Graphics graphics, int x, int y) {
        int colorBorder = 12910592;
        int colorBlack = 0;
        int colorHurt = 5570560;
        int colorFull = 60928;
        int colorWhite = 16777215;
        int slots = this.maxHits;
        // With maxHits 4 the frame is 2 + 8 + 1 = 11 pixels tall, with 9 inner pixels and 1-pixel
        // slots every 2 pixels.
        int barHeight = 2 + (slots * 2) + 1;
        int innerHeight = (slots * 2) + 1;
        int barX = x - 5;
        int barY = y - barHeight;
        AnimManager.drawFrame(graphics, 204, 0, x - 1, y + 5, false);
        graphics.setColor(colorBorder);
        graphics.fillRect(barX, barY, 10, barHeight);
        graphics.setColor(colorBlack);
        graphics.fillRect(barX + 1, barY + 2, 8, innerHeight);
        int shownHits = this.hits;
        // While a hit is flashing, it is not yet counted as lost: with hits 2 and hitTimer above
        // zero, slot 0 shows hurt, slot 1 flashes, and slots 2 and 3 show full.
        if (this.hitTimer > 0) {
            shownHits--;
        }
        int drawY = barY + 3;
        for (int i = 0; i < slots; i++) {
            if (i >= shownHits) {
                if (this.hitTimer > 0 && i == shownHits) {
                    if (this.hitTimer < 150) {
                        graphics.setColor(colorWhite);
                    } else {
                        graphics.setColor(colorHurt);
                    }
                } else {
                    graphics.setColor(colorFull);
                }
            } else {
                graphics.setColor(colorHurt);
            }
            graphics.fillRect(barX + 2, drawY, 6, 1);
            drawY += 2;
        }
    }
}
