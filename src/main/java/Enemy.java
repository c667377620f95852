/**
 * Runs one enemy per instance. applyType reads a spawn record and a stats table to set position,
 * health, speed, sprite object, start state and action. interact is then called each tick with the
 * player: it skips off-screen enemies, refreshes the hit box from the current sprite frame,
 * settles contact damage, runs per-type targeting, spawns pending hazards through updateEffects
 * and steps the state switch. advanceFrame walks the frame sequences and changes state only when a
 * sequence ends. Static fields hold the world, the player and the counters used by type 21, and
 * every instance shares them.
 */
public final class Enemy extends GameObject {
	/**
	 * Millisecond time of the last attack started by updateEffects; it starts at 0, so the first
	 * cooldown check in state 0 passes at once.
	 */
	public long lastActionTime;
	/**
	 * Set when updateEffects starts a state 12 attack and cleared once its hazards are spawned, so
	 * one attack spawns them only once although state 12 lasts several ticks.
	 */
	public boolean effectPending;
	
	///////////////////////
	////  MECA VARS ////
	//////////////////////
	public static boolean toggleFlag = true;
	/**
	 * Set to 6 when state 70 hands over and lowered per shot; state 71 keeps looping while it is 0
	 * or more, so seven shots fire before the move to state 69.
	 */
	public static byte shotsLeft;
	
	/////////////////////
	/// MEDUSA VARS ///
	////////////////////

	public static byte countdown; 
	/**
	 * Counts ticks in state 73; on each fifth tick a pair of traps spawns and the count restarts
	 * at 0.
	 */
	public static byte tickCount;
	/**
	 * Distance of the next trap pair in from each screen edge; it grows by 20 per pair.
	 */
	public static short offsetX;
	/**
	 * Set by advanceFrame when type 21, 17 or 5 finishes its state 14 animation; nothing in this
	 * class clears it.
	 */
	public static boolean bossDefeated;
	/////////////////////////
	//////BASIC VARS //////
	/////////////////////////
	public static GameWorld stage;
	/**
	 * Read by applyStartData and move, so it must be set before applyType runs.
	 */
	public static Player player;
	/**
	 * When true, a type 15 or 16 in state 14 drops one trap at its position and clears the flag.
	 */
	public boolean sparkPending;
	/**
	 * Aim code from chooseDirection, an even value from 0 to 14 that updateEffects maps to one of
	 * eight shot directions; types 15 and 16 also use it as their action id, and direction + 1 as
	 * the attack pose.
	 */
	public byte direction;
	/**
	 * Screen point where a type 19 in state 14 or 15 draws action 12 in render.
	 */
	public static short iconX;
	public static short iconY;
	
	public byte fallSpeed = 0;
	/**
	 * Extra pixels added to the vertical off-screen tests in interact; 0 keeps them exact.
	 */
	public byte margin =0;
	
	////////////////////////
	////  CONSTRUCTORS ///
	////////////////////////
	public  Enemy(GameWorld m, Player lb) {
		// A world passed to any later constructor call is ignored while stage is non-null, but the
		// player below is replaced on every call.
		if(stage == null) stage = m;
    player  = lb;
	}
	
	//////////////////////
	/// INITIALIZATION //
	//////////////////////
	private final void applyStartData(final short[] p) {
		// Spawn record as read here: p[0] type, p[2] and p[3] tile column and row of 16 pixels
		// each, p[4] patrol range; p[1] is not read.
		type    = (byte) p[0];
		
		// Example: type 15 at tile (3, 5) is placed at (56, 87), the middle of the column and
		// seven pixels down the row.
		if(type == 15) {
			posX = (short) (p[2] * 16 + 8);
			posY = (short) (p[3] * 16 + 7);
		}
		else if(type == 21) {
			// Type 21 ignores the column and always starts at x 1922, the same x advanceFrame
			// restores after state 69.
			posX = (short) 1922;
			posY = (short) (p[3] * 16 - 10);
		}
		else if(type == 17) {
			posX = (short) (p[2] * 16);
			posY = (short) (p[3] * 16 - 3);
		}
		else {
			posX = (short) (p[2] * 16);
			// Other types sit on the row edge shifted by the player's snapOffset, the offset move
			// also uses for its ground test.
			posY = (short) (p[3] * 16 + player.snapOffset);
		}
    
		range   = p[4];
		// baseX keeps the spawn x as the centre of the patrol that updateFacing limits with range.
		baseX   = posX;
	} //applyStartData()
	
	/**
	 * Scans every row for the current type: column 1 equal to 0 means start facing left, column 2
	 * is health, column 3 speed. If rows repeat, the last match wins; if none match, the fields
	 * keep their old values.
	 */
	private final void applyTypeStats(final short[][] t) {
		for(int i = 0; i < t.length; i++) {
			if(type == t[i][0]) {
				facingLeft  = (t[i][1] == 0) ? true : false;                                                
				// Both paths assign column 2, so each matched type takes its health from the
				// table; type 31 gets it through the else branch.
				if(type > 16 && type != 31) {
					if (type >= 17)   health  = t[i][2];
				}
				else    health = t[i][2];
				speed = (byte) t[i][3];
			}
		}
	} //applyTypeStats()
	
