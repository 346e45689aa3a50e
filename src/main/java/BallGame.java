/*
 * Runs one level of a game in which a player-steered pointer sprite moves through a play area,
 * trying to reach a goal box while pooled ball sprites bounce off the area edges, the goal, plain
 * rectangular obstacles and each other. The constructor builds fixed-size pools of balls, rockets
 * and mines once and inserts them into the shared scene hidden. From then on, visibility marks
 * which pool slots are in use, and each add or spawn method takes the first hidden slot. Each
 * frame, update first keeps the pointer inside the area and off obstacle edges, then moves every
 * visible ball, setting playerHit or reachedGoal for the caller to read. Each ball keeps a history
 * of its last two events so that a repeated bounce can push it free, and encodeState writes the
 * whole layout out as a tagged string of padded numbers.
 */
import java.io.IOException;

public class BallGame {

   private SpriteGroup scene;
   private GameScreen screen;
   public GameResources resources;
     
   public int areaWidth, areaHeight;
   /**
    * Status flags read by the caller; reset clears only playerHit and reachedGoal, so paused and
    * soundOn keep their values across levels.
    */
   public boolean reachedGoal = false, playerHit = false, paused = false, soundOn = false;

   /**
    * Player sprite, null between reset and launchPointer; movePointer and the pickup methods read
    * it without a null check, so they need it launched first.
    */
   public Sprite pointer;
   /**
    * moveStep is the number of pixels moved per key press; launchPointer copies it from baseStep,
    * which the constructor sets to 1.
    */
   public int moveStep, baseStep;
   /**
    * Frame sequences for each facing: each holds two frame indices, each repeated four times in a
    * row, for nextFrame to step through while the pointer keeps going the same way.
    */
   public static final int[] framesUp = {0,0,0,0,1,1,1,1};
   public static final int[] framesRight = {2,2,2,2,3,3,3,3};
   public static final int[] framesDown = {4,4,4,4,5,5,5,5};
   public static final int[] framesLeft = {6,6,6,6,7,7,7,7};
   /**
    * Last facing, using the same codes 1 to 4 as movePointer's key; a repeated key only advances
    * the frame, and a new key swaps the sequence.
    */
   public int direction;

   public Sprite goal;
   
   /**
    * ballSize is taken from stopWidth and ballRadius is half of it, rounded down for odd widths;
    * the wall and ball-to-ball tests use them.
    */
   public int ballRadius, ballSize;
   public Sprite[] balls;
   /**
    * Per-ball velocity in pixels per update, indexed like balls.
    */
   public int[] ballDx, ballDy;
   /**
    * Set by recordBounce during a ball's turn and cleared at the end of that turn; while set, the
    * ball skips the remaining obstacles in the list for that frame.
    */
   public boolean[] wallBounced;
   /**
    * Two-slot ring buffer of each ball's recent events (a bounce name or "hitBall"); historyIndex
    * holds the slot of the next write, and empty strings mean nothing is recorded.
    */
   public String[][] hitHistory;
   public static int historyLength = 2;
   public int[] historyIndex;
   
   //each obstacle is a rectangle stored as x, y, width and height
   public int []obstacleX, obstacleY, obstacleW, obstacleH;
   
   /**
    * Rocket pool plus the velocity store that freezeBalls fills and thawBalls reads back; both
    * saved arrays start at -1.
    */
   public Sprite[] rockets; public int[] savedDx, savedDy;
   
   public Sprite[] mines;

   public Sprite exitMarker;
       
   /**
    * When true, constrainPointer still keeps the pointer inside the area but stops snapping it to
    * obstacle edges.
    */
   public boolean snapDisabled = false;

   /**
    * The pools are built here, before any reset or spawn call, because those loops index every
    * slot without checking.
    */
   public BallGame(GameScreen screen, SpriteGroup scene, GameResources gameResources) throws IOException {
      this.screen = screen;
      resources = gameResources;
      this.scene = scene;
      initBalls();
      initObstacles();
      initRockets();
      initMines();

      baseStep = 1;
   }

