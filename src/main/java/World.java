import javax.microedition.lcdui.Graphics;

/**
 * The race screen: builds the track and the cars from the race GameCanvas set up, drives them each
 * tick, applies the rules of the race type, records the result and hands back to the menus.
 * Distances and lateral offsets are 16.16 track units (about one car length), speeds are Car.getSpeed() values.
 */
final class World extends Screen
{
    private static final int COUNTDOWN = 0;
    private static final int RACING = 1;
    private static final int PAUSED = 2;
    private static final int RESULT = 3;
    // Key flags from GameCanvas.mapKeyToFlag: the game action and the matching digit key.
    private static final int KEY_LEFT = 32768 | 16;
    private static final int KEY_RIGHT = 65536 | 64;
    private static final int KEY_UP = 8192 | 4;
    private static final int KEY_DOWN = 16384 | 256;
    private static final int KEY_FIRE = 4096 | 32;
    // Soft-key actions: right soft key pauses or resumes, left soft key selects, back key is 4.
    private static final int SOFT_PAUSE = 1;
    private static final int SOFT_BACK = 4;
    private static final int SOFT_SELECT = 512;
    // Car.markEnded sets this flag once a racer is through the finish.
    private static final int ENDED = 0x8000000;
    // One tracker per car and LaneSystem has 20, so the pool is created once and reused.
    private static final int POOL = 14;
    private static final int MAX_CIVILIANS = 4;
    private static final int NITRO_CHARGES = 3;
    // Lateral speed of full steering, 1.6 units per second, scaled by the car's handling.
    private static final int STEER_RATE = 104858;
    // Camera 2.5 units behind the player and 0.9 above the road; road drawn in 1.5-unit strips.
    private static final int CAM_BACK = 163840;
    private static final int CAM_HEIGHT = 58982;
    private static final int STEP = 98304;
    private static final int STRIPS = 48;
    // Lateral offsets drawn per road sample: grass, rumble, road edge, centre line (both sides).
    private static final int[] LATERAL = {-393216, -81920, -72089, -1966, 1966, 72089, 81920, 393216};
    // Index of the track distance after the projected x, y pairs of a road sample.
    private static final int DIST = 16;
    // Sky, light grass and dark grass per district (downtown, suburbs, industrial, outskirts).
    private static final int[] COLORS = {0x283850, 0x505860, 0x444c54, 0x6090d0, 0x4c9a3c, 0x3e8832,
            0x8c8478, 0x6a6a5a, 0x5c5c4e, 0x90b8e0, 0x7a9a40, 0x6a8a36};

    private int state;
    private int resumeState;
    private int held;
    private int pressed;
    private int softHeld;
    private int softPressed;
    private short[] menu;

    private LaneSystem laneSystem;
    private Car player;
    private Car[] cars;
    private Car[] active;
    private int[] lapPos;
    private boolean closed;
    private int trackLength;
    private int raceType;
    private int track;
    private int laps;
    private int district;
    private long imageMask;

    private int countdown;
    private int clock;
    private int nitro;
    private int civilians;
    private int spawnTimer;
    private int copTimer;
    private int pursuers;
    private int score;
    private boolean busted;
    private boolean drafting;
    private int draftTime;
    private int slingshot;

    private boolean won;
    private int outcomeText;
    private int reward;
    private boolean newRecord;

    private final Matrix4 view = new Matrix4();
    private int focal;
    private int centreX;
    private int horizon;
    private final Node node = new Node();
    private final int[] point = new int[3];
    private final int[] dir = new int[3];
    /**
     * One row per road sample, STRIPS + 1 of them. Entries 0 to 15 hold x, y of the eight LATERAL
     * points, and DIST holds the wrapped track distance.
     */
    private final int[][] screen = new int[STRIPS + 1][DIST + 1];
    /**
     * Cars in view, sorted farthest first. There is at most one entry per pool slot, so POOL
     * entries suffice.
     */
    private final int[] order = new int[POOL];
    private final int[] depth = new int[POOL];
    private final int[] carX = new int[POOL];
    private final int[] carY = new int[POOL];
    private final int[] xy = new int[2];

    World(GameCanvas game) {
        super(game);
    }

    LaneSystem getLaneSystem() {
        return this.laneSystem;
    }

    Car getPlayer() {
        return this.player;
    }

    /** The spawned cars of the pool, null for free entries. */
    Car[] getCars() {
        return this.active;
    }

    void onCivilianSpawned() {
        this.civilians++;
    }

    void onCivilianDespawned() {
        this.civilians--;
    }

    void onCarSpawned() {
        // Racers are counted from the pool when the position is needed.
    }

    void onCarDespawned() {
    }

    int getExtraYaw() {
        return 0;
    }

    /** Slipstream: while the player's slingshot runs no car asks for another overtake. */
    boolean hasCollisionLock() {
        return this.slingshot > 0;
    }

    /** A car just ahead of the player and in line with it: the player is drafting. */
    void requestOvertake(Car car) {
        this.drafting = true;
    }

    int getRaceType() {
        return this.raceType;
    }

    /** The slingshot after 1.5 s of drafting: more acceleration and top speed for 2 s. */
    boolean isSlingshotOn() {
        return this.slingshot > 0;
    }

    boolean isBoostLocked() {
        return false;
    }

    void endSlingshot() {
        this.slingshot = 0;
    }

    void onBoostOff() {
        // The HUD reads the nitro state from the player each frame.
    }

    boolean isStarted() {
        return this.state != COUNTDOWN;
    }

