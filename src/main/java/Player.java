/**
 * Drives a player character through a byte-coded state machine each tick: key events set or clear
 * flags in the static keyHeld table, update() reads those flags, dispatches on state to moveBy
 * with a per-state displacement, then steps the animation with advanceFrame and may spawn a shot.
 * moveBy tests the tile map through GameWorld.mapView after loadFrameData has refreshed the hitbox
 * for the current objectId, actionId and frameIndex, so collision always uses the frame being
 * shown. setAction is the single place that changes state and restarts the frame counters. draw()
 * renders at lastX/lastY, which update() rewrites after moving. The stage, key table, aim bytes
 * and counter are static and shared by every instance; spawn() must run before the first update to
 * set position, lives and floorY.
 */
public final class Player extends GameObject
{

    /**
     * Assigned by every constructor call, so the most recently built Player decides which stage
     * all instances read rank and camera limits from.
     */
    public static GameWorld stage;

    /**
     * Pixel Y below which falling or dropping costs a life; set only by spawn().
     */
    public short floorY;

    /**
     * Only the value 0 has a branch in the firing switch, so any other value spawns no shots.
     */
    public byte fireMode;

    public byte slots[];
    /**
     * While true, draw() blinks the sprite until stunTimer reaches 0 and then clears this flag.
     */
    public boolean stunned;
    public byte stunTimer;
    /**
     * Lost one at a time when the player passes floorY; at 0 or below, the end of the knock-down
     * animation switches MainScreen to state 10 instead of respawning.
     */
    public byte lives;
    /**
     * Added after Y is aligned to a 16 px row on landing, e.g. posY+dy of 70 lands at 64 + 4 = 68.
     */
    public byte snapOffset;
    public static boolean bonusEnabled = true;
    /**
     * Marks a life lost by falling past floorY, which makes the respawn search nearby tiles
     * instead of only lifting the player.
     */
    public boolean bounced;
    /**
     * Accumulates downward movement while falling or dropping; reset to 0 on respawn.
     */
    public static int counter;
    /**
     * Position handed to draw(); update() zeroes both and the state branches copy posX/posY back
     * after moving.
     */
    public short lastX;
    public short lastY;

    /**
     * When non-zero, the next advanceFrame call restarts the animation, applies its pending state
     * change and clears the flag.
     */
    public byte resetFlag;

    /**
     * Per-tick vertical speeds: a jump reads them with a rising index (moving up), a fall with a
     * falling index (moving down), so a fall mirrors the rise.
     */
    public byte jumpSteps[];
    public byte jumpIndex;
    /**
     * Time in milliseconds of the last pass through the firing gate in update().
     */
    public long lastShotTime;
    /**
     * Aim bytes picked by key presses and all reset to 0 by any key release; standingAim and
     * walkingAim also offset the animation actionId.
     */
    public static byte standingAim;
    public static byte walkingAim;
    public static byte jumpingAim;
    /**
     * One flag per KEY_*_IND slot: 1 while held, 0 after release or clearKeys().
     */
    public static byte keyHeld[] = new byte[8];

    /**
     * State codes kept in state; unnamed codes 8, 9, 10, 28 and 32 are also tested elsewhere in
     * this class.
     */
    static final byte STANDING_ = 0;
    static final byte WALKING_ = 1;
    static final byte JUMPING_ = 4;
    static final byte FALLING_ = 5;
    static final byte CROUCHING_ = 24;
    static final byte KNOCKED_DOWN_ = 14;
    static final byte DROPPING_ = 18;
    static final byte SLIDE_STUNNED_ = 29;
    static final byte SLIDE_END_ = 31;
    static final byte KNOCKED_DOWN_IN_AIR_ = 26;

    /**
     * In states 32 to 36 handleKey ignores every key; CABLE_ and ELEVATOR_ get extra handling when
     * an animation ends.
     */
    static final byte STAIR_SLIDE_UP_ = 33;
    static final byte ELEVATOR_ = 34;
    static final byte CABLE_ = 35;
    static final byte PULLEY_ = 36;

    /**
     * Stores the shared stage, sets type and objectId 0 and allocates the slot and jump tables;
     * position and lives are left to spawn().
     */
    public Player(GameWorld _stage,int _type)
    {
        snapOffset = 4;

        slots = new byte[5];
        stage = _stage;
        type = (byte)_type;

        objectId = 0;
        // Rising speeds sum to 48 px over the first six jump ticks; after that the index is
        // clamped so the rise continues at 4 px per tick.
        jumpSteps = new byte[]{
                11, 10, 9, 8, 6, 4};

    }