   /**
    * Empties the level without freeing the pools: the one-off sprites (pointer, goal, exit) leave
    * the scene and become null, while pooled balls, rockets and mines are only hidden, so later
    * spawn and add calls reuse the same objects.
    */
   public void reset() {

      if (pointer != null) {
         scene.remove(pointer);
         pointer = null;
      }  
      if (goal != null) {
         scene.remove(goal);
         goal = null;
      }
      // Deactivate all balls
      for (int i=0; i < resources.maxBalls; i++) {
         // Only visible balls are touched; their velocity and history are wiped so that a slot
         // reused by spawnBall, which does not clear history, starts fresh.
         if (balls[i].isVisible()) {             
            balls[i].setVisible(false);
            ballDx[i] = 0;
            ballDy[i] = 0;
            
            for (int h=0; h < historyLength; h++) {
               hitHistory[i][h] = "";
            }
            historyIndex[i] = 0;
         }  
      }

      // Writing -1 to every field marks a slot free: addObstacle looks for a negative x, and the
      // collision and encode loops skip any width that is not positive.
      for (int i=0; i < resources.maxObstacles; i++) {
         obstacleX[i] = -1;
         obstacleY[i] = -1;
         obstacleW[i] = -1;
         obstacleH[i] = -1;
      }   

      for (int rkt=0; rkt < resources.maxRockets; rkt++) {
         // Pickups are hidden and shifted 20 pixels up; visibility alone decides whether the
         // pickup and encode loops see them.
         if (rockets[rkt].isVisible()) {
            rockets[rkt].setVisible(false);
            rockets[rkt].move(0,-20);
         }
      }      

      for (int i=0; i < resources.maxMines; i++) {
         if (mines[i].isVisible()) {
            mines[i].setVisible(false);
            mines[i].move(0,-20);
         }
      }

      if(exitMarker != null) {
         scene.remove(exitMarker);
         exitMarker = null;
      }

      playerHit = false;
      reachedGoal = false;
   }

   /**
    * The pointer is constrained before the balls move, so the ball-to-pointer hit test in
    * updateBalls sees the corrected pointer position.
    */
   public void update() {
      constrainPointer();
      updateBalls();
   }

//======================================================================================
   public void launchPointer(int startX, int startY) {
      // Builds a fresh pointer each time at the given spot, facing up, with the step reset to
      // baseStep; its box is finishWidth by finishHeight, the same extent constrainPointer uses
      // for it.
      pointer = new Sprite(resources.flyer,11, 11);
      pointer.setPosition(startX, startY);
      pointer.setVisible(true);
      moveStep = baseStep;

      pointer.setFrames(framesUp);
      // Code 3 matches framesUp, so a first up key advances the frame instead of reloading the
      // sequence.
      direction = 3;
      
      pointer.setBounds(0, 0, resources.finishWidth, resources.finishHeight);

      scene.insert(pointer, 0);
   }

//======================================================================================   
 
   public void constrainPointer(){
      // Runs on each update: flags reaching the goal, clamps to the area, then pulls the pointer
      // out of any obstacle edge it has crept into by less than 4 pixels, stopping after the first
      // snap.
      if (pointer!=null){
         //don't let pointer move beyond level limits
         int x = pointer.getX();
         // The goal test needs the whole pointer box (finishWidth by finishHeight) inside the goal
         // box (mapWidth by mapHeight); goal is read here without a null check, so it must be
         // placed whenever a pointer exists.
         int y = pointer.getY();
         //if pointer is within goal
         if ( (x >= goal.getX()) && (x+resources.finishWidth <= goal.getX()+resources.mapWidth) &&
              (y >= goal.getY()) && (y+resources.finishHeight <= goal.getY()+resources.mapHeight) ) {
            reachedGoal = true;
         }
         //canvas limits
         if (x < 0) pointer.setPosition(0, y);
         // Each clamp sets one axis to the area edge and passes the other coordinate as read at
         // the start.
         if ((x + resources.finishWidth) > areaWidth) pointer.setPosition(areaWidth - resources.finishWidth, y);
         if (y < 0) pointer.setPosition(x, 0);
         if ((y + resources.finishHeight) > areaHeight) pointer.setPosition(x, areaHeight - resources.finishHeight);

         //don't let pointer move inside obstacles:
         if (!snapDisabled) {
            // The 4-pixel band is how far the pointer may sink into a side before it snaps. For an
            // obstacle at oX=50 with oW=20, a pointer at x=68 lies in the band 66 to 70 and is set
            // to x=70, flush with the right side.
            for (int index=0; index < resources.maxObstacles; index++) {
               int oX = obstacleX[index];
               int oY = obstacleY[index];
               int oW = obstacleW[index];
               int oH = obstacleH[index];

               if (oW > 0){   //then this is a used obstacle ...
                  // Side snaps need the pointer's top or bottom edge strictly inside the
                  // obstacle's vertical span, so a pointer exactly level with an obstacle edge
                  // does not count.
                  if ((y>oY && y<oY+oH) || (y+resources.finishHeight>oY && y+resources.finishHeight<oY+oH)) {
                     if (x<oX+oW && x>oX+oW-4 ) { //snap to right hand side
                        pointer.setPosition(oX+oW, y);
                        return;
                     }
                     if (x+resources.finishWidth>oX && x+resources.finishWidth<oX+4) { //snap to left hand side
                        pointer.setPosition(oX-resources.finishWidth, y);
                        return;
                     }
                  } 
                  // The same rule on the other axis: the top and bottom snaps need a pointer side
                  // strictly inside the obstacle's horizontal span.
                  if ((x>oX && x<oX+oW) || (x+resources.finishWidth>oX && x+resources.finishWidth<oX+oW)) {
                    if (y<oY+oH && y>oY+oH-4) { //snap to bottom
                        pointer.setPosition(x, oY+oH);
                        return;
                     }
                     if (y+resources.finishHeight>oY && y+resources.finishHeight<oY+4) { //snap to top
                        pointer.setPosition(x, oY-resources.finishHeight);
                        return;
                     }
                  }
                  
                  // These two blocks cover an obstacle narrower or shorter than the pointer, where
                  // neither pointer edge lies inside the obstacle's span and the checks above
                  // cannot fire.
                  if ((oX > x) && (oX+oW < x+resources.finishWidth)) { //obstacle is horizontally inside pointer
                     if (y+resources.finishHeight>oY && y+resources.finishHeight<oY+4) { //snap to top
                        pointer.setPosition(x, oY-resources.finishHeight);
                        return;
                     }
                     if (y<oY+oH && y>oY+oH-4) { //snap to bottom
                        pointer.setPosition(x, oY+oH);
                        return;
                     }
                  }
                  if ((oY > y) && (oY+oH < y+resources.finishHeight)) { //obstacle is vertically inside pointer
                     if (x+resources.finishWidth>oX && x+resources.finishWidth<oX+4) { //snap to left hand side
                        pointer.setPosition(oX-resources.finishWidth, y);
                        return;
                     }
                     if (x<oX+oW && x>oX+oW-4 ) { //snap to right hand side
                        pointer.setPosition(oX+oW, y);
                        return;
                     }
                  }

               }
            }  
         }
      }
   }
   