    /** A cop's stop attempt is over: a player it caught slow is busted. */
    void onCopStopEnd() {
        // 262144 is 4.0, so a player at 4.0 or faster when the stop ends gets away.
        if (this.player.getSpeed() < 262144) {
            this.busted = true;
        }
    }

    void addPursuer(Car car) {
        this.pursuers++;
    }

    void removePursuer(Car car) {
        this.pursuers--;
    }

    void onCopWrecked(Car car) {
        // A wrecked cop scores nothing; it leaves through its own states 6 and 7.
    }

    void onCarCrash(int type) {
        this.score += Car.isCivilianType(type) ? 500 : 250;
    }

    /** Bit 2: an open track, whose cars stay between its ends. */
    int getLaneFlags() {
        return this.closed ? 0 : 2;
    }

    public void handleKey(int key) {
    }

    /** The MIDlet is hidden: pause. */
    public synchronized void onHide() {
        pause();
    }

    /** The MIDlet is shown again: stay on the pause menu. */
    public void onShow() {
        setSoftKeys();
    }

    /** Sets the race up from the race GameCanvas holds (setRaceType); the state is not used. */
    public void setState(int state) {
        this.raceType = game.getCurrentRaceType();
        this.track = game.getCurrentTrack();
        this.laps = game.getLapCount(game.getSectorId(), game.getEventId());
        game.setTrack(this.track);
        this.district = game.getTrackDistrict();
        // The track's spline; its fourth value holds the curve class and the lane flags.
        final int[][] points = game.getTrackPoints(this.track);
        // A closed track loops and counts laps when its first info value is not zero. An open
        // track is run once, from 0 to its length.
        this.closed = game.getTrackInfo(this.track)[0] != 0;
        final LaneSystem lanes = new LaneSystem();
        for (int i = 0; i < points.length; i++) {
            lanes.addPoint(points[i][0], points[i][1], points[i][2], points[i][3] >> 2, points[i][3] & 3, i);
        }
        lanes.computeTangents(this.closed);
        this.laneSystem = lanes;
        this.trackLength = lanes.getTotalLength();
        this.cars = new Car[POOL];
        this.active = new Car[POOL];
        this.lapPos = new int[POOL];
        for (int i = 0; i < POOL; i++) {
            this.cars[i] = new Car(this);
            this.cars[i].setSlot(i);
        }
        game.pickCivilianCars();
        // Grid: rows of two 1.5 units apart behind the start line, the player in the last place.
        final int opponents = Math.min(game.getRaceOpponents(), POOL - 4);
        final int model = game.getRaceCar();
        this.imageMask = 64L | (128L << this.district) | (1L << (16 + 2 * model)) | 0x1FF00000000L;
        this.player = this.cars[0];
        spawnRacer(this.player, 0, model, game.getGearCount(), game.getRaceGearAccels(), game.getRaceGearDownshiftSpeeds(), game.getRaceGearTopSpeeds(), opponents);
        for (int k = 1; k <= opponents; k++) {
            // Opponents take the models after the player's in turn. With 5 playable cars and model
            // 3 they get 4, 0, 1 and so on.
            final int car = (model + k) % game.getPlayableCarCount();
            this.imageMask |= 1L << (17 + 2 * car);
            spawnRacer(this.cars[k], 3, car, game.getGearCount(car), game.getGearAccels(car), game.getGearDownshiftSpeeds(car), game.getGearTopSpeeds(car), k - 1);
            // Skill is a quarter per difficulty step plus 1/32 per grid place, capped at 1.0.
            // Difficulty 2 with k = 3 gives 0.5 + 0.09375.
            this.cars[k].setSkill(Math.min(65536, game.getRaceDifficulty() * 16384 + k * 2048));
        }
        this.nitro = NITRO_CHARGES;
        // The first cop can come 5 s after racing starts, and the countdown lasts 3 s. Both run
        // down by dt in ms.
        this.copTimer = 5000;
        this.countdown = 3000;
        this.state = COUNTDOWN;
        // The mask is complete only here, since each opponent's model added its bit in the loop.
        // exit unloads this same mask.
        game.requestImages(this.imageMask);
        game.getSoundPlayer().loadTrack(1 + this.district, 1, 0);
        game.getSoundPlayer().queue(1 + this.district);
        setSoftKeys();
        game.startFadeIn();
    }

    /** Spawns a racer (0 player, 3 opponent, 4 cop) with car model's gears on grid place slot. */
    private void spawnRacer(Car car, int type, int model, byte gears, int[] accel, int[] down, int[] top, int slot) {
        car.spawn(type);
        car.setGearCount(gears);
        car.setGearAccels(accel);
        car.setGearDownshiftSpeeds(down);
        car.setGearTopSpeeds(top);
        car.setAppearanceId(model);
        // Rows of two: slots 0 and 1 sit 1.0 behind the line, slots 2 and 3 sit 2.5 behind, and so
        // on.
        int dist = -65536 - (slot >> 1) * STEP;
        if (!this.closed) {
            // An open track has nothing behind 0, so the grid moves up by 1.0 + 7 * 1.5 = 11.5,
            // putting slot 0 at 10.5.
            dist += 65536 + (this.cars.length >> 1) * STEP;
        }
        car.placeAt(this.laneSystem.wrapDistance(dist), (slot & 1) == 0 ? -29491 : 29491);
        // lapPos holds the last position seen, so the first line crossing is measured from the
        // grid place.
        this.lapPos[car.getSlot()] = car.getLanePosition();
        this.active[car.getSlot()] = car;
    }