	/**
	 * Places the enemy, loads its stats, then picks sprite object, start state and action by type;
	 * types without a case keep their previous objectId, state and actionId.
	 */
	public final void applyType(final short[] p) {
		applyStartData(p);
		applyTypeStats(GameTables.typeStats);
		switch (type) {
			case 5:
				objectId = 3;
				state   = 0;
				actionId = 1;
				break;
			
			case 9:
				objectId = 4;
				state   = 1;
				break;
				
			case 12:
				objectId = 7;
				state   = 0;
				actionId = 0;
				break;
			
			case 15:
				objectId = 6;
				state   = 3;
				actionId = 0;
				break;
			
			case 16:
				objectId = 5;
				// Type 16 starts dormant in state 26 until chooseDirection wakes it.
				state   = 26;
				actionId = 16;
				break;

			case 17:
				objectId = 1;
				// Type 17 waits in state 28 until the player comes near, then locks the camera.
				state   = 28;
				actionId = 0;
				break;
			case 21:
				objectId = 2;
				// Type 21 idles in state 66 until the world's horizontal camera is fixed.
				state = 66;
				break;
		} //switch(type)
	} //applyType()
	
	///////////////////////
	////  MANIPULATION ///
	///////////////////////
	public final void setAction(final int k, final int r) {
		waitTicks   = 0;
	 	frameCursor = 0;
	 	frameIndex  = 0;
	 	if(r >= 0) actionId = r;
		this.state  = (byte) k;
	}
	
	/////////////////////
	//// HIT DETECTION //
	/////////////////////
	private void refreshHitBox() {
		try {
			final short[] f = Sprites.getFrame(objectId, actionId, frameIndex);
			spanX = f[0];
			spanY = f[1];
			hitWidth  = f[2];
			hitHeight = f[3];
			mirroredX = (short) -f[4];
			
			// Facing left both offsets use the span; facing right they use the negated offset plus
			// half or all of the hit width.
			hitOffsets[0] = (short) ((facingLeft) ? spanX : mirroredX + (hitWidth / 2));
			hitOffsets[1] = (short) ((facingLeft) ? spanX : mirroredX + (hitWidth));
		}
		catch(Exception ex) {
			ex.printStackTrace();	
			System.out.println("@@@@@@@@@@@@@@@@@@@@@@@");
			System.out.println("objectId is  " + objectId + ", actionId is  " + actionId + ", frameIndex is " + frameIndex);
		}
		
		// hitOffsets[2] is the left edge used by the overlap and off-screen tests; type 20 outside
		// state 50 takes the swapped pair, matching render, which draws it mirrored there.
		if(type == 20 && state != 50 ) {
			hitOffsets[2] = (short) ((!facingLeft) ? spanX :  mirroredX);
			
		}
		else
		{
			hitOffsets[2] = (short) ((!facingLeft) ? mirroredX :  spanX);
		}
	  
	} //refreshHitBox()
	