   // direction keys: 1 = left, 2 = right, 3 = up, 4 = down
   public void movePointer(int diretionKey){
      // put original entity position in memory
      int originalX = pointer.getX();
      int originalY = pointer.getY();
      
      // now move sprite
      switch(diretionKey){
         // Each case moves by moveStep with no bounds check, leaving that to constrainPointer on
         // the next update. A repeat of the current direction steps the frame; a change loads that
         // direction's sequence and records it. Keys outside 1 to 4 match no case and do nothing.
         case 1: 
            pointer.setPosition(originalX-moveStep, originalY);
            if (direction==1) pointer.nextFrame();
            else {
               pointer.setFrames(framesLeft);
               direction = 1;
            }
            break;            
         case 2: 
            pointer.setPosition(originalX+moveStep, originalY);
            if (direction==2) pointer.nextFrame();
            else {
               pointer.setFrames(framesRight);
               direction = 2;
            }
            break;
         case 3: 
            pointer.setPosition(originalX, originalY-moveStep);
            if (direction==3) pointer.nextFrame();
            else {
               pointer.setFrames(framesUp);
               direction = 3;
            }
            break;
         case 4:
            pointer.setPosition(originalX, originalY+moveStep);
            if (direction==4) pointer.nextFrame();
            else {
               pointer.setFrames(framesDown);
               direction = 4;
            }
            break;
      }
   }

   /**
    * Takes at most one rocket per call: the first visible rocket overlapping the pointer is
    * hidden, shifted 20 pixels up and reported with true.
    */
   public boolean pickupRocket() {
      for (int rkt = 0; rkt < resources.maxRockets; rkt++) {
         if (rockets[rkt].isVisible() && pointer.collidesWith(rockets[rkt], false)) {
            rockets[rkt].setVisible(false);
            rockets[rkt].move(0,-20);
            return true;
         }
      }
      return false;  
   }

   /**
    * Same single-pickup rule as pickupRocket, applied to the mine pool.
    */
   public boolean pickupMine() {
      for (int m = 0; m < resources.maxMines; m++) {
         if (mines[m].isVisible() && pointer.collidesWith(mines[m], false)) {
            mines[m].setVisible(false);
            mines[m].move(0,-20);
            return true;
         }
      }
      return false;  
   } 

   /**
    * The exit is a one-off sprite, so collecting it removes it from the scene and nulls the field
    * instead of hiding it; later calls return false until placeExit runs again.
    */
   public boolean pickupExit() {
      if (exitMarker != null && pointer.collidesWith(exitMarker, false)) {
         scene.remove(exitMarker);
         exitMarker = null;
         return true;
      }  
      return false;
   }

//=======================================================================================
//GOAL