    /** Releases the race's images and music. */
    public void exit() {
        game.cancelQueuedSounds();
        game.getSoundPlayer().unload(1 + this.district);
        game.unloadImages(this.imageMask);
    }

    /** Keeps the held keys and soft keys and which of them went down since the last frame. */
    public void handleKeys(int keys, int softKeys) {
        // A key counts as pressed only when it is down now and was not last frame. Holding UP and
        // newly pressing FIRE gives pressed = FIRE.
        this.pressed = keys & ~this.held;
        this.held = keys;
        this.softPressed = softKeys & ~this.softHeld;
        this.softHeld = softKeys;
    }

    public synchronized void tick(int dt) {
        switch (this.state) {
            case COUNTDOWN:
            case RACING:
                // Pause is tested first so it works during the countdown, and the cheats are
                // tested before the countdown runs down.
                if ((this.softPressed & (SOFT_PAUSE | SOFT_BACK)) != 0) {
                    pause();
                    return;
                }
                // Race cheats: **946 wins, **5673 loses.
                if (game.isCheatOn(2)) {
                    game.clearCheat(2);
                    end(true, 250, false);
                    return;
                }
                if (game.isCheatOn(3)) {
                    game.clearCheat(3);
                    end(false, 251, false);
                    return;
                }
                if (this.state == COUNTDOWN) {
                    this.countdown -= dt;
                    if (this.countdown <= 0) {
                        this.state = RACING;
                    }
                } else {
                    race(dt);
                }
                break;
            case PAUSED:
            case RESULT:
                if ((this.pressed & KEY_UP) != 0) {
                    GameCanvas.selectPrevious(this.menu);
                } else if ((this.pressed & KEY_DOWN) != 0) {
                    GameCanvas.selectNext(this.menu);
                } else if ((this.pressed & KEY_FIRE) != 0 || (this.softPressed & SOFT_SELECT) != 0) {
                    choose(GameCanvas.getSelectedId(this.menu));
                } else if (this.state == PAUSED && (this.softPressed & (SOFT_PAUSE | SOFT_BACK)) != 0) {
                    choose(72);
                }
                break;
        }
    }

    private void race(int dt) {
        // dt in ms times 64 is nearly dt in 16.16 seconds: 1000 ms gives 64000, about 0.98 s.
        final int shifted = dt << 6;
        this.clock += dt;
        // Player controls. Car leaves the player's steering to the world.
        final boolean brake = (this.held & KEY_DOWN) != 0;
        player.setAccelerating(!brake && (this.held & KEY_UP) != 0);
        player.setBraking(brake);
        final int steer = ((this.held & KEY_RIGHT) != 0 ? 1 : 0) - ((this.held & KEY_LEFT) != 0 ? 1 : 0);
        // Steering grows with speed up to 3.0 and is full above it, so at 1.5 it is half.
        final int rate = Fixed.mul(Fixed.mul(STEER_RATE, this.game.getHandling()), Math.min(65536, Fixed.div(player.getSpeed(), 196608)));
        player.setLateralSpeed(steer * rate);
        if (!player.hasCollisionFlag()) {
            // Curves push the car outwards, harder at speed.
            final int lateral = player.getLateral() + Fixed.mul(steer * rate - player.getCurve() * Fixed.mul(9830, player.getSpeedRatio()), shifted);
            // Clamped to plus or minus 1.4, the barrier, while the road edge is at 1.1.
            player.setLateral(Math.max(-91749, Math.min(91749, lateral)));
        }
        // Beyond the road edge the player slows (flag 2048); hitting the barrier at speed crashes.
        if (Math.abs(player.getLateral()) > 72089) {
            player.setFlag(2048);
            // A barrier hit needs the full 1.4 and a speed above 5.0.
            if (Math.abs(player.getLateral()) >= 91749 && player.getSpeed() > 327680 && !player.isOffRoad()) {
                player.startCollision(2);
            }
        } else {
            player.clearFlag(2048);
        }
        // A charge is used only on the key's press, and never while a boost still runs.
        if ((this.pressed & KEY_FIRE) != 0 && this.nitro > 0 && !player.isTurboOn()) {
            player.setTurbo(true);
            this.nitro--;
        }
        for (int i = 0; i < POOL; i++) {
            this.active[i] = cars[i].isSpawned() ? cars[i] : null;
        }
        setTargets();
        for (int i = 0; i < POOL; i++) {
            if (cars[i].isSpawned()) {
                cars[i].update(dt);
            }
        }
        countLaps();
        collide();
        // Slipstream: drafting for 1.5 s gives a 2 s slingshot.
        this.draftTime = this.drafting ? this.draftTime + dt : 0;
        this.drafting = false;
        if (this.draftTime > 1500) {
            this.draftTime = 0;
            this.slingshot = 2000;
        }
        if (this.slingshot > 0) {
            this.slingshot -= dt;
        }
        spawnTraffic(dt);
        checkEnd();
    }