    /**
     * Resets health, lives and flags and puts the player in DROPPING_ so it falls onto the ground
     * at the start point; index picks a coordinate pair from startPoints and mapSizes.
     */
    public final void spawn(int index)
    {
        health = 3;
        lives = 4;
        facingLeft = false;
        isActive = false;
        bounced = false;
        stunned = false;
        jumpIndex = 0;
        fireMode = 0;
        objectId = 0;
        setAction(DROPPING_,0);

        // tile coordinates to pixels
        posX = (short)(GameTables.startPoints[2 * index] * 16);
        posY  =  (short)(GameTables.startPoints[2 * index + 1] * 16);

        // For ranks other than 0 and 3, floorY is only set when index is 1 and otherwise keeps its
        // previous value; for ranks 0 and 3 it is the full map height in pixels, e.g. a height of
        // 8 tiles gives 128.
        if (stage.rank != 0 && stage.rank != 3)
        {
            // One tile above the map bottom, e.g. a height of 8 tiles gives 112.
            if (index == 1)
                floorY = (short)((GameTables.mapSizes[2 * index + 1] - 1) * 16);
            return;
        }
        floorY = (short)(GameTables.mapSizes[2 * index + 1] * 16);

    }

    /**
     * Converts only landing states to standing, so a walking player whose feet get snapped keeps
     * walking.
     */
    private void idleIfAirborne()
    {

        if (state == DROPPING_ || state == FALLING_)
        {

            setAction(STANDING_, 1);

        }
    }