   public void placeGoal(int spriteX, int spriteY) {
      // The goal box is mapWidth by mapHeight, the size that constrainPointer and updateBalls use
      // for it.
      goal = new Sprite(resources.finish);
      goal.setPosition(spriteX, spriteY);
      goal.setVisible(true);
      goal.setBounds(0, 0, resources.mapWidth, resources.mapHeight);
      
      scene.insert(goal, 1);
   }
 
//=======================================================================================
//BALLS
  
   public void spawnBall(int spawnX, int spawnY, int spawnDx, int spawnDy) {
      // Scans the pool for the first hidden ball; when every ball is in use, the request is
      // dropped silently. Position and velocity are set here, but the hit history keeps whatever
      // reset or init left in it.
      int b=0;
      while (b < resources.maxBalls) {
         if (balls[b].isVisible() == false) {
            break;
         }  
         b++;
       }
      if (b >= resources.maxBalls) return; //no free ball

      balls[b].setVisible(true);
      balls[b].setPosition(spawnX, spawnY);  
  
      ballDx[b] = spawnDx;
      ballDy[b] = spawnDy;

      balls[b].setBounds(0, 0, resources.stopWidth, resources.stopHeight);    
   }
            
//================================================================================================================   
//Moves every active ball and checks for collisions against the walls, the goal, obstacles and other balls.
   private void updateBalls() {
   // Move ball individually
      for (int i=0; i < resources.maxBalls; i++) {
         Sprite ball = balls[i];
         if (ball.isVisible()) {
            int bx = ball.getX();
            int by = ball.getY();

            // Wall tests compare the top-left corner with 0 and the corner plus ballSize with the
            // area size; each hit goes through recordBounce, which flips the velocity and logs the
            // wall name.
            if (bx+ballSize > areaWidth) {  //hit right wall (canvas width in this instance)
               recordBounce(i, "x", "rightWall");
            }
            if (bx < 0){  //hit left wall (canvas width in this instance)
               recordBounce(i, "x", "leftWall");
            }
            if (by+ballSize > areaHeight) { //hit bottom
               recordBounce(i, "y", "bottomWall");
            }
            if (by < 0){ //hit top
               recordBounce(i, "y", "topWall");
            }       
         // Touching the pointer only sets playerHit; the ball keeps moving, and the caller decides
         // what follows.
         if (pointer!=null){
            if (ball.collidesWith(pointer, false)){
               playerHit = true;
            }
         }
            //so adjust co-ordinates to centre of ball:
            bx+=ballRadius;
            by+=ballRadius;

          //bounce off the goal area:
          if (goal != null) bounceOffObstacle(i, goal.getX(), goal.getY(), resources.mapWidth, resources.mapHeight);
          
       // Check for collisions against all the used obstacles
         for (int source =0; source < resources.maxObstacles; source++) { 
            // Once any bounce has been recorded for this ball this frame, including a wall or goal
            // bounce above, the later obstacles in the list are skipped.
            if (obstacleW[source] > 0 && !wallBounced[i]) {
               bounceOffObstacle(i, obstacleX[source], obstacleY[source], obstacleW[source], obstacleH[source]);
            }
         }
            //remember the ball sprite position when comparing to other balls 
         int startX = ball.getX();
         int startY = ball.getY();
         //now loop through all ball pairs checking if any balls hit each other
         for(int h=0; h < resources.maxBalls; h++) {
            // The pair test also runs from the partner's own turn, so a pair still overlapping
            // then is handled again from that side; only ball i's history logs the hit here.
            if (i!=h && balls[h].isVisible() && ballsOverlap(balls[i], balls[h])) {
            
               // This advances the index before writing, the reverse of the order recordBounce
               // uses.
               if (historyIndex[i]+1 >= historyLength) //increment history
                  historyIndex[i] = 0;
               else historyIndex[i]++;
               hitHistory[i][historyIndex[i]] = "hitBall";
               
               // When both balls' last two events are ball hits, the velocity swap is replaced by
               // a fixed 4-pixel diagonal nudge apart: whichever ball lies left, judged by the
               // partner's x against this ball's start, goes up-left and the other goes
               // down-right.
               if (isDoubleHit(i,h)) { 
                  int partnerX = balls[h].getX();
                  int partnerY = balls[h].getY();
                  int sign = 4;
                  if (partnerX>startX) { //far ball is to the right of near hit ball
                     balls[i].move(-sign, -sign);
                     balls[h].move(sign, sign);
                  } else { //but if hit ball x is less than far ball x 
                     balls[i].move(sign, sign);
                     balls[h].move(-sign, -sign);
                  }
               } else {
                  // Otherwise the two balls exchange velocities outright, so (2,0) and (-1,3)
                  // become (-1,3) and (2,0).
                  int tempDx = ballDx[i];
                  int tempDy = ballDy[i];
                  ballDx[i] = ballDx[h];
                  ballDy[i] = ballDy[h];
                  ballDx[h] = tempDx;
                  ballDy[h] = tempDy;
               }
            }
         }

         //now move the sprite to where its (potentially) new dx, dy says: 
         ball.setPosition(startX+ballDx[i], startY+ballDy[i]);
      }
      // Runs for every slot, hidden or not, so the next frame starts with obstacle checks enabled
      // for all balls.
      wallBounced[i] = false;
   }
  }
  