    /** Gives each AI car the nearest car ahead on its low and its high lateral side. */
    private void setTargets() {
        for (int i = 0; i < POOL; i++) {
            final Car car = active[i];
            if (car == null || !car.hasFlag(128)) {
                continue;
            }
            Car left = null;
            Car right = null;
            // Only cars less than 4.0 ahead can become targets.
            int leftGap = 262144;
            int rightGap = 262144;
            for (int j = 0; j < POOL; j++) {
                final Car other = active[j];
                if (other == null || other == car) {
                    continue;
                }
                // Negated for direction 1, so that a positive gap means ahead in the car's own
                // travel.
                final int gap = car.getDirection() == 1 ? -car.rankDistance(other) : car.rankDistance(other);
                if (gap <= 0) {
                    continue;
                }
                if (other.getLateral() < car.getLateral()) {
                    if (gap < leftGap) {
                        left = other;
                        leftGap = gap;
                    }
                } else if (gap < rightGap) {
                    right = other;
                    rightGap = gap;
                }
            }
            // Oncoming civilians read their left target whenever any target is set.
            if (left == null && car.getType() == 7) {
                left = right;
            }
            if (left != null) {
                car.setLeftTarget(left);
            }
            if (right != null) {
                car.setRightTarget(right);
            }
        }
    }

    /** Counts a lap when a racer crosses the start line forwards, and marks the racers through. */
    private void countLaps() {
        for (int i = 0; i < POOL; i++) {
            final Car car = this.cars[i];
            if (!car.isSpawned() || (car.getType() != 0 && car.getType() != 3)) {
                continue;
            }
            final int now = car.getLanePosition();
            // A lap counts on a jump from the last quarter to the first, for example from 35 to 1
            // on a 40-unit track.
            if (this.closed && this.lapPos[i] > trackLength - (trackLength >> 2) && now < trackLength >> 2) {
                car.incrementLap();
            }
            this.lapPos[i] = now;
            // A closed track ends after the set number of laps; an open track ends 1.0 before its
            // length.
            if (!car.hasFlag(ENDED) && (this.closed ? car.getLapCounter() >= this.laps : now >= trackLength - 65536)) {
                car.markEnded();
            }
        }
    }

    private int progress(Car car) {
        // Laps keep positions comparable across the line: on a 40-unit track, lap 2 at 3.0 is
        // ahead of lap 1 at 39.0.
        return this.closed ? car.getLapCounter() * this.trackLength + car.getLanePosition() : car.getLanePosition();
    }

    /** 1 + the opponents through the finish or ahead of the player. */
    private int position() {
        int position = 1;
        for (int i = 1; i < POOL; i++) {
            final Car car = this.cars[i];
            if (car.isSpawned() && car.getType() == 3 && (car.hasFlag(ENDED) || progress(car) > progress(this.player))) {
                position++;
            }
        }
        return position;
    }

    /** Car has the responses to a hit; this finds the pairs that touch. */
    private void collide() {
        for (int i = 0; i < POOL; i++) {
            final Car a = active[i];
            // Cars already in a collision are skipped, so one contact is not handled again every
            // tick.
            if (a == null || !a.canBeHit() || a.hasCollisionFlag()) {
                continue;
            }
            for (int j = i + 1; j < POOL; j++) {
                final Car b = active[j];
                if (b == null || !b.canBeHit() || b.hasCollisionFlag()) {
                    continue;
                }
                final int gap = a.rankDistance(b);
                // Two cars touch when twice the gap is under the sum of their lengths, that is,
                // when the gap is under half that sum. Widths are tested the same way.
                if (Math.abs(gap) << 1 >= a.projectedLength() + b.projectedLength()
                        || Math.abs(a.getLateral() - b.getLateral()) << 1 >= a.projectedWidth() + b.projectedWidth()) {
                    continue;
                }
                // A head-on crash spins both; otherwise a hard hit above 3.0 closing speed, and
                // the car behind drops to the speed of the one in front.
                int anim = 0;
                if (Car.oppositeDirections(a, b)) {
                    anim = 3;
                } else {
                    final Car back = gap > 0 ? a : b;
                    final Car front = gap > 0 ? b : a;
                    if (back.getSpeed() - front.getSpeed() > 196608) {
                        anim = 2;
                    }
                    back.setSpeed(Math.min(back.getSpeed(), front.getSpeed()));
                }
                // Direction 1 pushes towards negative lateral, so each car is pushed away from the
                // other.
                a.playAnim(anim, a.getLateral() < b.getLateral() ? 1 : 0);
                b.playAnim(anim, a.getLateral() < b.getLateral() ? 0 : 1);
                a.onHit(b);
                b.onHit(a);
            }
        }
    }

    /** Keeps traffic around the player and, with police in the race, the cops. */
    private void spawnTraffic(int dt) {
        final int here = this.player.getLanePosition();
        this.spawnTimer -= dt;
        if (this.spawnTimer <= 0 && this.civilians < MAX_CIVILIANS) {
            this.spawnTimer = 1500;
            // New traffic appears 9.0 ahead of the player, at most every 1.5 s, and never beyond
            // an open track's end.
            final int dist = here + 589824;
            final Car car = freeCar();
            if (car != null && (this.closed || dist < this.trackLength)) {
                // Below 30 the car is type 7, which setTargets treats as oncoming; otherwise it is
                // type 6.
                car.spawn(game.nextRandom() < 30 ? 7 : 6);
                car.placeAt(this.laneSystem.wrapDistance(dist), car.getLateral());
                this.active[car.getSlot()] = car;
            }
        }
        int cops = 0;
        for (int i = 1; i < POOL; i++) {
            final Car car = this.cars[i];
            if (car.isSpawned() && car.getType() == 4) {
                cops++;
                // A pursuing cop alongside a slow player stops it.
                if (car.getState() == 3 && Math.abs(car.getLeadOnPlayer()) < 65536 && this.player.getSpeed() < 262144) {
                    car.requestCrash();
                }
            }
        }
        this.copTimer -= dt;
        if (cops < game.getRaceLimit() && this.copTimer <= 0) {
            this.copTimer = 5000;
            final Car car = freeCar();
            if (car != null) {
                spawnRacer(car, 4, 8, game.getGearCount(8), game.getGearAccels(8), game.getGearDownshiftSpeeds(8), game.getGearTopSpeeds(8), 0);
                // Placed 4.0 behind the player at lateral 0.7, and on an open track no lower than
                // 0. This overrides the grid place that spawnRacer gave it.
                car.placeAt(this.closed ? this.laneSystem.wrapDistance(here - 262144) : Math.max(0, here - 262144), 45875);
            }
        }
    }

