/*
 * Advances the game by one step per run, scheduled every 25 ms, while holding the canvas lock for
 * the whole step. The step does nothing while the player is dead, the MIDlet is paused or the
 * title is showing. It handles, in order: the jump rise, walking, falling, the level exit, pickups
 * and switches, portals, monster contact, monster animation and patrol, and finally a repaint.
 * When the level is finished, the task cancels itself and nextLevel schedules a new one.
 */
import java.util.TimerTask;

class GameTimer extends TimerTask {
  GameCanvas canvas;

  int seed, tick;
  
  int random(int range)                        
  {
    // The & binds after +, so the mask covers the whole sum and leaves an even value from 0 to
    // 4094. range must be nonzero.
    seed = seed * -1841826941 + 132 & 0xffe;
    if (seed < 0)
      seed += seed * 2;
    return(seed % range);         
  }
  
  public GameTimer(GameCanvas canvas) {
    super();
    this.canvas = canvas;   

    seed = 1234;
    tick = 0;
  }
  
  
  public void run() {
    synchronized (canvas) {
      if (canvas.dead == 1) 
        return;

      if (canvas.game.paused)
        return;

      if (canvas.background != null)
        return;

      // The player rises one pixel per tick while the space above is clear, and drifts the way
      // they face, since frames below 5 face right.
      if (canvas.jump != 0) {
        canvas.jump--;
        if (canvas.checkForPlayerCollision(canvas.playerX, 
            canvas.playerY - 1) == -1) {
          canvas.playerY--;      
        }
        if (canvas.PlayerAnmFrame < 5) {
          canvas.goRight();
        } else {
          canvas.goLeft();
        }
        canvas.needPaint = true;
      }

      if (canvas.toLeft != 0) {
        canvas.toLeft--;
                      
        canvas.goLeft();
      }

      if (canvas.toRight != 0) {
        canvas.toRight--;
                      
        canvas.goRight();
      }

      // With no jump and nothing blocking below, the player falls one pixel per tick. Falling
      // below y = 60 costs a life. When no walk is under way, the player drifts in the facing
      // direction.
      if ((canvas.jump == 0) &&
          (canvas.checkForPlayerCollision(canvas.playerX, 
            canvas.playerY + 1) == -1)) {
        canvas.playerY++;
        canvas.needPaint = true;

        if (canvas.playerY > 60) {
          canvas.goDie();
        }
      
        if (canvas.PlayerAnmFrame < 5) {
          if (canvas.toLeft + canvas.toRight == 0) {
            canvas.goRight();
          }               
        } else {
          if (canvas.toLeft + canvas.toRight == 0) {
            canvas.goLeft();
          }                
        }
      }

      // Standing on a type 17 or type 24 tile finishes the level and adds 15 points. cancel comes
      // first because nextLevel schedules a new task.
      if ((canvas.collideWith(canvas.playerX, canvas.playerY + 1, 17) != -1) ||
          (canvas.collideWith(canvas.playerX, canvas.playerY + 1, 24) != -1)) {
          cancel();
          canvas.Score += 15;
          canvas.nextLevel();
          return;
      }

      int blockIndex;
      if ((blockIndex = canvas.collideWith(canvas.playerX, canvas.playerY, 18)) != -1) {
        // Type 18 is swapped for type 19, both passable, and scores 1 point.
        canvas.block[blockIndex] = 19;                            
        canvas.Score++;
        canvas.repaint();
        return;
      }

      // Type 20 becomes 21, and every type 22 tile becomes type 19. Type 22 blocks and type 19
      // does not, so this opens those tiles.
      if ((blockIndex = canvas.collideWith(canvas.playerX, canvas.playerY, 20)) != -1) {
        canvas.block[blockIndex] = 21;  
        int i;
        for (i = 0; i < canvas.blocks; i++) 
          if (canvas.block[i] == 22)
            canvas.block[i] = 19;    //Convert all type 22 blocks to type 19
      
        canvas.repaint();
        return;
      }


      // The '>' tile sends the player to '<', and the '-' tile sends them to '_'. scroll puts the
      // player 24 pixels from the left edge.
      if (canvas.secretPortalX < 0xffffff) {
        if (canvas.collide(canvas.playerX, canvas.playerY, canvas.secretPortalX, 
                           canvas.secretPortalY)) {
          canvas.playerX = canvas.secretTargetX;                
          canvas.playerY = canvas.secretTargetY;
          canvas.scroll = canvas.playerX - 24;
        } else if (canvas.collide(canvas.playerX, canvas.playerY, 
                           canvas.secretBackX,  canvas.secretBackY)) {
          canvas.playerX = canvas.secretBackTargetX;                
          canvas.playerY = canvas.secretBackTargetY;
          canvas.scroll = canvas.playerX - 24;
        }
      }

      // Touching a monster costs a life, and only the first overlapping blocking tile is checked.
      if (((blockIndex = canvas.checkForPlayerCollision(canvas.playerX, 
            canvas.playerY)) != -1) && 
          (canvas.isMonster(canvas.block[blockIndex]))) {
        canvas.goDie();
        return;
      }
            
      tick++;

      // Every 10 ticks, or 250 ms, each visible monster toggles frames 0 and 1 when facing left,
      // or 2 and 3 when facing right.
      if (tick == 10) {
        tick = 0;
        int i;
        for (i = 0; i < canvas.monsters; i++) {
          if (canvas.visible[canvas.monster[i]]) {
            switch (canvas.monsterFrame[i]) {
              case 0:
                canvas.monsterFrame[i] = 1;
                break;
              case 1:
                canvas.monsterFrame[i] = 0;
                break;
              case 2:
                canvas.monsterFrame[i] = 3;
                break;
              case 3:
                canvas.monsterFrame[i] = 2;
                break;
            }
            canvas.needPaint = true;
          }
        }
      }

      // tick runs through 1 to 9 and then 0, so monsters move on ticks 3, 6, 9 and 0, four out of
      // every ten.
      if (tick % 3 == 0) {
        int i, b;
        for (i = 0; i < canvas.monsters; i++) {
          b = canvas.monster[i];
          if (canvas.visible[b]) {
            if (canvas.monsterDirection[i] == 2) {
              // A monster steps one pixel when that pixel is free and a block sits below the next
              // tile. Otherwise it turns around, so it reverses at walls and ledge edges. Any
              // direction other than 2 means walking right.
              if ((canvas.checkForCollision(canvas.blockX[b] - 1, canvas.blockY[b], 
                                            b) == -1) &&
                  (canvas.checkForCollision(canvas.blockX[b] - 8, canvas.blockY[b] + 1, 
                                            b) != -1)) {
                canvas.blockX[b]--;
                canvas.needPaint = true;
              } else {
                canvas.monsterDirection[i] = 5;
                canvas.monsterFrame[i] = 2;
              }
            } else {
              if ((canvas.checkForCollision(canvas.blockX[b] + 1, canvas.blockY[b], 
                                            b) == -1) &&
                  (canvas.checkForCollision(canvas.blockX[b] + 8, canvas.blockY[b] + 1, 
                                            b) != -1)) {
                canvas.blockX[b]++;
                canvas.needPaint = true;
              } else {
                canvas.monsterDirection[i] = 2;
                canvas.monsterFrame[i] = 0;
              }
            }
          }
        }
      }



      if (canvas.needPaint)
        canvas.repaint();          
    
    }
  }
}