  //true when both balls' recent history consists only of ball hits
   public boolean isDoubleHit(int index, int partnerIndex){
     // Reads slots 0 and 1 directly, so this depends on historyLength staying 2.
     if (hitHistory[index][0].equals("hitBall") &&
         hitHistory[index][1].equals("hitBall") &&
         hitHistory[partnerIndex][0].equals("hitBall") &&
         hitHistory[partnerIndex][1].equals("hitBall")
         ){
         return true;
     }
     return false;
   }
  
  //================================================================================================================   
  private void bounceOffObstacle(int index, int oX, int oY, int oW, int oH){
         // Also used for the goal box. The ball centre is taken as its corner plus a fixed r of 4,
         // not ballRadius, and every edge test uses a 3-pixel band s inside the rectangle.
         int ballX = balls[index].getX(); //always x+4, y+4 before comparative testing
         int ballY = balls[index].getY();
   
         final int r = 4;
         ballX+=r;
         ballY+=r;
         
         int dx = ballDx[index];
         int dy = ballDy[index];
   
         final int s = 3;

         // A side hit needs the centre inside the span along that side and the ball's leading edge
         // inside the band. For oX=100, a centre x of 97 puts the right edge at 101, inside 100 to
         // 103, so hitMiddleRight is true. The names follow the side of the ball that touches.
         boolean hitMiddleRight = (isWithin(oY, ballY, oY+oH) && isWithin(oX, ballX+r, oX+s));
         boolean hitMiddleLeft = (isWithin(oY, ballY, oY+oH) && isWithin(oX+oW-s, ballX-r, oX+oW));

         boolean hitMiddleTop = (isWithin(oX, ballX, oX+oW) && isWithin(oY+oH-s, ballY-r, oY+oH));
         boolean hitMiddleBottom = (isWithin(oX, ballX, oX+oW) && isWithin(oY, ballY+r, oY+s));
   
         boolean hitTopRight = (isWithin(oX, ballX+r, oX+s) && isWithin(oY+oH-s, ballY-r, oY+oH));
         boolean hitTopLeft = (isWithin(oX+oW-s, ballX-r, oX+oW) && isWithin(oY+oH-s, ballY-r, oY+oH));

         boolean hitBottomRight = (isWithin(oX, ballX+r, oX+s) && isWithin(oY, ballY+r, oY+s));
         boolean hitBottomLeft = (isWithin(oX+oW-s, ballX-r, oX+oW) && isWithin(oY, ballY+r, oY+s));
         // Corner flags only count when the velocity points into that corner, and then both axes
         // reverse; corner and side checks run independently, so one call can log several bounces
         // and flip an axis more than once.
         if (dx > 0 && dy < 0 && hitTopRight) recordBounce(index, "xy", "topRight");     
         if (dx < 0 && dy < 0 && hitTopLeft) recordBounce(index, "xy", "topLeft");
         if (dx > 0 && dy > 0 && hitBottomRight) recordBounce(index, "xy", "bottomRight");
         if (dx < 0 && dy > 0 && hitBottomLeft) recordBounce(index, "xy", "bottomLeft");
      
         if (hitMiddleRight) recordBounce(index, "x", "rightMiddle");
         else if (hitMiddleLeft) recordBounce(index, "x", "leftMiddle");
         else if (dy==0){
            // For a purely horizontal mover that missed both side bands, an overlap of its top or
            // bottom edge point with the rectangle still flips x; the right-edge case is tried
            // before the left.
            if ((isWithin(oY, ballY-r, oY+oH) && isWithin(oX, ballX+r, oX+oW)) || (isWithin(oY, ballY+r, oY+oH) && isWithin(oX, ballX+r, oX+oW))){
               recordBounce(index, "x", "edgeXRight");
            }
            else if ((isWithin(oY, ballY-r, oY+oH) && isWithin(oX, ballX-r, oX+oW)) || (isWithin(oY, ballY+r, oY+oH) && isWithin(oX, ballX-r, oX+oW))){   
               recordBounce(index, "x", "edgeXLeft");
            }
         }

         if (hitMiddleTop) recordBounce(index, "y", "topMiddle"); 
         else if (hitMiddleBottom) recordBounce(index, "y", "bottomMiddle");
         else if (dx==0){
            // The same fallback for a purely vertical mover: an edge overlap flips y, with the
            // downward case tried before the upward.
            if ((isWithin(oX, ballX-r, oX+oW) && isWithin(oY, ballY+r, oY+oH)) || (isWithin(oX, ballX+r, oX+oW) && isWithin(oY, ballY+r, oY+oH))) {
               recordBounce(index, "y", "edgeYDown");
            } 
            else if ((isWithin(oX, ballX-r, oX+oW) && isWithin(oY, ballY-r, oY+oH)) || (isWithin(oX, ballX+r, oX+oW) && isWithin(oY, ballY-r, oY+oH))) {
               recordBounce(index, "y", "edgeYUp");
            }
          }
   }