    private Car freeCar() {
        for (int i = 1; i < POOL; i++) {
            if (!this.cars[i].isSpawned()) {
                return this.cars[i];
            }
        }
        return null;
    }

    /** The rules of each race type. */
    private void checkEnd() {
        final int time = this.game.getRaceTime();
        final int target = this.game.getRaceTarget();
        final boolean through = this.player.hasFlag(ENDED);
        switch (this.raceType) {
            case 3:
                // The target is in seconds and the clock in ms. Crossing the line after the target
                // is a loss (253).
                if (through || this.clock > target * 1000) {
                    final boolean inTime = through && this.clock <= target * 1000;
                    end(inTime, inTime ? 250 : 253, through);
                }
                break;
            case 4:
                // Type 4 ends on reaching the score, on crossing the line, or when a race time
                // above 0 runs out. Only the score decides the win.
                if (this.score >= target || through || (time > 0 && this.clock >= time)) {
                    end(this.score >= target, this.score >= target ? 250 : 253, true);
                }
                break;
            case 5:
                // Busted is tested first, so a bust in the same tick as the finish is a loss.
                if (this.busted) {
                    end(false, 252, false);
                } else if (through || (time > 0 && this.clock >= time)) {
                    end(true, 250, true);
                }
                break;
            default:
                if (through) {
                    final boolean first = position() == 1;
                    end(first, first ? 250 : 251, true);
                }
                break;
        }
    }

    /** Ends the race: records, reward and the career save, then the result page. */
    private void end(boolean won, int text, boolean record) {
        this.won = won;
        this.outcomeText = text;
        this.state = RESULT;
        this.player.markEnded();
        this.player.setAccelerating(false);
        // setBestScore and setBestTime take no track, so the race's track is selected again first.
        game.setTrack(this.track);
        if (record && this.raceType == 4) {
            // Type 4 records its score whenever the race runs out, won or not. Other types record
            // only a win that crossed the line.
            this.newRecord = this.score > game.getBestScore(this.track);
            game.setBestScore(this.score);
        } else if (record && won) {
            // A best time of 0 or less means there is none yet.
            this.newRecord = game.getBestTime(this.track) <= 0 || this.clock < game.getBestTime(this.track);
            game.setBestTime(this.clock);
        }
        if (won && game.isCareerRace()) {
            final int sector = game.getSectorId();
            final int race = game.getEventId();
            // Read before the race is marked done: a race won before pays a quarter.
            this.reward = game.getReward(sector, race);
            game.addCash(this.reward);
            game.setEventDone(sector, race);
            if (this.raceType == 6 && sector < game.getRowCount()) {
                game.setSectorCleared(sector);
            }
        }
        game.saveGameSettings();
        this.menu = buildMenu(won ? GameCanvas.RESULT_MENU : GameCanvas.RESUME_MENU);
        setSoftKeys();
    }

    private void pause() {
        if (this.state == COUNTDOWN || this.state == RACING) {
            // resumeState brings back the countdown or the race when 72 resumes.
            this.resumeState = this.state;
            this.state = PAUSED;
            this.menu = buildMenu(this.game.isCareerRace() ? GameCanvas.RACE_PAUSE_MENU : GameCanvas.PAUSE_MENU);
            setSoftKeys();
        }
    }

    private static short[] buildMenu(short[] items) {
        final short[] menu = GameCanvas.newList(items.length);
        GameCanvas.clearList(menu, 0);
        for (int i = 0; i < items.length; i++) {
            GameCanvas.addItem(menu, items[i]);
        }
        GameCanvas.setVisibleCount(menu, items.length);
        return menu;
    }

    /** Acts on a menu item by its text id: 72 resume, 73 restart, 74 quit, 75 continue. */
    private void choose(int item) {
        switch (item) {
            case 72:
                this.state = this.resumeState;
                setSoftKeys();
                break;
            case 73:
                game.queueScreen(1, -1);
                break;
            case 74:
            case 75: {
                int next;
                if (game.isTutorialActive()) {
                    next = 25;
                } else if (!game.isCareerRace()) {
                    next = item == 74 ? 14 : 15;
                } else if (item == 74) {
                    next = 21;
                } else if (this.won && this.raceType == 6) {
                    next = 22;
                } else if (this.won && game.isSpecialUnlocked(game.getSectorId())) {
                    next = 23;
                } else {
                    next = 21;
                }
                game.queueScreen(0, next);
                break;
            }
        }
    }

    private void setSoftKeys() {
        switch (this.state) {
            case PAUSED:
                this.game.setSoftKeys(SOFT_PAUSE, SOFT_SELECT);
                break;
            case RESULT:
                this.game.setSoftKeys(0, SOFT_SELECT);
                break;
            default:
                this.game.setSoftKeys(SOFT_PAUSE, 0);
                break;
        }
    }