    /**
     * Applies one tick of displacement under rules chosen by state, reading the tile map and
     * possibly calling setAction, then keeps posX within 10 px of the edges of a 128 px camera
     * span unless sliding stunned.
     */
    private void moveBy(int dx, int dy)
    {
        // Refreshes hitWidth, hitHeight and hitOffsets first, since every probe below depends on
        // the current frame.
        loadFrameData();


        switch (state)
        {
            case STANDING_:
                // Crouch is entered here, but the ground test below still runs in the same call
                // and may replace it with DROPPING_.
                if (isKeyHeld(KEY_DOWN_IND) == 1)
                {
                    setAction(CROUCHING_, 2);
                }
                // A point for which isWalkable is false is treated as ground to stand on; a true
                // result under the feet starts a drop.
                if (!GameWorld.mapView.isWalkable(posX + dx, posY + dy))
                {
                    // snap onto the tile row
                    posY = (short)((((posY + dy) / 16) * 16) + snapOffset);

                    idleIfAirborne();
                    break;
                }
                setAction(DROPPING_, 8);
                break;
            case WALKING_:
                // Probes one pixel below the feet, so a walker on flat ground (dy 0) is re-snapped
                // each tick and only starts dropping when both that point and the feet point are
                // free.
                if (!GameWorld.mapView.isWalkable(posX + dx, posY + dy + 1))
                {
                    posY = (short)((((posY + dy) / 16) * 16) + snapOffset);

                    idleIfAirborne();
                }
                else if (GameWorld.mapView.isWalkable(posX + dx, posY + dy))
                {
                    setAction(DROPPING_, 8);
                }
                else
                {
                    posY += dy;
                }

                // Horizontal motion needs two probes at the leading edge, at half height and 5 px
                // below the top, to pass isAirPassable; hitOffsets[2] plus hitWidth puts the probe
                // at the front when facing right.
                if (GameWorld.mapView.isAirPassable(posX + hitOffsets[2] + (facingLeft ? dx : dx + hitWidth), posY - hitHeight / 2) &&
                        GameWorld.mapView.isAirPassable(posX + hitOffsets[2] + (facingLeft ? dx : dx + hitWidth), posY - hitHeight + 5))
                {
                    posX += dx;
                    break;
                }
                // Returning here also skips the camera clamp for this tick.
                return;
            case JUMPING_:
                // Without a loaded map the jump is cut short into a fall.
                if (!TileMap.isLoaded())
                {
                    setAction(FALLING_, 6);
                    return;
                }
                // The rise itself is applied with no ceiling test; only the horizontal step is
                // checked.
                posY += dy;

                if (GameWorld.mapView.isAirPassable(posX + hitOffsets[2] + (facingLeft ? dx : dx + hitWidth), posY - hitHeight / 2) &&
                        GameWorld.mapView.isAirPassable(posX + hitOffsets[2] + (facingLeft ? dx : dx + hitWidth), posY - hitHeight + 5))
                {
                    posX += dx;
                }
                break;
            case FALLING_:
                if(!GameWorld.mapView.isWalkable(posX + dx,posY +dy)){
                    posY = (short)(((posY + dy) / 16) * 16 + snapOffset);
                    idleIfAirborne();
                    // Landing resets the index so the next jump starts at the fastest rise speed.
                    jumpIndex = 0;
                }else
                {
                    posY += dy;
                    counter += dy;
                }

                if (GameWorld.mapView.isAirPassable(posX  + hitOffsets[2] + (facingLeft ? dx : dx + hitWidth),posY -hitHeight / 2) && GameWorld.mapView.isAirPassable(posX  + hitOffsets[2] + (facingLeft ? dx : dx + hitWidth),posY - hitHeight + 5)){
                    posX += dx;
                }
                break;

            case KNOCKED_DOWN_:
                posX += dx;
                posY += dy;
                break;

            case DROPPING_:
                // Probes 5 px below the current Y rather than at Y+dy; e.g. posY 60, dy 9 probes y
                // 65, and on ground lands at (69 / 16) * 16 + 4 = 68.
                if(!GameWorld.mapView.isWalkable(posX + dx,posY +5))
                {
                    posY = (short)((((posY + dy) / 16) * 16) + snapOffset);
                    idleIfAirborne();


                } else
                {
                    posY += dy;
                    counter += dy;

                }
                // Side probes sit half a hitbox width ahead, 10 px above the feet and 15 px below
                // the top.
                if(GameWorld.mapView.isAirPassable(posX + (facingLeft ? -hitWidth / 2 : hitWidth / 2),posY -10) &&
                        GameWorld.mapView.isAirPassable(posX + (facingLeft ? -hitWidth / 2 : hitWidth / 2),posY - hitHeight +15)){
                    posX += dx;
                    break;

                }
                // blocked: align to the tile grid
                posX = (short)((posX / 16 * 16) + (facingLeft ? 0 : 8));
                // e.g. posX 37 becomes 32 facing left or 40 facing right.
                break;

            case CROUCHING_:
                // Releasing down returns to standing, yet the fire and ground checks below still
                // run in this call.
                if (isKeyHeld(KEY_DOWN_IND) != 1)
                {
                    setAction(STANDING_, 1);
                }
                if (isKeyHeld(KEY_FIRE_IND) == 1)
                {
                    // drop through to the next free tile below within the view
                    for (byte row = 2; posY + row * 16 + 3 <= TileMap.cameraY + 128; row++)
                    {
                        if (!GameWorld.mapView.isWalkable(posX, posY + row * 16 + 3))
                        {
                            setAction(DROPPING_, 8);
                            posY += 16;
                            break;
                        }
                    }
                }
                if (GameWorld.mapView.isWalkable(posX + dx, posY + dy))
                {
                    setAction(DROPPING_, 8);
                }
                break;

            case KNOCKED_DOWN_IN_AIR_:
                posY += dy;
                // Keeps falling while the point below is free and the player is above the view
                // bottom; otherwise lands and becomes KNOCKED_DOWN_.
                if(GameWorld.mapView.isWalkable(posX +dx,posY +5) && posY < TileMap.cameraY +128){
                    break;
                }
                posY =(short) (((posY + dy) / 16 * 16) + snapOffset);
                setAction(KNOCKED_DOWN_,10);
                break;
            // State 28 falls 9 px per tick and becomes SLIDE_END_ on landing.
            case 28:
                posY += dy;
                if(!GameWorld.mapView.isWalkable(posX +dx,posY+5)){
                    posY = (short)(((posY + dy) / 16 * 16) + snapOffset);
                    setAction(SLIDE_END_,0);
                }
                break;

            case SLIDE_STUNNED_:
                // Slide direction is forced by rank: left on rank 3, right elsewhere.
                if(stage.rank == 3){
                    facingLeft = true;
                }else
                {
                    facingLeft = false;
                }
                posX += dx;
                break;

            default:
                break;
        }

        // In MainScreen state 9, posX is kept at least a third of the hitbox width from zero.
        if (MainScreen.state == 9 && state != SLIDE_STUNNED_)
            posX = (short)Math.max(hitWidth/3,posX);
        // clamp to camera range
        if (posX >= TileMap.cameraX + 128 - 10 && state != SLIDE_STUNNED_)
        {
            // e.g. cameraX 100 limits posX to 110..218.
            posX = (short)(TileMap.cameraX + 128 - 10);

            return;
        }
        if (posX <= TileMap.cameraX + 10 && state != SLIDE_STUNNED_)
        {
            posX = (short)(TileMap.cameraX + 10);
        }


    }