   //====================================================================================================
   private void recordBounce(int ballIndex, String coords, String hit){
       // coords picks the axis, "x", "y" or "xy"; any other string reverses nothing but is still
       // marked and logged. The event goes into the current slot, then the index advances and
       // wraps at historyLength, so 1 wraps to 0.
       if (coords.equals("x")) reverseX(ballIndex);
       else if (coords.equals("y")) reverseY(ballIndex);
       else if (coords.equals("xy")) { 
          reverseX(ballIndex); 
          reverseY(ballIndex); 
       }
       wallBounced[ballIndex] = true;  
       
       hitHistory[ballIndex][historyIndex[ballIndex]] = hit;
       if (historyIndex[ballIndex]+1 >= historyLength) //increment history
          historyIndex[ballIndex] = 0;
       else historyIndex[ballIndex]++;
       
       // Checked after every logged bounce, so two equal bounces in a row trigger the push at
       // once.
       applyRepeatBounce(ballIndex);
   }
   
   //pushes a ball away when the same bounce was recorded twice in a row
   public void applyRepeatBounce(int index){
       // Fires only when both slots hold the same non-empty name. After two rightWall entries the
       // ball moves 4 pixels left and its history empties, so another push needs two fresh equal
       // bounces; a name matching no branch below only clears the history.
       if ((hitHistory[index][0].equals(hitHistory[index][1])) && (!hitHistory[index][0].equals(""))){
          final int push = 4;
          String repeatEvent = hitHistory[index][0];
           if (repeatEvent.equals("rightMiddle") ||
               repeatEvent.equals("rightWall") ||
               repeatEvent.equals("edgeXRight") )           
            balls[index].move(-push, 0); //to the left
          else if (repeatEvent.equals("leftMiddle") ||
               repeatEvent.equals("leftWall") ||
               repeatEvent.equals("edgeXLeft") )
            balls[index].move(push, 0); //to the right
          else if (repeatEvent.equals("topMiddle") ||
               repeatEvent.equals("topWall") ||
               repeatEvent.equals("edgeYUp") )
            balls[index].move(0, push); //down
          else if (repeatEvent.equals("bottomMiddle") ||
               repeatEvent.equals("bottomWall") ||
               repeatEvent.equals("edgeYDown") )
            balls[index].move(0, -push); //up
          else if (repeatEvent.equals("topRight")) //move left x, down y
            balls[index].move(-push, push);
          else if (repeatEvent.equals("topLeft")) //move right x, down y
            balls[index].move(push, push);
          else if (repeatEvent.equals("bottomRight")) //move left x, up y
            balls[index].move(-push, -push);
          else if (repeatEvent.equals("bottomLeft")) //move right x, up y
            balls[index].move(push, -push);    
           
          //empty history:
          for (int h=0; h < historyLength; h++) {
               hitHistory[index][h] = "";
          }  
          // Resetting to slot 0 keeps the write position in step with the emptied history.
          historyIndex[index] = 0;
      }
   }
   
   private boolean isWithin(int a, int x, int b){
       // Reads screen.difficultyName on every call. On "hard" the range is exclusive but widened
       // by 2 on each side, so for a=10 and b=20 any x from 9 to 21 counts; otherwise it is
       // inclusive, 10 to 20. The wider range makes every obstacle edge and corner test fire
       // sooner.
       if (screen.difficultyName.equals("hard")){
          if (a-2 < x && x < b+2)
                return true;
       } else if (a <= x && x <= b) //don't forget inclusive
            return true;
        else 
            return false;
      return false;
   }

   private void reverseX(int index) {
      // Subtracting twice the value negates it: 3 becomes 3-6 = -3, and 0 stays 0.
      ballDx[index] -= 2 * ballDx[index];
   }