    public synchronized void paint(Graphics g) {
        // A repaint can come between GameCanvas creating this screen and calling setState.
        if (this.laneSystem == null) {
            return;
        }
        final int width = game.getWidth();
        final int height = game.getHeight();
        final int horizon = height * 3 >> 3;
        final int[] colors = COLORS;
        final int c = this.district * 3;
        g.setColor(colors[c]);
        g.fillRect(0, 0, width, horizon);
        g.setColor(colors[c + 2]);
        g.fillRect(0, horizon, width, height - horizon);
        final int camera = camera(width, horizon);
        paintRoad(g, camera, c);
        paintCars(g, camera);
        paintHud(g, width, height);
        if (this.state == PAUSED || this.state == RESULT) {
            paintMenu(g, width, height);
        }
        game.paintSoftKeys(g);
    }

    /**
     * Points the view behind the player along the track and returns the camera's track distance.
     */
    private int camera(int width, int horizon) {
        // The camera sits 2.5 behind the player, and on an open track it is held at 0 or more.
        int dist = player.getLanePosition() - CAM_BACK;
        dist = this.closed ? this.laneSystem.wrapDistance(dist) : Math.max(0, dist);
        this.laneSystem.evaluate(dist, this.point, this.dir, null);
        // Unit heading in the ground plane; the rotation turns it onto +z, the right side onto +x.
        final int len = Fixed.hypot2(this.dir[0], this.dir[2]);
        final int dx = Fixed.div(this.dir[0], len);
        final int dz = Fixed.div(this.dir[2], len);
        // The camera follows three quarters of the player's lateral offset. It shifts along the
        // same right side (dz, 0, -dx) that placeNode uses.
        final int lateral = player.getLateral() * 3 >> 2;
        view.reset();
        // The rotation built from -dx and 1 + dz shrinks to nothing as the heading nears -z. Below
        // -65000, about -0.99, a fixed half turn is used instead.
        if (dz < -65000) {
            view.rotateQuat(0, 65536, 0, 0);
        } else {
            view.rotateQuat(0, -dx, 0, 65536 + dz);
        }
        view.translate(-this.point[0] - Fixed.mul(dz, lateral), -this.point[1] - CAM_HEIGHT, -this.point[2] + Fixed.mul(dx, lateral));
        // The focal length equals the width, so a point half as far to the side as it is ahead
        // lands on the screen edge.
        this.focal = width;
        this.centreX = width >> 1;
        this.horizon = horizon;
        return dist;
    }

    /**
     * Projects the node's point through the view into x, y at out[k], out[k + 1] and returns its
     * depth; a point nearer than 0.1 is projected as if it were at 0.1.
     */
    private int project(int[] out, int k) {
        this.view.transform(this.node.v);
        final int z = this.node.v[2];
        // The clamp keeps the division finite. The products are done in long, since a 16.16 value
        // times the width can pass the int range.
        final int depth = Math.max(z, 6554);
        out[k] = this.centreX + (int) ((long) this.node.v[0] * this.focal / depth);
        out[k + 1] = this.horizon - (int) ((long) this.node.v[1] * this.focal / depth);
        // The unclamped z is returned so that callers can drop points nearer than 0.1.
        return z;
    }

    /** Puts the node on the track at distance dist and lateral offset; dir gets the heading. */
    private void placeNode(int dist, int lateral) {
        this.laneSystem.evaluate(dist, this.point, this.dir, null);
        final int len = Fixed.hypot2(this.dir[0], this.dir[2]);
        this.dir[0] = Fixed.div(this.dir[0], len);
        this.dir[2] = Fixed.div(this.dir[2], len);
        GameCanvas.setNode(this.node, this.point[0], this.point[1], this.point[2], 65536);
        GameCanvas.addNode(this.node, Fixed.mul(this.dir[2], lateral), 0, -Fixed.mul(this.dir[0], lateral));
    }

    /** The road ahead, far to near, in strips fixed to the track so that they scroll. */
    private void paintRoad(Graphics g, int camera, int c) {
        // The nearest sample, 0.35 ahead; strips count from the one holding it, so the next sample
        // lies beyond it.
        final int first = camera + 22938;
        // base is the index of the strip holding the first sample, and its parity picks the light
        // or dark strip colours.
        final int base = first / STEP;
        int count = 0;
        // Sampling stops at an open track's end or where the road turns back behind the camera.
        sampling:
        for (; count <= STRIPS; count++) {
            int dist = count == 0 ? first : (base + count) * STEP;
            if (!this.closed && dist > this.trackLength) {
                break;
            }
            dist = this.laneSystem.wrapDistance(dist);
            screen[count][DIST] = dist;
            for (int k = 0; k < LATERAL.length; k++) {
                placeNode(dist, LATERAL[k]);
                // Only the centre-left point (k = 3) is tested. When it lies behind 0.1, the rest
                // of that sample is left undone and count stops before it, so the sample is not
                // drawn; the first sample is always kept.
                if (project(screen[count], k * 2) < 6554 && k == 3 && count > 0) {
                    break sampling;
                }
            }
        }
        // count samples give count - 1 strips, so fewer than two samples draw nothing. Far strips
        // are drawn first so that nearer ones cover them.
        for (int i = count - 2; i >= 0; i--) {
            final int[] near = screen[i];
            final int[] far = screen[i + 1];
            final boolean light = ((base + i) & 1) == 0;
            // The strip holding the start line (closed) or the finish (open end) is white.
            final boolean line = this.closed ? far[DIST] < near[DIST] : far[DIST] + STEP > this.trackLength;
            g.setColor(light ? COLORS[c + 1] : COLORS[c + 2]);
            fillStrip(g, near, far, 0, 7);
            g.setColor(light ? 0xd02020 : 0xf0f0f0);
            fillStrip(g, near, far, 1, 6);
            g.setColor(line ? 0xf0f0f0 : light ? 0x606064 : 0x58585c);
            fillStrip(g, near, far, 2, 5);
            if (light && !line) {
                g.setColor(0xe0e0e0);
                fillStrip(g, near, far, 3, 4);
            }
        }
    }