	/**
	 * When true, type 9 spots the player at any horizontal distance; the vertical and jumping
	 * checks still apply.
	 */
	public boolean inRange = false;
  
// finds whether to enemy to engage
	public boolean chasing = false;
	/**
	 * Marks that type 9 has armed its reaction delay for the current sighting; roaming clears it.
	 */
	public boolean turnedAround;
	/**
	 * Shared by type 9: counts down from 10 while the player is spotted and up to 16 between
	 * roaming steps.
	 */
	public byte turnCounter;
	/**
	 * The off-screen test uses the hit box left from the previous tick. Only on-screen enemies
	 * refresh it and take part in contact, AI and animation, so culled enemies hold their current
	 * frame.
	 */
	public final void interact(final Player lb) {
		// Enemies in state 15 do nothing at all, except type 20, which keeps updating.
		if((state == 15) && (type != 20)) return;
    
		// Culled when its top is below the view, its feet are above it, or it is past the left or
		// right edge on the side away from the player; e.g. cameraY 0, viewHeight 160, posY 200
		// and hitHeight 30 give 170 > 160, so it is skipped.
		if ( (posY - hitHeight - margin > TileMap.cameraY + TileMap.viewHeight) ||
			   (posY + margin               < TileMap.cameraY) ||
			   (posX < lb.posX && ((posX + hitOffsets[2]+ hitWidth )   < TileMap.cameraX))		|| //.. player to the right
			   (posX > lb.posX && ((posX + hitOffsets[2])              > TileMap.cameraX + TileMap.viewWidth))
		) { //if Enemy is off screen
			// A walking type 12 that leaves the screen drops into state 15, and the check at the
			// top keeps it inert from then on.
			if(type == 12 && state == 1) state = 15;
			return;
		}
	  
	  refreshHitBox();							
      
    //////////////////////////
    ///// COLLISION CHECKS ///
    //////////////////////////
	  
		if (Sprites.overlaps(lb.posX + lb.hitOffsets[2] + (lb.hitWidth/2), lb.posY - (lb.hitHeight/2), lb.hitWidth -5, lb.hitHeight - 5,
    		                     posX  + hitOffsets[2]  + (hitWidth/2), posY  - (hitHeight/2), hitWidth, hitHeight))
    {
			// Touch damage needs a player that is neither stunned nor knocked down and an enemy
			// whose state is none of 14, 15, 28, 100, 43, 44 and 51; types 18 and 21 never deal
			// it.
			if(!lb.stunned
					&& (lb.state != Player.KNOCKED_DOWN_)
					&& (lb.state != Player.KNOCKED_DOWN_IN_AIR_)
					&& !(state == 14)
					&& !(state == 15)
					&& !(state == 28)
					&& !(state == 100)
					&& !(state == 43)
					&& !(state == 44)
					&& !(state == 51)
					&& !(type == 18)
					&& !(type == 21)
					) {
								// In player states other than 32, 33 and 34 the player loses one
								// health; with any left it gets 20 stun ticks, which also block
								// further touch damage until the stun ends.
								if((lb.state != 32)
									&& (lb.state != 33)
									&& (lb.state != 34)) {
									lb.health--;
									
									if(lb.health > 0) {
										lb.stunned = true;
										lb.stunTimer = 20;
									}
									else if(lb.health <= 0) {
		     	     		    		// At zero health a life goes, and the knockdown kind
		     	     		    		// depends on whether the player was falling, jumping or
		     	     		    		// dropping.
		     	     		    		lb.lives--; //second life decreases
										if ((lb.state != Player.FALLING_)  &&
												(lb.state != Player.JUMPING_)  &&
												(lb.state != Player.DROPPING_))
										{
											lb.setAction(Player.KNOCKED_DOWN_, 10);
										}
										else
										{
											lb.setAction(Player.KNOCKED_DOWN_IN_AIR_, 6);
										}
									}
								}
								else {
									// player is attacking: this enemy dies
									setAction(14, 4);
									// Zero health also fails the health checks in the targeting
									// code, so the dying enemy stops re-aiming.
									health = 0;
								}
					}
		}
	
    // AI updates, none for types 30 and 31
    if(type != 30 && type != 31)
    {
      // Targeting runs before the state switch, so it can change state, direction or facing first.
      // updateFacing only acts for type 9, so the other types that reach it get no targeting.
      if(type == 15 || type == 16) {
      	chooseDirection(this, lb);		
      }  
      else if(type == 6 || type == 12){
      	engagePlayer();
      }
      else if(type == 21)
      {
      	updateSpecial();
      }
      else
      {
      	updateFacing(this, lb);
      }
    }
    
    // Called after targeting so state 0 chosen this tick can start an attack at once, and before
    // the switch so the state 12 frames play in the same tick.
    updateEffects(this, lb);
    
    // BEHAVIOR
    switch (state) {
      case 0:
        // Types 15 and 16 show the pose for their current aim, held on frame 0.
        if((type == 15)||(type == 16)) actionId = direction;
        advanceFrame(-1,0); //staying
		if((type== 15)||(type == 16)) frameIndex = 0; //freezes fish man
        break;
		case 1:
			waitTicks = 0;
			// waitTicks is zeroed every tick; the listed types walk with action 1, the others with
			// action 0.
			if(type == 19 || type == 10  || type == 9 || type == 12 || type == 13 || type == 3) {
				actionId = 1;
			}
			else {
				actionId = 0;
			}
			move((facingLeft) ? -speed : speed,0);
			advanceFrame(-1,0);
			break;
				
		case 3: 
			if(type == 16) {
				actionId = direction;
			}
			else if(type == 17)
			{
				actionId = 2;
			}
      advanceFrame(-1,0);
      break;
				
		// move does nothing for type 6 outside states 29 and 30, so here type 6 only plays action
		// 1 and then goes to state 29 with action 2; type 30 goes to state 5, and other types
		// stay.
		case 4:
			if(type == 6) actionId = 1;
			move((facingLeft) ? -speed : speed, -7);
			if(type == 6) advanceFrame(29,2);
      else if (type == 30) advanceFrame(5,2);
			break;
      
		// At the end of its animation type 6 goes to state 75; other types loop.
		case 5:
			move((facingLeft) ? -speed : speed, 7);
      if(type == 6) advanceFrame(75,0);
      else advanceFrame(-1,0);
			break;
      
		// Attack state: types 15 and 16 play their aim's attack pose; when it ends, type 5 returns
		// to state 0 with action 1 and the others with action direction.
		case 12:
			if((type ==  15)||(type == 16)) actionId = direction + 1;
			if(type == 5) {
				advanceFrame(0, 1);
			}
			else
			{
				advanceFrame(0, direction);
			}
			
			break;
				
		// Death animation plays once, then setAction puts the enemy in state 15 with the listed
		// action; type 17 also frees both camera locks.
		case 14:
			if(type == 15) actionId = direction;
			
			if(type == 3 || type == 5) {
				advanceFrame(15, 4);
			}
			else
			{
        if(type == 9) advanceFrame(15, 8);
        else if(type == 12) advanceFrame(15, 3);
        else if(type == 16) advanceFrame(15, 17);
        else if (type ==17)
        {
              advanceFrame(15, 4);   
              stage.cameraFixedY = false; //camera may start move
              stage.cameraFixedX = false; //camera may start move
        }
        else advanceFrame(15,0);
			}
			
			// The trap drops 8 pixels below a type 15 or 12 pixels above a type 16.
			if((type == 15)||(type == 16)) {
        if(sparkPending)
        {
      		GameWorld.addTrap(posX, (type == 15) ? posY + 8 : posY - 12, (byte)0, (byte)2, (byte)8, (byte)0, (byte)0);
      		sparkPending = false;
        }
      }
			break;
				
        case 15:
          advanceFrame( -1, 0); //freezes
        break;
        
        // Pinned to frame 0 until chooseDirection moves type 16 to state 27.
        case 26:
          advanceFrame(-1, 0);
          frameIndex = 0;
        break;
                
        case 27:
          if(type == 16) {
          		actionId = 0; //back to norm
          }
					// Type 16 plays action 0 once, then aims from state 3 with action 1.
					if(type == 16) {
						advanceFrame(3,1);
					}
        break;

		case 28:
      {
          // True when the player is less than 55 pixels to the left, or anywhere to the right
          // since the difference is then negative; the camera's left bound is then held at its
          // current x.
          if ( (posX-lb.posX) < 55)
          {
            setAction(100,1);
            stage.cameraMinX = (short) TileMap.cameraX;
            stage.cameraFixedX = true;
          }
      }
      break;

		// Type 6 climbs 8 per tick, then falls in state 30 with action 3; in state 30 move
		// switches to state 5 when isWalkable is false for the next position.
		case 29:
			actionId = 2;
			move((facingLeft) ? -speed : speed, -8);
			advanceFrame(30, 3);
			break;
      
		case 30: // falling
			move((facingLeft) ? -speed : speed, 8);
			advanceFrame(-1, 0);
			break;
      
     case 66:
       advanceFrame(-1,0);
       frameIndex = 0;
       // The horizontal camera lock, which type 17 sets on reaching state 100, starts the type 21
       // attack cycle.
       if(stage.cameraFixedX) setAction(67, 0);
       break;
      
      case 67:
         // A new draw is taken every tick, but only the draw on the tick the animation ends
         // counts, since advanceFrame changes state only then; about half the draws lead to state
         // 68 and the 70-71 firing run, the rest to the traps of state 73.
         if((Math.abs(GameWorld.random.nextInt())%100) <= 50)
         {
           advanceFrame(68, 0);
         }
         else advanceFrame(73, 2);

      break;
      
        case 68:
        	// At its end advanceFrame also sets countdown to 12 before the move to state 70.
        	advanceFrame(70, 0);
        break;
        
        case 69:
        	// At its end advanceFrame moves type 21 back to x 1922, then to state 67.
        	advanceFrame(67, 0);
        break;
				
        case 70:
          
          // Once the count reaches 0 or below, every tick re-arms six shots and snaps to the
          // player's x, and the move to 71 waits for the current animation to end.
          if (--countdown <= 0)
          {
              advanceFrame(71, 0);
              shotsLeft = 6;
              posX =  lb.posX;
          }
          else advanceFrame(-1,0);
          
        break;
				
				case 71:
				{
					if(shotsLeft >= 0)
					{
						advanceFrame(-1,0);
					}
					else
					{
						advanceFrame(69,0);
					}
				}
				break;
      
        // updateSpecial drives this state and leaves it for state 67 itself.
        case 73:
          advanceFrame(-1, 0);     
        break;
        case 100:
        	// When the animation ends the enemy returns to state 0, where updateEffects starts its
        	// timed attacks.
        	advanceFrame(0, 0);
        break;
        
		} //switch(state)
	} //interact()
		