    /**
     * Runs once per tick: turns to face held directions, applies rank-specific camera limits,
     * advances the state, then passes the 350 ms firing gate.
     */
    public final void update()
    {
        byte it;


        loadFrameData();
        // Up plus a direction only turns the player, and only in states 0, 1, 8, 9 and 10.
        if (((isKeyHeld(KEY_LEFT_IND) == 1) || (isKeyHeld(KEY_RIGHT_IND) == 1)) && isKeyHeld(KEY_UP_IND) == 1)
        {


            if ((state == STANDING_) || (state == 10) || (state == WALKING_) || (state == 9) ||
                    (state == 8))
            {
                if (isKeyHeld(KEY_LEFT_IND) == 1)
                {
                    facingLeft = true;
                }
                if (isKeyHeld(KEY_RIGHT_IND) == 1)
                {
                    facingLeft = false;
                }

            }
        }

        // Rank 2 with the bonus flag pins the camera's minimum X once cameraX reaches 576 and the
        // player is at or above y 112; rank 3 fixes the camera once cameraX reaches 1856.
        if (stage.rank == 2 && bonusEnabled)
        {
            if (TileMap.cameraX >= 576 && posY <= 112)
            {
                stage.cameraMinX = 576;
                TileMap.cameraOffsetX = 40;
            }

        }
        else if (stage.rank == 3 && TileMap.cameraX >= 1856)
        {
            stage.cameraFixedX = true;
        }

        lastY = 0;
        lastX = 0;

        switch (state)   // player animation states
        {
            case STANDING_:
                // Animation id follows the standing aim, e.g. aim 2 selects action 3.
                actionId = (byte)(standingAim + 1);
                moveBy(0, 0);

                // moveBy may have switched to crouching because down is held; that case animates
                // the crouch and skips the walk checks.
                if (state == CROUCHING_)
                {
                    advanceFrame(-1, 2);
                }

                else {

                    if (isKeyHeld(KEY_LEFT_IND) == 1)
                    {
                        facingLeft = true;
                        setAction(WALKING_, 4);
                    }
                    else if (isKeyHeld(KEY_RIGHT_IND) == 1)
                    {
                        facingLeft = false;
                        setAction(WALKING_, 4);
                    }
                    else
                    {
                        advanceFrame(-1, 1);
                    }

                    lastX = posX;
                    lastY = posY;
                }
                break;
            case WALKING_:
                actionId = (byte)(walkingAim + 4);
                // Walking moves 4 px per tick in the facing direction; advanceFrame with -1 loops
                // the walk without changing state.
                moveBy((facingLeft ? -4 : 4), 0);

                advanceFrame(-1, 4);

                lastX = posX;
                lastY = posY;
                break;
            case JUMPING_:
                actionId = 6;
                if (isKeyHeld(KEY_LEFT_IND) == 1)
                {
                    facingLeft = true;
                    // Post-increment with clamping gives rise speeds 11, 10, 9, 8, 6, 4, then 4 on
                    // every later tick.
                    moveBy(-5, -jumpSteps[Math.min(Math.max(0, jumpIndex++), jumpSteps.length - 1)]);
                }
                else if (isKeyHeld(KEY_RIGHT_IND) == 1)
                {
                    facingLeft = false;
                    moveBy(5, -jumpSteps[Math.min(Math.max(0, jumpIndex++), jumpSteps.length - 1)]);
                }
                else
                {
                    moveBy(0, -jumpSteps[Math.min(Math.max(0, jumpIndex++), jumpSteps.length - 1)]);
                }

                // When the jump animation ends, advanceFrame sets jumpIndex to the table length
                // and switches to FALLING_ with action 6.
                advanceFrame(5, 6);

                lastX = posX;
                lastY = posY;
                break;
            case FALLING_:
            {
                actionId = 6;

                if (isKeyHeld(KEY_LEFT_IND) == 1)
                {
                    facingLeft = true;
                    // Starting from jumpIndex 6 the post-decrement reads indices 5, 5, 4, 3, 2, 1,
                    // 0, then 0 again, giving speeds 4, 4, 6, 8, 9, 10, 11 and 11 thereafter.
                    moveBy(-5, jumpSteps[Math.min(jumpSteps.length - 1, Math.max(jumpIndex--, 0)) ]);

                }
                else if (isKeyHeld(KEY_RIGHT_IND) == 1)
                {
                    facingLeft = false;
                    moveBy(5, jumpSteps[Math.min(jumpSteps.length - 1, Math.max(jumpIndex--, 0)) ]);

                }
                else
                {
                    try{
                        moveBy(0, jumpSteps[Math.min(jumpSteps.length - 1, Math.max(jumpIndex--, 0)) ]);

                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                        System.out.println("ttttttttttttt  " +jumpIndex);
                    }
                }
                advanceFrame(-1, 0);
                lastX = posX;
                lastY = posY;

                // fell below the floor: lose a life and bounce
                if (posY > floorY  && stage.rank != 2)
                {
                    // Rank 2 is exempt; the knock-down animation that follows respawns the player
                    // nearby when it ends.
                    lives--;

                    setAction(KNOCKED_DOWN_, 10);
                    bounced = true;

                    posY = floorY;
                }

                break;
            }
            case KNOCKED_DOWN_:
                // No movement here; the respawn or game-over logic runs in advanceFrame when this
                // animation ends.
                actionId = 10;


                advanceFrame(-1, 0);
                lastX = posX;
                lastY = posY;

                waitTicks++;

                break;
            case DROPPING_:
                // frameIndex is forced to 0 before and after stepping, so the drop always shows
                // its first frame while moving 9 px down and 3 px sideways.
                actionId = 8;

                frameIndex = 0;
                if (isKeyHeld(KEY_LEFT_IND) == 1)
                {

                    facingLeft = true;
                    moveBy(-3, 9);
                }
                else if (isKeyHeld(KEY_RIGHT_IND) == 1)
                {

                    facingLeft = false;
                    moveBy(3, 9);


                }
                else
                {

                    moveBy(0, 9);
                }

                waitTicks++;
                advanceFrame(-1, 0);
                frameIndex = 0;
                lastX = posX;
                lastY = posY;


                if (posY > floorY && stage.rank != 2)
                {
                    lives--;

                    setAction(KNOCKED_DOWN_, 10);
                    bounced = true;
                    posY = floorY;
                }


                break;
            case CROUCHING_:
                actionId = 2;
                moveBy(0, 0);


                advanceFrame(-1, 2);
                lastX = posX;
                lastY = posY;

                break;
            case KNOCKED_DOWN_IN_AIR_:
                // Falls 9 px per tick; moveBy turns this into KNOCKED_DOWN_ on landing or at the
                // view bottom.
                actionId = 6;
                moveBy(0, 9);


                advanceFrame(-1, 6);
                lastX = posX;
                lastY = posY;
                break;
            case 28:
                actionId = 6;
                moveBy(0, 9);
                lastX = posX;
                lastY = posY;


                advanceFrame(-1, 0);
                break;
            case SLIDE_STUNNED_:
                // Slides 4 px per tick; moveBy resets the facing from rank and skips the camera
                // clamps for this state.
                moveBy((facingLeft? -4 : 4), 0);
                lastX = posX;
                lastY = posY;

                advanceFrame(-1, 0);
                break;
            case SLIDE_END_:
                lastX = posX;
                lastY = posY;
                // When this animation ends the player enters SLIDE_STUNNED_ with action 23.
                advanceFrame(SLIDE_STUNNED_, 23);
                break;
            default:
                break;
        }

        // fire at most once every 350 ms
        if (System.currentTimeMillis() - lastShotTime > 350){

            // The gate does not read the fire key, so with fireMode 0 a shot spawns whenever 350
            // ms have passed in a matching state and aim, and lastShotTime is refreshed even when
            // nothing spawns.
            switch (fireMode){
                case 0:
                    it =0;
                    if (state == STANDING_ || state == CROUCHING_){
                        if (standingAim == 0){
                            // The spawn point is 10 px ahead of posX in the facing direction and 9
                            // px below the hitbox top, or 8 px when crouching.
                            GameWorld.addEntity(posX+(facingLeft ? -10  : 10), posY - hitHeight +(state!=CROUCHING_? 9:8), 10, facingLeft, 17, 0, 3, 3, 0, it, 0, GameWorld.playerShots, 12);
                        }else if (standingAim == 2){
                            GameWorld.addEntity(posX+(facingLeft ? 0 : 0), posY - hitHeight +5, 10, facingLeft, 0, -17, 3, 3, 0, (fireMode == 0 ? 0 : 3), 0, GameWorld.playerShots, 12);
                        }

                    }else if (state == WALKING_){

                        if (walkingAim == 0){
                            GameWorld.addEntity(posX+(facingLeft ? -12  : 12), posY - hitHeight +10, 10, facingLeft, 17, 0, 3, 3, 0, it, 0, GameWorld.playerShots, 12);
                        }else if (walkingAim == 1){
                            GameWorld.addEntity(posX+(facingLeft ? -6  : 7), posY - hitHeight +2, 10, facingLeft, 13, (facingLeft ? -7  : -8), 3, 3, 0, it, 0, GameWorld.playerShots, 12);
                        }else if (walkingAim == 2){
                            GameWorld.addEntity(posX, posY - hitHeight +15, 10, facingLeft, 13, 9, 3, 3, 0, it, 0, GameWorld.playerShots, 12);
                        }
                    }else if (state == JUMPING_ || state == FALLING_ ){
                        // Airborne shots follow jumpingAim, which the up and down keys set to 1
                        // and 2.
                        if(jumpingAim ==0) {

                            GameWorld.addEntity(posX, posY - hitHeight +8, 10, facingLeft, 17, 0, 3, 3, 0, it, 0, GameWorld.playerShots, 12);
                        }else if (jumpingAim ==1)  {
                            GameWorld.addEntity(posX, posY - hitHeight +8, 10, facingLeft, 0, -17, 3, 3, 0, it, 0, GameWorld.playerShots, 12);
                        }else if (jumpingAim == 2) {
                            GameWorld.addEntity(posX,posY -hitHeight +8,10,facingLeft,0,17,3,3,0,it,0,GameWorld.playerShots,12);
                        }
                    }
                    break;
            }

            lastShotTime = System.currentTimeMillis();
        }
    }