    private static void fillStrip(Graphics g, int[] near, int[] far, int left, int right) {
        left <<= 1;
        right <<= 1;
        // A strip is the quad near-left, near-right, far-right, far-left, split into two
        // triangles.
        g.fillTriangle(near[left], near[left + 1], near[right], near[right + 1], far[right], far[right + 1]);
        g.fillTriangle(near[left], near[left + 1], far[right], far[right + 1], far[left], far[left + 1]);
    }

    /** Every car in view, far to near, with its state. */
    private void paintCars(Graphics g, int camera) {
        final int half = this.trackLength >> 1;
        final int range = STRIPS * STEP;
        int count = 0;
        for (int i = 0; i < POOL; i++) {
            final Car car = cars[i];
            if (!car.isSpawned() || (car.isPlayer() && !car.isVisible())) {
                continue;
            }
            int gap = car.getLanePosition() - camera;
            // On a closed track the gap is taken the short way round, so on a 40-unit track 38
            // ahead becomes 2 behind.
            if (this.closed && gap > half) {
                gap -= this.trackLength;
            } else if (this.closed && gap < -half) {
                gap += this.trackLength;
            }
            // Cars are drawn only from 0.35, the nearest road sample, to 72.0, the far end of the
            // road strips.
            if (gap < 22938 || gap > range) {
                continue;
            }
            placeNode(car.getLanePosition(), car.getLateral());
            final int z = project(this.xy, 0);
            if (z < 6554) {
                continue;
            }
            int k = count++;
            // Insertion by depth, farthest first.
            while (k > 0 && this.depth[k - 1] < z) {
                this.depth[k] = this.depth[k - 1];
                this.order[k] = this.order[k - 1];
                this.carX[k] = this.carX[k - 1];
                this.carY[k] = this.carY[k - 1];
                k--;
            }
            this.depth[k] = z;
            this.order[k] = i;
            this.carX[k] = this.xy[0];
            this.carY[k] = this.xy[1];
        }
        for (int k = 0; k < count; k++) {
            // The scale is focal / 64 at depth 1.0 in 16.16 and shrinks with depth. A width of 240
            // at depth 4.0 gives 61440, about 0.94.
            paintCar(g, cars[this.order[k]], this.carX[k], this.carY[k], (int) (((long) this.focal << 26) / this.depth[k]));
        }
    }

    private void paintCar(Graphics g, Car car, int x, int y, int scale) {
        int frame = 0;
        boolean flip = false;
        final int lean = car.getLateralSpeed() + car.getEffectiveYaw();
        if (car.getDirection() == 1) {
            frame = 2;
        } else if (Math.abs(lean) > 19661) {
            frame = 1;
            flip = lean < 0;
        }
        if (car.isTurboOn()) {
            // The overlays go in order: boost behind the body, then brake lights, lights,
            // off-road, collision, and the health bar on top.
            AnimManager.drawScaledFrame(g, 14, 0, x, y, scale, scale, flip);
        }
        final boolean wrecked = car.hasFlag(4) && car.getState() >= 6;
        AnimManager.drawScaledFrame(g, wrecked ? 13 : car.getAppearanceId(), wrecked ? 0 : frame, x, y, scale, scale, flip);
        if (car.isBraking() && car.getDirection() == 0) {
            AnimManager.drawScaledFrame(g, 15, 0, x, y, scale, scale, flip);
        }
        final FrameAnimator lights = car.getLights();
        if (lights != null && !wrecked) {
            AnimManager.drawScaledFrame(g, lights.getAnimation(), lights.getFrame(), x, y, scale, scale, false);
        }
        if (car.isOffRoad()) {
            AnimManager.drawScaledFrame(g, 16, 0, x, y, scale, scale, flip);
        }
        if (car.isInCollisionAnim()) {
            AnimManager.drawScaledFrame(g, 17, 0, x, y, scale, scale, flip);
        }
        if (car.hasFlag(4) && !wrecked) {
            car.drawHealthBar(g, x, y - (Fixed.mul(AnimManager.getFrameHeight(8, 0) << 16, scale) >> 16) - 4);
        }
    }