  // STATE HANDLERS
              
    private void updateSpecial() {
      switch (state) {
        case 71:
        
            // The cursor is read before advanceFrame raises it this tick, so cursors 1 and 3 each
            // act once per loop.
            if (frameCursor ==1) 
            {
              if (toggleFlag)
              {
                posX = player.posX;
              }
            }
            else if (frameCursor == 3) //shoot         
            {
              if (toggleFlag)
              {
                GameWorld.addEntity(posX, posY - 25, 9, true, 0, 6, 11, 11, 0, 2, 0, GameWorld.hazards, 1);
                toggleFlag = false;
                shotsLeft--;
              }
              else
              {
                toggleFlag = true;

              }
            }
        break;
        
        case 73:
          // Example: if viewWidth were 160 the stop test is offsetX >= 145, so pairs go at offsets
          // 0, 20, up to 160, nine pairs over 45 ticks that close in from both edges and cross
          // before the move to state 67.
          if(++tickCount == 5)
          {
            GameWorld.addTrap(TileMap.cameraX + 10+offsetX, 148, (byte)0, (byte)3, (byte)8, (byte)0, (byte)0); //ground
            GameWorld.addTrap(TileMap.cameraX + TileMap.viewWidth - 10-offsetX, 148, (byte)0, (byte)3, (byte)8, (byte)0, (byte)0); //ground
            if(offsetX >= TileMap.viewWidth-15)
            {
              setAction(67,0);
              offsetX = 0;
            }
            else
            {
              offsetX +=20;
            }
            tickCount = 0; //restart counter
          }
        break;
       }
    }