   private void reverseY(int index) {
      ballDy[index] -= 2 * ballDy[index];
   }

//=================================================================================================
   // check if balls are intersecting
   public boolean ballsOverlap(Sprite ball1, Sprite ball2) {

      // Compares the centres on each axis separately, so the test is a square, not a circle: with
      // ballSize 8, centres 7 apart across and 7 apart down still count as overlapping.
      int ballX1 = ball1.getX() + ballRadius;
      int ballX2 = ball2.getX() + ballRadius;
      int ballY1 = ball1.getY() + ballRadius;
      int ballY2 = ball2.getY() + ballRadius;

      int diffX = Math.abs(ballX1 - ballX2);
      int diffY = Math.abs(ballY1 - ballY2);
      
      if ((diffX < ballSize) && (diffY < ballSize)) {
          return true;
      } else {  
         return false;
      }
   }

   //===================================================================================================   
   private void initBalls() {
      // All per-ball arrays share maxBalls as their length and use the same index.
      balls = new Sprite[resources.maxBalls];
      ballDx = new int[resources.maxBalls];
      ballDy = new int[resources.maxBalls];
      wallBounced = new boolean[resources.maxBalls];
      hitHistory = new String[resources.maxBalls][historyLength];
      historyIndex = new int[resources.maxBalls];
      ballSize = resources.stopWidth;
      ballRadius = ballSize/2;
  
      // First, create our balls just once:
      for (int i = 0; i < resources.maxBalls; i++) {
         // Sprites are created once, inserted into the scene and hidden; later levels only toggle
         // their visibility and positions.
         balls[i] = new Sprite(resources.ball);       
         ballDx[i] = 0;
         ballDy[i] = 0;
         wallBounced[i] = false;
         historyIndex[i] = 0;
         
         scene.insert(balls[i], 0);
         balls[i].setVisible(false);
         for (int h=0; h < historyLength; h++) {
            hitHistory[i][h] = "";
         }
      }
   }

//================================================================================================================
   // Obstacles are not sprites; their co-ordinates and size act as a guide to the ball sprites and the pointer.
   // A new obstacle takes the first free slot.
   public void addObstacle(int oX, int oY, int oW, int oH){
      int index=0;
      while (index < resources.maxObstacles) {
         // A negative x marks a free slot, matching the -1 that initObstacles and reset write; the
         // other loops test width instead.
         if (obstacleX[index] < 0) {
            break;
         }  
         index++;
      }  
      if (index >= resources.maxObstacles) return; //no free slot

      obstacleX[index] = oX;
      obstacleY[index] = oY;
      obstacleW[index] = oW;
      obstacleH[index] = oH; 
   }

   private void initObstacles() {
      obstacleX = new int[resources.maxObstacles];
      obstacleY = new int[resources.maxObstacles];
      obstacleW = new int[resources.maxObstacles];
      obstacleH = new int[resources.maxObstacles];
      for (int i=0; i < resources.maxObstacles; i++) {
         obstacleX[i] = -1;
         obstacleY[i] = -1;
         obstacleW[i] = -1;
         obstacleH[i] = -1;
      }
   }
    
//===============================================================================================================================
// STOP OBJECTS
   private void initRockets() {
      rockets = new Sprite[resources.maxRockets];
      for(int rkt=0; rkt < resources.maxRockets; rkt++){
         rockets[rkt] = new Sprite(resources.stop);
         scene.insert(rockets[rkt], 0);
         rockets[rkt].setVisible(false);
      }
      // Saved velocities start at -1 in every slot.
      savedDx = new int[resources.maxRockets];
      savedDy = new int[resources.maxRockets];
      for(int rkt=0; rkt < resources.maxRockets; rkt++){
         savedDx[rkt] = -1;
         savedDy[rkt] = -1;
      }      

   }

   /**
    * Same first-free-slot scan as spawnBall, with a box of obsWidth by obsHeight; a full pool
    * drops the request.
    */
   public void addRocket(int spawnX, int spawnY) {
      int rkt = 0;
      while (rkt < resources.maxRockets) {
         if (rockets[rkt].isVisible() == false) {
            break;
         }  
         rkt++;
       }
      if (rkt >= resources.maxRockets) return; //no free rocket

      rockets[rkt].setVisible(true);
      rockets[rkt].setPosition(spawnX, spawnY);  
  
      rockets[rkt].setBounds(0, 0, resources.obsWidth, resources.obsHeight);
   }

   public void freezeBalls() {
     // Prints a notice to standard output, then parks each moving visible ball's velocity in
     // savedDx and savedDy and sets it to zero.
     System.out.println("balls frozen");
     for(int b=0; b < resources.maxBalls; b++){
        if (balls[b].isVisible()) {
            if (ballDx[b]!=0 || ballDy[b]!=0){ //don't try to save values if the previous ones haven't been restored
                  savedDx[b] = ballDx[b];
                  savedDy[b] = ballDy[b];
                  ballDx[b] = 0;
                  ballDy[b] = 0;
            }
         }
      }
   }