    /** Position or score, lap, clock or time left, speed, gear, nitro and the start lights. */
    private void paintHud(Graphics g, int width, int height) {
        final TextBuffer text = GameCanvas.newTextBuffer();
        final TextBuffer number = GameCanvas.newTextBuffer();
        final int line = game.getLineHeight(1);
        int y = 2;
        if (this.raceType == 4) {
            game.setTextId(text, 262);
            game.appendString(text, " ");
            game.formatMoney(this.score, number);
            game.appendText(text, number);
            game.appendString(text, " / ");
            game.formatMoney(game.getRaceTarget(), number);
            game.appendText(text, number);
        } else if (this.raceType == 5) {
            game.setTextId(text, 263);
            game.appendString(text, " ");
            game.appendNumber(text, this.pursuers);
        } else if (this.raceType != 3) {
            game.setTextId(text, 256);
            game.appendString(text, " ");
            game.appendNumber(text, position());
            game.appendString(text, "/");
            game.appendNumber(text, 1 + game.getRaceOpponents());
        } else {
            text.setLength(0);
        }
        // Anchor 20 is TOP | LEFT, 24 is TOP | RIGHT and 17 is TOP | HCENTER.
        game.drawText(g, text, 1, 2, y, 20);
        if (this.closed && this.laps > 0) {
            game.setTextId(text, 257);
            game.appendString(text, " ");
            game.appendNumber(text, Math.max(1, Math.min(this.laps, player.getLapCounter() + 1)));
            game.appendString(text, "/");
            game.appendNumber(text, this.laps);
            game.drawText(g, text, 1, 2, y + line, 20);
        }
        // The clock, or the time left in races against the clock.
        int time = this.clock;
        if (this.raceType == 3) {
            // Time left: the target is in seconds and the clock in ms, and the value shown never
            // goes below 0.
            time = game.getRaceTarget() * 1000 - this.clock;
        } else if ((this.raceType == 4 || this.raceType == 5) && game.getRaceTime() > 0) {
            time = game.getRaceTime() - this.clock;
        }
        game.formatTime(Math.max(0, time), 1, text);
        game.drawText(g, text, 1, width - 2, y, 24);
        // Speed, gear and the tacho bar above the soft keys; nitro charges or time left on the left.
        y = height - game.getBottomBarHeight() - line - 2;
        // Shifting by 12 shows the 16.16 speed in sixteenths, so 4.0 shows as 64.
        game.appendInt(player.getSpeed() >> 12, false, text);
        game.drawText(g, text, 5, width - 2, y - line, 24);
        game.appendInt(player.getGear() + 1, false, text);
        game.drawText(g, text, 4, width - 2, y, 24);
        g.setColor(0x202020);
        g.fillRect(width - 62, y + line, 60, 4);
        g.setColor(player.isTurboOn() || this.slingshot > 0 ? 0x40a0ff : 0xf0c000);
        // The tacho is full at 60 pixels once the speed ratio reaches 1.0.
        g.fillRect(width - 62, y + line, Fixed.mul(60, Math.min(65536, player.getSpeedRatio())), 4);
        game.setTextId(text, 261);
        game.appendString(text, " ");
        game.appendNumber(text, this.nitro);
        game.drawText(g, text, 1, 2, y, 20);
        if (player.isTurboOn()) {
            g.setColor(0x40a0ff);
            g.fillRect(2, y + line, Fixed.mul(60, Fixed.div(player.getBoostTime(), 196608)), 4);
        }
        if (this.state == COUNTDOWN || (this.state == RACING && this.clock < 1000)) {
            // The 3000 ms countdown shows lights 0, 1 and 2, a second each, with the digits 3, 2,
            // 1. Light 3 and text 260 show for the first second of racing.
            final int light = this.state == COUNTDOWN ? Math.min(2, 2 - (this.countdown - 1) / 1000) : 3;
            AnimManager.drawFrame(g, 18, light, width >> 1, height >> 3, false);
            if (light == 3) {
                game.setTextId(text, 260);
            } else {
                game.appendInt(3 - light, false, text);
            }
            game.drawText(g, text, 3, width >> 1, (height >> 3) + 24, 17);
        }
        GameCanvas.releaseTextBuffer(number);
        GameCanvas.releaseTextBuffer(text);
    }

    /** The pause menu, or the result page with its outcome, time, reward and record. */
    private void paintMenu(Graphics g, int width, int height) {
        final TextBuffer text = GameCanvas.newTextBuffer();
        final TextBuffer number = GameCanvas.newTextBuffer();
        final int line = game.getLineHeight(1);
        final int top = height >> 2;
        g.setColor(0);
        // The panel covers the middle half of the height, 8 pixels in from each side.
        g.fillRect(8, top, width - 16, height >> 1);
        int y = top + 6;
        game.drawTextId(g, this.state == PAUSED ? 259 : this.outcomeText, 3, width >> 1, y, 17);
        y += line + 4;
        if (this.state == RESULT) {
            if (this.raceType == 4) {
                game.setTextId(text, 262);
                game.appendString(text, ": ");
                game.formatMoney(this.score, number);
            } else {
                game.setTextId(text, 258);
                game.appendString(text, ": ");
                game.formatTime(this.clock, 1, number);
            }
            game.appendText(text, number);
            game.drawText(g, text, 1, width >> 1, y, 17);
            y += line;
            if (this.reward > 0) {
                game.setTextId(text, 254);
                game.appendString(text, ": ");
                game.formatMoney(this.reward, number);
                game.appendText(text, number);
                game.drawText(g, text, 1, width >> 1, y, 17);
                y += line;
            }
            // The track's record; a new one is announced.
            final int record = this.raceType == 4 ? game.getBestScore(this.track) : game.getBestTime(this.track);
            game.setTextId(text, this.newRecord ? 255 : this.raceType == 4 ? 76 : 77);
            game.appendString(text, this.newRecord ? " " : ": ");
            // With no record yet, a value of 0 or less, the dash text 78 stands in for the value.
            if (record <= 0) {
                game.appendTextId(text, 78);
            } else {
                if (this.raceType == 4) {
                    game.formatMoney(record, number);
                } else {
                    game.formatTime(record, 1, number);
                }
                game.appendText(text, number);
            }
            game.drawText(g, text, 1, width >> 1, y, 17);
            y += line;
        }
        GameCanvas.releaseTextBuffer(number);
        GameCanvas.releaseTextBuffer(text);
        game.drawMenu(g, (width - GameCanvas.getMaxItemWidth(3, this.menu)) >> 1, y + line, this.menu, true);
    }
}