    /**
     * An idle type 6 or 12 wakes when the player is within 115 pixels across and 20 up or down:
     * type 6 starts its rise in state 4, type 12 walks in state 1, and both turn toward the
     * player.
     */
    private void engagePlayer()
    {
        if((state == 0) && (Math.abs((player.posX - posX)) < 115) && (Math.abs(player.posY - posY) < 20)) 
        {
            if(type == 6)
            {
                setAction(4, 1);
                facingLeft = (player.posX < posX) ? true : false;            
            }
            else if(type == 12)
            {
                setAction(1, 1); 
                facingLeft = (player.posX < posX) ? true : false; 
            }                
        } 
    }   
    
    /**
     * Only type 9 acts here. While it sees the player it faces them and after a 10-tick delay
     * returns to state 0, where updateEffects fires on its cooldown; otherwise it roams.
     */
    private void updateFacing( GameObject e, GameObject lb)
    {
        final short ex     = e.posX;
        final short lbX    = lb.posX; 
        final short ey     = e.posY;                                         
        final short lbY    = lb.posY;
        boolean spot = false;
        if(type == 9)
        {
          // Example: enemy at x 200, player at x 120 on the same height and not jumping: the gap
          // of 80 is under 110, so it spots the player.
          spot = ((Math.abs(ex-lbX)) < 110 || inRange) && (Math.abs(ey-lbY)  < 20) && !(lb.state == Player.JUMPING_) ? true : false;
        }
        if(spot)
        {
            chasing = true;
            if((type == 9) && (e.health > 0))
            {
                // The delay is armed once per sighting and not while it is in state 12 or 42.
                if ( !((state == 12)  ||
                     (state == 42) ) && !turnedAround)
                {
                    turnCounter = 10; //initial delay
                    turnedAround = true;
                }
                
                // Within 10 pixels on either side the facing is kept, so it does not flip every
                // tick when the two overlap.
                if( (e.posX + 10) < (lb.posX) )
                {
                    e.facingLeft = false;                    
                } 
 	            if( (lb.posX + 10) < (e.posX) )
                {
                    e.facingLeft = true;                    
                }
				
                //advance turn counter
                if (--turnCounter == 0)
                {
                    // Only reached on the tick the count hits exactly 0; below that it is clamped
                    // to 0, so state 0 is forced once per sighting.
                    state = 0;
                }
                else if(turnCounter < 0)
                {
                    turnCounter = 0;
                }
            }
        }
        else
        {
            chasing = false;                    
        }   
        
        //roaming                        
        if (!chasing && (state != 13) && (state != 14) && (type == 9))
        {
            // The post-increment compares first, so this fires on the 17th tick without a
            // sighting: it turns back once past baseX plus or minus range and walks again in state
            // 1; e.g. baseX 100 and range 40 turn a left-facing enemy below x 60.
            if(turnCounter++ == 16)
            {                    
                if (e.facingLeft)
                {
                    if (ex < baseX - range)
                    {
                        e.facingLeft = false;
                    }
                }                    
                else if (ex > baseX + range)
                {
                    e.facingLeft = true;
                }                    
                
                e.state = 1;
                turnedAround = false;
                turnCounter = 0;
            }
        }       
    }
    