    // indices into keyHeld
    private static final byte KEY_LEFT_IND = 0;
    private static final byte KEY_RIGHT_IND = 1;
    private static final byte KEY_UP_IND = 2;
    private static final byte KEY_DOWN_IND = 3;
    private static final byte KEY_FIRE_IND = 4;
    private static final byte KEY_BOMB_IND = 5;
    private static final byte KEY_BEAM_IND = 6;
    private static final byte KEY_PAUSE_IND = 7;

    /**
     * Character codes of the keypad digits '0' to '9', matched alongside the negative game-action
     * codes.
     */
    private static final byte KEY_NUM0 = 48;
    private static final byte KEY_NUM1 = 49;
    private static final byte KEY_NUM2 = 50;
    private static final byte KEY_NUM3 = 51;
    private static final byte KEY_NUM4 = 52;
    private static final byte KEY_NUM5 = 53;
    private static final byte KEY_NUM6 = 54;
    private static final byte KEY_NUM8 = 56;
    private static final byte KEY_NUM9 = 57;

    // device game action key codes
    private static final byte KEY_LEFT = -3;
    private static final byte KEY_UP = -1;
    private static final byte KEY_DOWN = -2;
    private static final byte KEY_RIGHT = -4;
    private static final byte KEY_FIRE = -5;