   public void thawBalls() {
       // Restores each visible ball's velocity from savedDx and savedDy; the saved values are left
       // in place afterwards.
       System.out.println("activated balls");
       for(int b=0; b < resources.maxBalls; b++){
        if (balls[b].isVisible()) {
             ballDx[b] = savedDx[b];
             ballDy[b] = savedDy[b];
         }
       }

   }

   //========================================================================================
   private void initMines() {
      // Mine pool, built like the rocket pool and hidden until addMine uses a slot.
      mines = new Sprite[resources.maxMines];
      for(int m=0; m < resources.maxMines; m++){
         mines[m] = new Sprite(resources.nowall);
         scene.insert(mines[m], 0);
         mines[m].setVisible(false);
      }
   }

   /**
    * The first hidden mine takes the spot, with a box of arrowWidth by arrowHeight; a full pool
    * drops the request.
    */
   public void addMine(int spawnX, int spawnY) {
      int n = 0;
      while (n < resources.maxMines) {
         if (mines[n].isVisible() == false) {
            break;
         }  
         n++;
       }
      if (n >= resources.maxMines) return; //no free mine

      mines[n].setVisible(true);
      mines[n].setPosition(spawnX, spawnY);  
  
      mines[n].setBounds(0, 0, resources.arrowWidth, resources.arrowHeight);
   }
   //========================================================================================

   public void placeExit(int spriteX, int spriteY) {
      exitMarker = new Sprite(resources.selectedFlyerImage);

      // The exit image size is written into the shared resources.backWidth and backHeight before
      // those fields are used as the exit's bounds.
      resources.backWidth = exitMarker.getWidth();
      resources.backHeight = exitMarker.getHeight();

      exitMarker.setPosition(spriteX, spriteY);
      exitMarker.setVisible(true);
      exitMarker.setBounds(0, 0, resources.backWidth, resources.backHeight);
      
      scene.insert(exitMarker, 0);
   }

   //========================================================================================
//ENCODER
   public String encodeState(String difficultyName) {       
      // An unknown difficulty keeps divisor 1, so speeds are left unchanged.
      int divisor = 1;
      // Divisor by difficulty: easy 1, medium 2, hard 3, fiendish 4.
      if (difficultyName.equals("easy")) 
         divisor = 1;
      else if (difficultyName.equals("medium")) 
         divisor = 2;
      else if (difficultyName.equals("hard"))
         divisor = 3;
      else if (difficultyName.equals("fiendish")) 
         divisor = 4;

      String target = ""; 
      // Each record is a letter tag followed by padded numbers, in a fixed order: view size (the
      // height includes toolbarHeight), pointer f, goal a, exit x, then one b for each visible
      // ball, o for each used obstacle, s for each visible rocket and n for each visible mine. A
      // one-off sprite that is absent writes no tag.
      target += "v"+resources.padNumber(areaWidth)+resources.padNumber(areaHeight+resources.toolbarHeight);

      if (pointer != null) {
         target += "f"+resources.padNumber(pointer.getX())+resources.padNumber(pointer.getY());
      }

      if (goal != null) {
         target += "a"+resources.padNumber(goal.getX())+resources.padNumber(goal.getY());
      }
      
      if (exitMarker != null) {
         target += "x"+resources.padNumber(exitMarker.getX())+resources.padNumber(exitMarker.getY());
      }

      for (int i=0; i < resources.maxBalls; i++) {
         if (balls[i].isVisible()) {
            //scale the saved ball speeds by the level divisor; the live speeds stay as they are
            int dx = ballDx[i]/divisor;
            int dy = ballDy[i]/divisor;         
            target += "b"+resources.padNumber(balls[i].getX())+resources.padNumber(balls[i].getY());
            // padNumber's result supports append, so the two speeds are joined together before
            // being added to the string.
            target += resources.padNumber(dx).append(resources.padNumber(dy));                        
         }
      }
      
      for (int i=0; i < resources.maxObstacles; i++) {
         if(obstacleW[i]>0){
            target += "o"+resources.padNumber(obstacleX[i])+resources.padNumber(obstacleY[i]);
            target += resources.padNumber(obstacleW[i]).append(resources.padNumber(obstacleH[i]));
         }
      }

      for (int rkt=0; rkt < resources.maxRockets; rkt++) {
         if (rockets[rkt].isVisible()) {
            target += "s"+resources.padNumber(rockets[rkt].getX())+resources.padNumber(rockets[rkt].getY());
         }
      }
      
      for (int m=0; m < resources.maxMines; m++) {
         if (mines[m].isVisible()) {
            target += "n"+resources.padNumber(mines[m].getX())+resources.padNumber(mines[m].getY());
         }
      }
      
      return target;
   }
   //========================================================================================
   
}