    /**
     * Wakes a type 16 in state 26, or else aims types 15 and 16. Aiming takes the integer slope
     * from the muzzle (posY for 15, 16 pixels higher for 16) to the player's centre, picks a
     * direction code and sets state 0 so updateEffects can fire. Nothing changes in states 12 or
     * 13, at zero health, or with the player 110 or more pixels away.
     */
    private void chooseDirection( GameObject e, GameObject lb)
    {
		final short eY              = e.posY;                                         
		final short lbX             = lb.posX;
		final short lbY             = lb.posY;
		
	
	if((state == 26) && (type == 16))
	{
	// Wakes when the player is at most 88 pixels to its left, or anywhere to its right, and within
	// 113 pixels vertically.
	if(((posX - lbX) <= 88)&&(Math.abs((eY - lbY)) <= 113))
	{
		setAction(27, 0); 
	}       
	}
	else if ((type == 15)||(type == 16))
	{
		if(Math.abs(lbX - posX) < 110) //define boundaries of spots
		{
			int slope = 0;	
			
			if((lbX- posX)!=0)
			slope = ((lbY-(lb.hitHeight/2)) - (type == 15 ? posY  : posY - 16) ) / (lbX - posX);
			//projectile codes in direction
			if((slope >= 1) && (slope <= 5) && (state != 12) && !(state == 13)
					&& (e.health > 0))
			{
				state = 0; //shoot
				// Positive slope means the player is down-right (12) or up-left (2); the negative
				// case below gives down-left (8) or up-right (10).
				direction = (byte) ((lbY > eY) ? 12 : 2);
			}
			else if((slope >= -5) && (slope <= -1) && (state != 12)&& !(state == 13)
			&& (e.health > 0))
			{
				state = 0;
				direction = (byte) ((lbY > eY) ? 8 : 10);
			}
			else if((Math.abs(lbX - posX) <= 15)&& (state != 12)&& !(state == 13)
			&& (e.health > 0))
			{
				state = 0;
				// Within 15 pixels across it fires straight down (14) or up (0).
				direction = (byte) ((lbY > eY) ? 14 : 0);
			}
			else if((Math.abs((lbY - (lb.hitHeight/2)) - (type == 15 ? posY  : posY - hitHeight/2)) <=15)
				&& (state != 12) &&  !(state == 13) 
				&& (e.health > 0))
			{
				//hor
				state= 0;
				direction = (byte) ((lbX < posX) ?  4 :  6);
			}
			else if((Math.abs(lbX - posX)<=100)&& (Math.abs(lbX - posX)>=30) && (state != 12) && !(state == 13)
				&& (e.health > 0))
			{
				if(lbX < posX) //far left
				{
					state = 0;
					if((lbY-lb.hitHeight/2) - (type == 15 ? posY  : posY - 16) > 20)
					{
						direction = 8;
					}
					else if(((type == 15 ? posY  : posY - 16) - (lbY-lb.hitHeight/2))            >20)
					{
						direction = 2;
					}
				}
				else
				{
				
					state = 0;
						if((lbY-lb.hitHeight/2) - (type == 15 ? posY  : posY - 16)> 20)
						{
							direction = 12;
						}
					else if((type == 15 ? posY  : posY - 16) - (lbY-lb.hitHeight/2)> 20)
						{
						direction = 10;
						}
				}              
			}
		} //if within range
	}
			}
      
        
//  shooting effects
	private void updateEffects(Enemy e, Player lb)
	{
		// In state 0 each attacking type starts an attack once its cooldown since lastActionTime
		// has passed: 3.5 s for 15, 16 and 5, 4.2 s for 17, 2.5 s for 9. In state 12 it spawns
		// that attack's hazards into GameWorld.hazards and clears effectPending.
		switch(e.state)
		{
		case 0:

			if((type == 15) || (type ==16))
			{
	        	          if(System.currentTimeMillis() > lastActionTime + 3500L)
        	          {
        	               lastActionTime = System.currentTimeMillis(); //get time
        	               e.setAction(12, direction);
        	               effectPending = true;
        	          }
			}
			else if (type == 17)
            {
                if(System.currentTimeMillis() > lastActionTime + 4200L)
                {
                     lastActionTime = System.currentTimeMillis(); //get time
                     e.setAction(12, 2);
                     effectPending = true;
                     
                }
            }
		else if(type == 9)
			{
				if(System.currentTimeMillis() > lastActionTime + 2500L)
				{
					lastActionTime = System.currentTimeMillis(); //get time
					  if(type == 9)
	              		        {
					                // Attack action 4 or 5 with even odds; the unsigned shift
					                // keeps the value non-negative before the modulo.
					                e.setAction(12, (((GameWorld.random.nextInt() >>> 1) % 100 < 50) ? 4 : 5));
               			      }
					effectPending = true;
				}
			}
                        else if(type == 5)
			{
			          if(System.currentTimeMillis() > lastActionTime + 3500L)
        	                  {
        	        	       lastActionTime = System.currentTimeMillis(); //get time
        	                       e.setAction(12, 2);
        	                       effectPending = true;
        	                
        	                }
			}
		break;      
		case 12:
			if(effectPending) //if no shoot then not pending
			{
				// One hazard per direction code, speed 7 straight or 4 on each axis for diagonals,
				// starting 15 to 18 pixels from the centre toward that direction.
				if( (type == 15) )
				{
					if(direction == 0) //up
						GameWorld.addEntity(posX, posY - 18, 12, true, 0, -7, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 2) //diag up
						GameWorld.addEntity(posX - 16, posY - 15, 12, true, -4, -4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 4) //Left
						GameWorld.addEntity(posX - 18, posY, 12, true, -7, 0, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
						else if(direction == 6) //Right
						GameWorld.addEntity(posX + 18, posY, 12, true, 7, 0, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 8) //diag dwn
						GameWorld.addEntity(posX - 16, posY + 16, 12, true, -4, 4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 10) //diag up
						GameWorld.addEntity(posX + 17, posY - 15, 12, true, 4, -4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 12) //diag down
						GameWorld.addEntity(posX + 18, posY + 15, 12, true, 4, 4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 14) //dwn
						GameWorld.addEntity(posX, posY + 18, 12, true, 0, 7, 3, 3, 0, 1, 0, GameWorld.hazards, 1);   
					effectPending = false;
				}
				
				
				else if( (type == 16) )
				{
					// Same speeds as type 15, but from starting points shifted upward.
					if(direction == 0) //up
						GameWorld.addEntity(posX + 1, posY - 34, 11, true, 0, -7, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 2) //diag up
						GameWorld.addEntity(posX - 14, posY - 30, 11, true, -4, -4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 4) //Left
						GameWorld.addEntity(posX - 18, posY -18, 11, true, -7, 0, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
						else if(direction == 6) //Right
						GameWorld.addEntity(posX + 18, posY -15, 11, true, 7, 0, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 8) //diag dwn
						GameWorld.addEntity(posX - 17, posY + 2, 11, true, -4, 4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 10) //diag up
						GameWorld.addEntity(posX + 17, posY - 32, 11, true, 4, -4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 12) //diag down
						GameWorld.addEntity(posX + 19, posY + 4, 11, true, 4, 4, 3, 3, 0, 1, 0, GameWorld.hazards, 1);
					else if(direction == 14) //dwn
						GameWorld.addEntity(posX, posY + 6, 11, true, 0, 7, 3, 3, 0, 1, 0, GameWorld.hazards, 1);   
					effectPending = false;
				}
				else if ((type == 17))
                {
				          	// Always fires left at speed 8; vertical speed is +2 when the player
				          	// is crouching more than 70 pixels away and +5 when nearer, -3 or -6
				          	// when the player is above posY - 7, otherwise 0; a player to the
				          	// right gives a negative absX and uses the near values.
				          	short absX = (short) (posX - lb.posX);              				
        		     	if( (lb.state == Player.CROUCHING_ ) && (absX > 70 ) )
               			 {
              				  GameWorld.addEntity(posX - 30, posY - 15, 9, true, -8, 2, 8, 8, 0, 2, 0, GameWorld.hazards, 1);
              			 }
			              else if (lb.posY < (posY - 7) && (absX > 70 ))
                         {
                   		 	GameWorld.addEntity(posX - 28, posY - 18, 9, true, -8, -3, 8, 8, 0, 2, 0, GameWorld.hazards, 1);     
                		 }
             		       else if (lb.state == Player.CROUCHING_)
               		 {
                 		  GameWorld.addEntity(posX - 28, posY - 15, 9, true, -8, 5, 8, 8, 0, 2, 0, GameWorld.hazards, 1);
            		    }
           				 else if(lb.posY < (posY - 7))
           				 {
             				   GameWorld.addEntity(posX - 28, posY - 18, 9, true, -8, -6, 8, 8, 0, 2, 0, GameWorld.hazards, 1);
          				 }
			      	         else{ 
						            GameWorld.addEntity(posX - 28, posY - 15, 9, true, -8, 0, 8, 8, 0, 2, 0, GameWorld.hazards, 1);
						         }
  
				effectPending = false;
               }
		
		else if(type == 5)
		{
			// Waits in state 12 until frame 8 shows, then throws three hazards in a fan from its
			// front; the flag stays set until then.
			if(frameIndex == 8)
			{
				GameWorld.addEntity(posX + (facingLeft ? -12 : 12), posY - hitHeight + 5, 9, facingLeft, 6, -6, 11, 11, 0, 3, 0, GameWorld.hazards, 1);
				GameWorld.addEntity(posX + (facingLeft ? -12 : 12), posY - hitHeight + 5, 9, facingLeft, 10, 0, 11, 11, 0, 3, 0, GameWorld.hazards, 1);
				GameWorld.addEntity(posX + (facingLeft ? -12 : 12), posY - hitHeight + 5, 9, facingLeft, 6, 6, 11, 11, 0, 3, 0, GameWorld.hazards, 1);
				effectPending = false;
			}
		}
        
			else if(type  == 9)
			{
				// Fires one hazard 18 pixels in front on the tick the attack starts.
				GameWorld.addEntity(posX + (facingLeft ? -18 : 18), posY - hitHeight +11, 15, facingLeft, 10, 0, 3, 3, 0, 0, 0, GameWorld.hazards, 1);
				effectPending = false;
			}
      
			}
		break;
		} //switch
	
	} //updateEffects()  
	/**
	 * Drawn in any state but 15, 70, 28 and 53, while types 5, 9, 16 and 20, and type 17 outside
	 * state 28, are drawn in every state, so type 21 is hidden during state 70. Type 20 outside
	 * state 50 is drawn mirrored; type 21 is also hidden while cameraOffsetX is 4 and the fade is
	 * not done.
	 */
	public final void render() {        
		if((state != 15 && state != 70 && state != 28 && state != 53) ||
        (type == 5) ||
        (type == 9) ||
        (type == 16) ||
        (type == 20) ||
        ((type == 17) && (state != 28))) {
                if((type == 20) && (state != 50) ) 
                  Sprites.spawnParts(objectId, actionId, posX ,posY, frameIndex, !facingLeft, GameTables.drawLayers[3]);

                else if(!(TileMap.cameraOffsetX == 4 && type == 21 && !MainScreen.fadeDone))
							{
								try
							{
            Sprites.spawnParts(objectId, actionId, posX ,posY, frameIndex, facingLeft, GameTables.drawLayers[3]);					
              }		
						

catch (Exception e)
{
	
	// A sprite lookup error is logged with the ids and that frame is skipped.
	System.out.println("ob  "+  objectId + " act " + actionId + " frame "  +  frameIndex);
         
}
							}
      }
      
      if((type == 19) && ((state == 14) || (state == 15)))
			{
					Sprites.spawnParts(objectId, 12, iconX, iconY, (byte) 0, true, GameTables.drawLayers[3]);
			}
    } //render()
	////////////////////////
	/// PRIVATE METHODS  ///
	////////////////////////
	private void move(int dx, int dy) {
		refreshHitBox();
    
	 // Types with no case here, such as 15, 16, 17, 21 and 30, ignore dx and dy.
	 switch (type) {                        
			case 3:
			case 5:
			case 7:
			case 9:
      case 10:
			case 12:
			case 13:
			case 19:
				// turn around at walls or ledges
				if(((GameWorld.mapView.isWalkable((posX + dx)+((facingLeft) ? -10 : 10), posY)
						|| !GameWorld.mapView.isAirPassable(posX + dx, posY - player.snapOffset -1)))) {
					facingLeft = !facingLeft; //walk backwards
				}
				posX += dx;
			break;                          		
	
			case 6:
      
				switch(state) {                      	
          case 29:
						posX += dx;
						posY += dy;
					break;
					
					case 30:
						if (!GameWorld.mapView.isWalkable(posX + dx, posY + dy))
						{
							setAction(5, 4);  
						}
						posX += dx;
						posY += dy;
					break;
				}
		break;
      
			case 31:
			{
				// In state 31 it moves by dx and, for objectId 2, up or down by dy at random each
				// tick.
				if(state == 31) {
					posX += dx;
					if(objectId == 2)
					{
						posY += ((GameWorld.random.nextInt() >>> 1) % 100 < 50) ? -dy : dy;	
					}
				}  
				else if (state == 43)
				{
					// In state 43 it falls by dy while either test passes; otherwise it enters
					// state 44 and snaps to a multiple of 16, e.g. posY 100 and dy 8 give 108,
					// rounded down to 96.
					if ((GameWorld.mapView.isWalkable(posX , posY + dy)) || (GameWorld.mapView.isAirPassable(posX, posY + dy)))
					{
						posY += dy;
					}
					else
					{
						// landed: snap to the tile grid
						setAction(44, 6);
						posY = (short) ((((posY + dy)/16)*16));
					}
				}
			}
			break;
      
			case 32:
          posX += dx;
          posY += dy;
			break;     
		} //switch(type)      
	} //method
	
	/**
	 * Plays one frame per call from frameSequences[objectId][actionId]. Once the cursor has passed
	 * the end, it wraps to entry 0, runs the end-of-animation effects and switches to newState
	 * with newAction, or loops when newState is -1. Example: a 3-entry sequence shows entries 0,
	 * 1, 2, then wraps and switches on the fourth call; setAction zeroes the cursor but the
	 * trailing increment makes it 1, so the next call reads entry 1 of the new sequence.
	 */
	private void advanceFrame(final int newState, final int newAction) {
		//ends animation   
		if(frameCursor >= GameTables.frameSequences[objectId][actionId].length) {
			frameCursor = 0;
			frameIndex  = GameTables.frameSequences[objectId][actionId][frameCursor];
						
			// Finishing the death animation of type 21, 17 or 5 sets bossDefeated.
			if((type == 21 ||  type == 17 || type ==5) && state == 14){
				bossDefeated = true;
			}
			else if(state== 68)
				{
				countdown = 12;
				}
			else if(state == 69)
				{
					posX = (short) 1922;
				}
			
			if(newState != -1) setAction(newState, newAction);
		}
		else {
			frameIndex = GameTables.frameSequences[objectId][actionId][frameCursor];
		}
		
		++frameCursor;
	} //advanceFrame    
} //class