    /**
     * Maps both the game-action code and the keypad digit to one key slot and may change state at
     * once; in states 32 to 36 the key is not even recorded as held.
     */
    public final void handleKey(int _keyPressed) {



        if (state == 32 || state ==33 || state ==34 || state ==35|| state ==36 ){


        }else {

            switch (_keyPressed)
            {
                case KEY_FIRE:
                case KEY_NUM5:
                    pressKey(KEY_FIRE_IND);
                    // Fire starts a jump only from standing or walking, lifting the player 8 px
                    // immediately.
                    if ((state == STANDING_) || (state == WALKING_))
                    {
                        setAction(JUMPING_,6);
                        posY -=8;

                    }
                    break;
                case KEY_RIGHT:
                case KEY_NUM6:
                    pressKey(KEY_RIGHT_IND);
                    // Facing is left unchanged while crouching, sliding or knocked down.
                    if (!(state == CROUCHING_ || state == SLIDE_STUNNED_ || state == 28 || state == KNOCKED_DOWN_   || state == KNOCKED_DOWN_IN_AIR_))
                        facingLeft = false;
                    if (state == STANDING_){
                        setAction(WALKING_, 4);
                        return;
                    }
                    break;
                case KEY_LEFT:
                case KEY_NUM4:
                    pressKey(KEY_LEFT_IND);
                    if (!(state == CROUCHING_ || state == SLIDE_STUNNED_ || state == 28 || state == KNOCKED_DOWN_   || state == KNOCKED_DOWN_IN_AIR_))
                        facingLeft = true;
                    if (state == STANDING_){
                        setAction(WALKING_, 4);
                        return;
                    }
                    break;
                case KEY_DOWN:
                case KEY_NUM8:
                    pressKey(KEY_DOWN_IND);
                    if (state == STANDING_){
                        setAction(CROUCHING_, 2);
                    }
                    // Down sets the jump aim in any state, so the next airborne shot goes in the
                    // aim-2 direction.
                    jumpingAim = 2;
                    break;
                case KEY_UP:
                case KEY_NUM2:
                    pressKey(KEY_UP_IND);
                    if (state == STANDING_){
                        // Up raises the standing aim only when pressed while standing; the jump
                        // aim is set in any state.
                        standingAim = 2;
                    }
                    jumpingAim = 1;

                    break;
                case KEY_NUM0:
                    pressKey(KEY_PAUSE_IND);
                    break;
                case KEY_NUM1:
                    pressKey(KEY_BOMB_IND);
                    break;
                case KEY_NUM3:
                    pressKey(KEY_BEAM_IND);
                    break;
                // Accepted but has no effect.
                case KEY_NUM9:
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The index must be one of the eight KEY_*_IND slots; the array has exactly that many entries.
     */
    private static void pressKey(int _key) {
        keyHeld[_key] = 1;
    }

    private static void releaseKey(int _key) {
        keyHeld[_key] = 0;

    }

    /**
     * Returns the stored byte; callers treat 1 as held.
     */
    private static short isKeyHeld(int _key) {
        return keyHeld[_key];
    }

    public static void clearKeys() {
        for (int i = 0; i < keyHeld.length; i++)
        {
            keyHeld[i] = 0;
        }
    }

    /**
     * Runs in every state, unlike handleKey, so a key pressed before entering states 32 to 36 can
     * still be released.
     */
    public final void handleKeyRelease(int _keyReleased)
    {

        switch (_keyReleased)
        {
            case KEY_FIRE:
            case KEY_NUM5:
                releaseKey(KEY_FIRE_IND);
                break;
            case KEY_RIGHT:
            case KEY_NUM6:
                releaseKey(KEY_RIGHT_IND);
                break;
            case KEY_UP:
            case KEY_NUM2:
                releaseKey(KEY_UP_IND);
                break;
            case KEY_LEFT:
            case KEY_NUM4:
                releaseKey(KEY_LEFT_IND);
                break;
            case KEY_DOWN:
            case KEY_NUM8:
                releaseKey(KEY_DOWN_IND);
                break;
            case KEY_NUM0:
                releaseKey(KEY_PAUSE_IND);
                break;
            case KEY_NUM1:
                releaseKey(KEY_BOMB_IND);
                break;
            case KEY_NUM3:
                releaseKey(KEY_BEAM_IND);
                break;
            default:
                break;
        }

        // Any release, even of an unrelated key, drops all three aims back to 0.
        walkingAim = 0;
        standingAim = 0;
        jumpingAim =0;
        // Releasing any key stops a walk; if a direction is still held, the standing branch of
        // update() restarts walking on the next tick.
        switch (state)
        {

            case WALKING_:
            {
                setAction(STANDING_, 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Resets the tick counter and both frame counters so the new state's animation starts from its
     * first entry; a negative second argument keeps the current actionId.
     */
    public final void setAction(int _state, int _objectId) {


        waitTicks = 0;

        frameCursor = 0;
        frameIndex = 0;

        if (_objectId >= 0){
            actionId = (byte)_objectId;

        }

        state = (byte) _state;

    }

    /**
     * Expects at least five values from Sprites.getFrame; if the call throws, the previous frame's
     * spans and hitbox stay in place.
     */
    private void loadFrameData(){
        short[] lTmp ;

        try{
            lTmp  = Sprites.getFrame(objectId , actionId ,frameIndex);
            spanX =  lTmp[0];
            spanY = lTmp[1];
            hitWidth = lTmp[2];
            hitHeight = lTmp[3];
            mirroredX = (short)(-lTmp[4]);

            // Facing left, all three offsets equal spanX; facing right, they are mirroredX plus
            // half, full and no width, e.g. a raw value of 6 and hitWidth 12 give 0, 6 and -6.
            hitOffsets[0] = (short)(facingLeft ? spanX : mirroredX + (hitWidth / 2));
            hitOffsets[1] = (short)(facingLeft ? spanX : mirroredX + hitWidth);
            hitOffsets[2] = (short)(facingLeft ? spanX : mirroredX);
        }catch(Exception e){
            System.out.println("object = " +objectId + "  action=  " +actionId +" frame= " +frameIndex);
        }
    }

    /**
     * Renders at lastX/lastY rather than posX/posY, so it shows the position recorded by the last
     * update().
     */
    public final void draw(){

        if(!stunned){
            try{
                Sprites.spawnParts(objectId, actionId, lastX, lastY, frameIndex, facingLeft,(GameTables.drawLayers[3] +1));
            }catch(Exception e){

                System.out.println("actionId  " +actionId +   "   frameIndex " + frameIndex );
            }
        }else {
            // blink while stunned
            if( stunTimer>0){
                // Draws only on even timer values, so a timer of 20 gives 10 visible ticks out of
                // 20.
                if (stunTimer%2 ==0){
                    Sprites.spawnParts(objectId, actionId, lastX, lastY, frameIndex, facingLeft,(GameTables.drawLayers[3] +1));

                }
                // The countdown pauses while MainScreen is in state 11.
                if (MainScreen.state != 11){
                    stunTimer--;
                }
            }else {
                stunned =false;
            }
        }

    }


    /**
     * Walks frameCursor through frameSequences[objectId][actionId], copying each entry into
     * frameIndex; on reaching the end it loops, runs end-of-animation handling for the current
     * state and switches to nextState unless it is -1.
     */
    private void advanceFrame(int nextState, int nextActionId) {


        // Out-of-range counters restart the sequence.
        if (frameCursor > GameTables.frameSequences[objectId][actionId].length)
        {
            frameCursor = 0;
            frameIndex = 0;
        }


        if (frameIndex>GameTables.frameSequences[objectId][actionId].length)
        {
            frameIndex = 0;
        }

        if (resetFlag != 0)
        {
            resetFlag = 0;
            frameCursor = 0;
            frameIndex = 0;


            if (nextState != -1)
            {
                setAction(nextState, nextActionId);
            }

            return;
        }

        if (frameCursor >= GameTables.frameSequences[objectId][actionId].length)
        {
            // animation finished: restart it
            frameCursor = 0;
            frameIndex = GameTables.frameSequences[objectId][actionId][frameCursor];

            if (state == KNOCKED_DOWN_)
            {
                // Out of lives: holds the last frame and hands control to MainScreen state 10.
                if (lives <= 0){
                    frameIndex = (byte)(GameTables.frameSequences[objectId][actionId].length -1); //last frame
                    isActive = true;
                    MainScreen.noSaveData = false;
                    MainScreen.state = 10;

                } else {
                    // A respawn restores full health.
                    health = 3;

                    if (bounced){
                        // search nearby for a free tile to place the player on
                        search:
                        for (int i = 0; i <= 10; i++ ) {
                            // Searches rows 0..10 upward and, in each row, columns 0..12 to the
                            // right and then the left; the first ground point inside the view
                            // wins, and the player is put 3 tiles above it and 6 px further out,
                            // e.g. ground at row 1, column 2 to the right gives posX+38 and
                            // posY-64.
                            for (int l = 0; l <= 12; l++ ) {
                                if (!GameWorld.mapView.isWalkable(posX+(l*16),posY -((i)*16)) && (posY - (i*16) <TileMap.cameraY +128) && (posX +(l*16) >TileMap.cameraX)
                                        && (posX +(l*16) <TileMap.cameraX +128) ) {
                                    posX =(short)(posX+(l*16) +6);
                                    posY =(short)(posY -((i +3)*16));
                                    break search;
                                }else if (!GameWorld.mapView.isWalkable(posX-(l*16),posY -((i)*16)) && (posY - (i*16) <TileMap.cameraY +128) && (posX -(l*16) >TileMap.cameraX)
                                        && (posX -(l*16) <TileMap.cameraX +128) ) {
                                    posX =(short)(posX -(l*16) -6);
                                    posY =(short)(posY -((i +3)*16));
                                    break search;
                                }
                            }
                        }
                    }else {
                        //go up
                        posY =(short)(Math.max(TileMap.cameraY +10, posY -60));

                    }

                    // Nudges the player 5 px against its facing direction while keeping it 10 px
                    // inside the view.
                    posX =(short)((facingLeft) ? Math.min(posX +5,TileMap.cameraX +TileMap.viewWidth -10) : Math.max(posX -5,TileMap.cameraX +10));

                    // Starts 20 ticks of blinking in draw().
                    stunned =true;
                    stunTimer =20;

                    // Re-enters the game falling; jumpIndex 0 makes the fall start at the fastest
                    // speed.
                    setAction(FALLING_, 6);
                    counter = 0;
                    jumpIndex = 0;
                }
            }


            if (state == JUMPING_ || state == CABLE_  ){
                // Setting the index to the table length makes the following fall start slow and
                // speed up, mirroring the rise.
                jumpIndex = (byte)(jumpSteps.length);

            }else if (state == ELEVATOR_) {
                // The end of the elevator animation resets the object id and raises the player 15
                // px.
                objectId = 0;
                posY -=15;
            }else if(state == SLIDE_END_) {
                if (stage.rank == 3){
                    facingLeft = true;
                }else
                {
                    facingLeft = false;
                }
            }
            if ((nextState != -1))
            {
                setAction(nextState, nextActionId);
            }
        }else
        {
            // Normal step: frameIndex takes the next entry in the sequence.
            frameIndex =  GameTables.frameSequences[objectId][actionId][frameCursor];

        }
        // Advanced after every non-reset step, so the end test sees the cursor one past the last
        // entry used.
        frameCursor++;

    }


}
